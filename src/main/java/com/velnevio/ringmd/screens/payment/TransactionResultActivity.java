/*
 * Shows the outcome of a transaction as one of two fragments, chosen by the ACTION_SUCCESS extra,
 * and passes the extra_require_phone flag (default true) to the success fragment. The activity
 * registers with the session in onResume and unregisters in onDestroy.
 */
package com.velnevio.ringmd.screens.payment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class TransactionResultActivity extends BaseActivity {

    private Fragment contentFragment;

    @Override
    public void onBackPressed() {
        // Back navigation is only allowed after a failed transaction
        if (contentFragment instanceof TransactionFailedFragment) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_result_activity);
        Intent intent = getIntent();
        boolean isSuccess = intent.getBooleanExtra("com.velnevio.ringmd.ACTION_SUCCESS", false);
        boolean requirePhone = intent.getBooleanExtra("extra_require_phone", true);
        contentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // After recreation the fragment manager restores the fragment, so it is reused instead of
        // a second one being added; the field keeps pointing at it so onBackPressed still works.
        if (contentFragment != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (isSuccess) {
            contentFragment = TransactionSuccessFragment.newInstance(requirePhone);
        } else {
            contentFragment = new TransactionFailedFragment();
        }
        transaction.add(R.id.content, contentFragment);
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the registration made in each onResume.
        session.unregisterActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        session.registerActivity(this, null);
    }
}
