/*
 * A dialog that previews a file given by URI, takes an optional description and, on confirm,
 * uploads the file into a conversation. onCreateView resolves the MIME type and display name, and
 * dismisses at once if either is unusable. Otherwise it previews images and labels the button
 * "retry" when an earlier description was passed in. Confirming first fetches AttachmentInfo from
 * FileUploader, and saveAttachment then starts the upload with the conversation id, file name and
 * description, tells the listener and closes the dialog. The loading overlay covers only the info
 * fetch, not the upload.
 */
package com.velnevio.ringmd.screens.conversation;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.api.FileUploader;
import app.api.RequestCallback;
import app.util.FileUtils;

import com.velnevio.ringmd.datamodel.model.AttachmentInfo;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

public class PreviewAttachmentDialog extends BaseRingDialog {
    private EditText descriptionEdit;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private Uri fileUri;
    private OnAttachmentSavedListener listener;
    /**
     * Copied from the field when send is tapped, because onDestroyView nulls descriptionEdit and
     * saveAttachment runs later, from the async answer.
     */
    private String description;

    private void hideProgress() {
        // getActivity can return null once the dialog is detached, so the overlay is hidden only
        // while an activity remains.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.hideLoading();
        }
    }

    private void uploadAttachment() {
        description = descriptionEdit.getText().toString();
        ((BaseActivity) getActivity()).showLoading();

        // On failure only the overlay is hidden and the dialog stays open, so send can be tapped
        // again.
        FileUploader.fetchAttachmentInfo(17, new RequestCallback<AttachmentInfo>() {
            @Override
            public void onSuccess(AttachmentInfo attInfo, boolean isRequestFinish) {
                hideProgress();
                saveAttachment(attInfo);
            }

            @Override
            public void onFailure(String errMsg) {
                hideProgress();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "raw_uri" must be present. It is parsed once and reused for the preview, the name lookup
        // and the upload.
        fileUri = Uri.parse(getArguments().getString("raw_uri"));
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.upload_preview_attachment);
        View view = inflater.inflate(R.layout.preview_attachment_layout, container, false);

        ImageView previewImg = (ImageView) view.findViewById(R.id.preview_img);
        TextView fileNameText = (TextView) view.findViewById(R.id.file_name);

        String contentType = FileUtils.getMimeType(fileUri.toString(), getActivity());
        String fileName = FileUtils.getDisplayName(fileUri.toString(), getActivity());

        // An "unknown" type or an empty display name counts as unreadable. The dialog then shows a
        // toast and dismisses without building its buttons.
        if ("unknown".equals(contentType) || TextUtils.isEmpty(fileName)) {
            Toast.makeText(getActivity(), R.string.error_read_file_content, Toast.LENGTH_LONG).show();
            setShowsDialog(false);
            dismiss();
        } else {
            // Images are loaded asynchronously by the Universal Image Loader and fitted to the
            // view. Other types use CENTER_INSIDE, which scales down but never up.
            if (contentType.startsWith("image/")) {
                previewImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageLoader.displayImage(fileUri.toString(), previewImg);
            } else {
                previewImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            fileNameText.setText(fileName);

            descriptionEdit = (EditText) view.findViewById(R.id.description);
            String desc = getArguments().getString("description");
            int okButtonTextRes;
            // A non-null "description" argument marks a retry of an earlier upload. Its text is
            // prefilled and the button reads retry instead of send.
            if (desc != null) {
                descriptionEdit.setText(desc);
                okButtonTextRes = R.string.retry;
            } else {
                okButtonTextRes = R.string.send;
            }

            setView(view);
            setNegativeButton(android.R.string.cancel, null, true);
            setPositiveButton(okButtonTextRes, new ButtonClickListener() {
                @Override
                public void onClick(androidx.fragment.app.DialogFragment dialog, int index) {
                    uploadAttachment();
                }
            }, false);
        }

        // The base class builds the dialog content from the view and buttons set above, so its
        // method is called last.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        descriptionEdit = null;
    }

    /**
     * The description is stored only when non-null, which is exactly what onCreateView checks to
     * enter retry mode.
     */
    public static PreviewAttachmentDialog newInstance(String rawUri, long convId, String description) {
        PreviewAttachmentDialog dialog = new PreviewAttachmentDialog();
        Bundle args = new Bundle();
        args.putString("raw_uri", rawUri);
        args.putLong("X_CONVERSATION_ID", convId);
        if (description != null) {
            args.putString("description", description);
        }
        dialog.setArguments(args);

        return dialog;
    }

    public void setListener(OnAttachmentSavedListener listener) {
        this.listener = listener;
    }

    /**
     * The upload is started and not awaited here. The listener is told as soon as it starts, and
     * the dialog closes without waiting for the upload to finish.
     */
    private void saveAttachment(AttachmentInfo attInfo) {
        Bundle args = getArguments();
        long convId = args.getLong("X_CONVERSATION_ID");

        FileUploader.startUpload(
                attInfo,
                new FileUploader.FileLoadInfo(17, convId, fileUri.toString(), FileUtils.getFileNameFromUri(getContext(), fileUri), description, null),
                false, true, null);

        if (listener != null) {
            listener.onAttachmentSaved();
        }
        // The answer may come after the screen saved its state or let the dialog go.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    public interface OnAttachmentSavedListener {
        public void onAttachmentSaved();
    }
}
