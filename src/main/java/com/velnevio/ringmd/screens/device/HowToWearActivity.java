/*
 * Shows a static screen with the how-to-wear layout and title, and returns false from the
 * BaseActivity hook shouldResumeCall for this screen.
 */
package com.velnevio.ringmd.screens.device;

import android.os.Bundle;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

/**
 * This activity shows "how to wear this band."
 */
public class HowToWearActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_to_wear_activity);
        setTitle(R.string.how_to_wear_the_band);
    }

    @Override
    protected boolean shouldResumeCall() {
        return false;
    }
}
