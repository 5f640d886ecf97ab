/*
 * Offers camera, gallery and, when enabled, PDF as sources and reports the choice to a listener.
 * Each button first checks its runtime permission, and if it is missing requests it with code 70,
 * 71 or 72. onRequestPermissionsResult then retries the same action when the permission is
 * granted, or shows a toast when it is denied. On success the listener is called and the dialog
 * dismisses itself, and clicks do nothing until setListener has been called.
 */
package com.velnevio.ringmd.screens.account;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

public class SelectPhotoDialog extends BaseRingDialog implements View.OnClickListener {

    private PhotoSelectListener listener;

    public interface PhotoSelectListener {
        void onCameraSelected();

        void onGallerySelected();
    }

    /**
     * Lets callers that also accept PDFs receive that choice, and pickPdf checks for this type at
     * runtime.
     */
    public interface PdfSelectListener extends PhotoSelectListener {
        void onPdfSelected();
    }

    @Override
    public void onClick(View view) {
        // With a null listener every click is ignored and the dialog stays open.
        if (listener != null) {
            switch (view.getId()) {
                case R.id.btn_camera:
                    takePhotoWithCamera();
                    break;

                case R.id.btn_gallery:
                    pickFromGallery();
                    break;

                case R.id.btn_pdf:
                    pickPdf();
                    break;
            }
        }
    }

    private void takePhotoWithCamera() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 70);
        } else {
            listener.onCameraSelected();
            dismissAllowingStateLoss();
        }
    }

    private void pickFromGallery() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 71);
        } else {
            listener.onGallerySelected();
            dismissAllowingStateLoss();
        }
    }

    private void pickPdf() {
        int permissionCheck = ContextCompat.checkSelfPermission((BaseActivity) getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 72);
        } else {
            // A plain PhotoSelectListener gets no callback for the PDF choice, but the dialog is
            // still dismissed.
            if (listener instanceof PdfSelectListener) {
                ((PdfSelectListener) listener).onPdfSelected();
            }
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_photo_dialog, container, false);

        view.findViewById(R.id.btn_camera)
            .setOnClickListener(this);
        view.findViewById(R.id.btn_gallery)
            .setOnClickListener(this);
        LinearLayout pdfButton = (LinearLayout) view.findViewById(R.id.btn_pdf);
        pdfButton.setOnClickListener(this);

        // The PDF row is visible only when the arguments carry arg_show_pdf as true, as
        // newInstance sets. A dialog built with the plain constructor, as in ProfileFragment,
        // hides it.
        if (getArguments() != null && getArguments().getBoolean("arg_show_pdf", false)) {
            pdfButton.setVisibility(View.VISIBLE);
        } else {
            pdfButton.setVisibility(View.GONE);
        }

        // The content view is handed to the base dialog, whose onCreateView returns the view this
        // fragment shows, with a Cancel button added.
        setView(view);
        setNegativeButton(R.string.cancel, null, true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // These codes mirror the ones passed by the three pick methods. A retry calls the method
        // again, which checks the permission once more before notifying the listener. An empty
        // grantResults array, as from a cancelled request, counts as a denial.
        switch (requestCode) {
            case 70:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhotoWithCamera();
                } else {
                    Toast.makeText(getActivity(), R.string.camera_failed_permission, Toast.LENGTH_LONG)
                         .show();
                }
                break;
            case 71:
            case 72:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 72) {
                        pickPdf();
                    } else {
                        pickFromGallery();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.select_file_failed_permission, Toast.LENGTH_LONG)
                         .show();
                }
        }
    }

    public void setListener(PhotoSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Factory that stores the PDF flag in the fragment arguments, which onCreateView reads back.
     */
    public static SelectPhotoDialog newInstance(boolean showPdfOption) {
        SelectPhotoDialog dialog = new SelectPhotoDialog();
        Bundle args = new Bundle();
        args.putBoolean("arg_show_pdf", showPdfOption);
        dialog.setArguments(args);
        return dialog;
    }
}
