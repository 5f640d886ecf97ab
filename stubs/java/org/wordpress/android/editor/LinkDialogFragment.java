/*
 * Stand-in for the WordPress Android editor (org.wordpress.android.editor), which no registry
 * serves: a dialog asking for a link's URL and text. It returns them to its target fragment as the
 * extras "linkURL" and "linkText"; when it edits an existing link (a "linkURL" argument), it can
 * also remove it, answered with result code 3.
 */
package org.wordpress.android.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

public class LinkDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final EditText urlInput = new EditText(getActivity());
        // The hints and the Remove label are fixed English strings and the dialog has no title,
        // while the library's dialog takes its texts from string resources.
        urlInput.setHint("URL");
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setText(args.getString("linkURL"));
        final EditText textInput = new EditText(getActivity());
        textInput.setHint("Text");
        textInput.setText(args.getString("linkText"));
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(urlInput);
        layout.addView(textInput);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent data = new Intent();
                    data.putExtra("linkURL", urlInput.getText().toString());
                    data.putExtra("linkText", textInput.getText().toString());
                    sendResult(Activity.RESULT_OK, data);
                });
        if (args.getString("linkURL") != null) {
            builder.setNeutralButton("Remove", (dialog, which) -> sendResult(3, null));
        }
        return builder.create();
    }

    private void sendResult(int resultCode, Intent data) {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }
}
