/*
 * A dialog that asks for a new title for an attachment, identified by its id, and sends it through
 * MessageApi.updateAttachment. Tapping save shows the activity's loading overlay. saveCallback
 * forwards the answer to an optional external callback, hides the overlay and dismisses the
 * dialog. The id comes from the arguments that newInstance sets.
 */
package com.velnevio.ringmd.screens.conversation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.api.MessageApi;
import app.api.RequestCallback;

import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

public class SaveDocumentDialog extends BaseRingDialog {
  private int documentId;
  private EditText titleEdit;
  /**
   * Optional. It must be set through setExternalCallback before save is tapped in order to receive
   * the result. As a plain field it is not kept when the system re-creates the dialog.
   */
  private RequestCallback<Message.AttachedFile> externalCallback;

  /**
   * Both outcomes go to the external callback first, then the indicator is hidden and the dialog
   * closed. Closing allows state loss so a response arriving after state was saved can still
   * dismiss it; a dialog already let go, as on rotation, is left alone.
   */
  private RequestCallback<Message.AttachedFile> saveCallback = new RequestCallback<Message.AttachedFile>() {
    @Override public void onSuccess(Message.AttachedFile result, boolean isRequestFinish) {
      if (externalCallback != null) {
        externalCallback.onSuccess(result, isRequestFinish);
      }
      hideProgress();
      if (isAdded()) {
        dismissAllowingStateLoss();
      }
    }

    @Override public void onFailure(String error) {
      if (externalCallback != null) {
        externalCallback.onFailure(error);
      }
      hideProgress();
      if (isAdded()) {
        dismissAllowingStateLoss();
      }
    }
  };

  public static SaveDocumentDialog newInstance(int documentId) {
    SaveDocumentDialog dialog = new SaveDocumentDialog();
    Bundle args = new Bundle();
    args.putInt("X_ID", documentId);
    dialog.setArguments(args);

    return dialog;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // getInt returns 0 when "X_ID" is absent. newInstance always puts it.
    documentId = args.getInt("X_ID");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    setTitle(R.string.document_title);
    setStyle(1);
    View view = inflater.inflate(R.layout.save_document_layout, container,
        false);
    titleEdit = (EditText)view.findViewById(R.id.title_edt);
    setView(view);

    setNegativeButton(android.R.string.cancel, null, true);
    // Save only starts the request. saveCallback closes the dialog when the answer arrives.
    setPositiveButton(R.string.save, new ButtonClickListener() {
      @Override public void onClick(androidx.fragment.app.DialogFragment dialog, int which) {
        saveDocument();
      }
    }, false);

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dropped together with the view. saveDocument reads it only from a button click, while the
    // view exists.
    titleEdit = null;
  }

  private void showProgress() {
    BaseActivity activity = (BaseActivity)getActivity();
    if (activity != null) {
      activity.showLoading();
    }
  }

  private void hideProgress() {
    BaseActivity activity = (BaseActivity)getActivity();
    if (activity != null) {
      activity.hideLoading();
    }
  }

  /**
   * The title is sent as typed, including an empty string. No check is made before the request.
   */
  private void saveDocument() {
    showProgress();

    String fileName = titleEdit.getText().toString();
    MessageApi.updateAttachment(documentId, fileName, saveCallback);
  }

  public void setExternalCallback(RequestCallback<Message.AttachedFile> callback) {
    externalCallback = callback;
  }
}
