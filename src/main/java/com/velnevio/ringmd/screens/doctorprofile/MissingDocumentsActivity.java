/*
 * Shows a message naming the blocked feature, with two buttons: the upload button opens
 * EditDoctorProfileActivity, and either button then closes this screen.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

/**
 * Shown when an unapproved provider without verification documents opens a feature that needs
 * approval. X_CONTENT names the feature (a string resource); the screen leads to the profile
 * editor, where the documents are uploaded.
 */
public class MissingDocumentsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_message);
        setTitle(R.string.information_required);
        // 0 when the extra is missing; any positive value is used as a string resource id, and
        // otherwise the app name fills the message.
        int feature = getIntent().getIntExtra("X_CONTENT", 0);
        ((TextView) findViewById(R.id.title)).setText(R.string.information_required);
        ((TextView) findViewById(R.id.message)).setText(getString(R.string.screens_missing_documents,
                feature > 0 ? getString(feature) : getString(R.string.app_name)));
        Button uploadButton = (Button) findViewById(R.id.btn_next);
        uploadButton.setText(R.string.screens_upload_documents);
        uploadButton.setOnClickListener(this);
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // finish runs for both buttons, so once the editor opens this screen does not stay behind
        // it.
        if (view.getId() == R.id.btn_next) {
            startActivity(new Intent(this, EditDoctorProfileActivity.class));
        }
        finish();
    }
}
