/*
 * Lists a user's files in one of three modes: media and documents, intake forms, or saved media.
 * Each static factory builds an intent carrying the user and a document_type key. onCreate maps
 * that key to a title and a DocumentListFragment for the same user. The factories are the reliable
 * way in, because any other type value leaves the screen with no title set and no list.
 */
package com.velnevio.ringmd.screens.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class DocumentsActivity extends BaseActivity {

    public static Intent createIntakeFormsIntent(Context context, User user) {
        final Intent intent = new Intent(context, DocumentsActivity.class);
        intent.putExtra("X_USER", user);
        intent.putExtra("document_type", "intake_forms");
        return intent;
    }

    public static Intent createMediaDocumentsIntent(Context context, User user) {
        final Intent intent = new Intent(context, DocumentsActivity.class);
        intent.putExtra("X_USER", user);
        intent.putExtra("document_type", "media_documents");
        return intent;
    }

    public static Intent createSavedMediaIntent(Context context, User user) {
        final Intent intent = new Intent(context, DocumentsActivity.class);
        intent.putExtra("X_USER", user);
        intent.putExtra("document_type", "media_saved");
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_document);

        final Intent intent = getIntent();
        final User user = intent.getParcelableExtra("X_USER");
        final String documentType = intent.getStringExtra("document_type");

        DocumentListFragment fragment = null;

        // documentType must not be null, since switching on a null String throws
        // NullPointerException. A value that matches no case leaves the fragment null, and nothing
        // is added.
        switch (documentType) {
            case "media_documents":
                setTitle(R.string.media_and_document_files);
                fragment = DocumentListFragment.newInstance(documentType, user);
                break;
            case "intake_forms":
                setTitle(R.string.share_intake_forms);
                fragment = DocumentListFragment.newInstance(documentType, user);
                break;
            case "media_saved":
                setTitle(R.string.media_files);
                fragment = DocumentListFragment.newInstance(documentType, user);
                break;
        }

        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Using replace rather than add means that on recreation the new fragment takes the
            // place of the restored one instead of stacking on top of it.
            fragmentTransaction.replace(R.id.content, fragment);
            fragmentTransaction.commit();
        }
    }
}
