/*
 * Hosts one SimpleEditorFragment seeded with the incoming text; saveContent sets RESULT_OK with
 * the edited text and finishes.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.content.Intent;
import android.os.Bundle;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.EditorActivity;
import com.velnevio.ringmd.screens.base.SimpleEditorFragment;

/**
 * Edits the provider's biography given in EXTRA_CONTENT and returns the edited HTML under the
 * same key.
 */
public class BiographyInputActivity extends EditorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_toolbar_frame);
        setTitle(R.string.screens_biography);
        // Only on first creation, because after recreation the fragment manager restores the
        // editor and adding it again would stack a second one.
        if (savedInstanceState == null) {
            SimpleEditorFragment fragment = new SimpleEditorFragment();
            fragment.setContent(getIntent().getStringExtra("EXTRA_CONTENT"));
            getFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    protected void saveContent(String updatedContent) {
        setResult(RESULT_OK, new Intent().putExtra("EXTRA_CONTENT", updatedContent));
        finish();
    }
}
