/*
 * Collects a reason for rejecting a request and sends it, as a package rejection for practitioners
 * or an appointment rejection for other roles. onCreate reads the request id from "X_REQUEST_ID",
 * sets role-specific labels and routes all clicks to onClick. onClick keeps the chosen reason
 * either as reasonSelectView's text or, after the add-other button, in a free-text field.
 * submitRejectReason reads whichever source is active, checks it and calls PackageRepository or
 * RequestService. Both callbacks close with RESULT_OK on success and show an error dialog on
 * failure.
 */
package com.velnevio.ringmd.screens.callrequest.schedule;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.api.PackageRepository;
import app.api.RequestCallback;
import app.api.RequestService;

import com.velnevio.ringmd.customview.RingCheckedTextView;
import com.velnevio.ringmd.datamodel.model.Appointment;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class AddRejectReasonActivity extends BaseActivity implements View.OnClickListener {
    private RingCheckedTextView reasonSelectView;
    private EditText otherReasonInput;
    private View otherReasonContainer;
    private View reasonsContainer;

    /**
     * When true, the reason comes from otherReasonInput; when false, it comes from
     * reasonSelectView.
     */
    private boolean otherSelected;
    private String entityName;
    private long requestId;
    /**
     * Set once in onCreate from the user's role; it decides the labels, the wording of the
     * empty-reason message and which service is called.
     */
    private boolean isPractitioner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_reason_activity);

        // A missing extra reads as -1. Any id of zero or less shows a not-found dialog and returns
        // before any listener is set.
        requestId = getIntent().getLongExtra("X_REQUEST_ID", -1);
        if (requestId <= 0) {
            showErrorDialog(null, getString(R.string.not_found), true);
            return;
        }

        setTitle(R.string.select_reason);
        reasonSelectView = (RingCheckedTextView) findViewById(R.id.select_reason_et);
        reasonSelectView.setOnClickListener(this);
        // The checked state is toggled in onClick in step with the visibility of the reasons list.
        reasonSelectView.setChecked(true);

        otherReasonInput = (EditText) findViewById(R.id.other_reason);
        otherReasonContainer = findViewById(R.id.other_reason_container);
        reasonsContainer = findViewById(R.id.reasons_container);

        TextView selectReasonView = (TextView) findViewById(R.id.select_reason_lbl);
        TextView reasonBusyView = (TextView) findViewById(R.id.reason_busy);

        // The role check ignores case; entityName is put into the toast shown when no reason is
        // given.
        isPractitioner = "practitioner".equalsIgnoreCase(user.getRole());
        if (isPractitioner) {
            reasonBusyView.setText(R.string.reject_reason_busy_practitioner);
            entityName = getString(R.string.package_title);
        } else {
            reasonBusyView.setText(R.string.reject_reason_busy_doctor);
            entityName = getString(R.string.appointment);
        }
        selectReasonView.setText(R.string.select_reason);

        reasonBusyView.setOnClickListener(this);
        findViewById(R.id.reason_not_available).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        findViewById(R.id.add_other_btn).setOnClickListener(this);
    }

    private void submitRejectReason() {
        String rejectReason;

        if (otherSelected) {
            rejectReason = otherReasonInput.getText().toString();
        } else {
            rejectReason = reasonSelectView.getText().toString();
        }

        // Only an empty string is refused; a reason made only of spaces is sent as it is.
        if (TextUtils.isEmpty(rejectReason)) {
            Toast.makeText(this, String.format(getString(R.string.please_indicate_reason_to_reject), entityName), Toast.LENGTH_SHORT).show();
            return;
        }

        showCancelableLoading(false);
        if (isPractitioner) {
            PackageRepository.rejectPackageRequest(requestId, rejectReason, packageRejectCallback);
        } else {
            RequestService.rejectRequest(requestId, rejectReason, appointmentRejectCallback);
        }
    }

    final RequestCallback<PackageRequest> packageRejectCallback = new RequestCallback<PackageRequest>() {
        @Override
        public void onSuccess(PackageRequest model, boolean isRequestFinish) {
            // On success loading is not hidden, because finish closes the screen; responses after
            // the screen is inactive are ignored.
            if (!isActive()) return;

            Toast.makeText(AddRejectReasonActivity.this, getString(R.string.package_rejected), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFailure(String message) {
            // A failure hides loading and keeps the screen open so the user can try again.
            if (!isActive()) return;

            hideLoading();
            showErrorDialog(getString(R.string.prompt_error), message, false);
        }
    };

    final RequestCallback<Appointment> appointmentRejectCallback = new RequestCallback<Appointment>() {
        @Override
        public void onSuccess(Appointment model, boolean isRequestFinish) {
            if (!isActive()) return;

            Toast.makeText(AddRejectReasonActivity.this, getString(R.string.appointment_rejected), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFailure(String message) {
            if (!isActive()) return;

            hideLoading();
            showErrorDialog(getString(R.string.prompt_error), message, false);
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reason_busy:
            case R.id.reason_not_available:
                // Each preset reason copies its own text into the selector and turns off the
                // free-text source. This cast relies on both ids being text views.
                reasonSelectView.setText(((TextView) v).getText().toString());
                otherSelected = false;
                otherReasonContainer.setVisibility(View.GONE);
                break;

            case R.id.select_reason_et:
                reasonSelectView.setChecked(!reasonSelectView.isChecked());
                // The reasons list opens or closes on each tap on the selector.
                reasonsContainer.setVisibility(reasonsContainer.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
                break;

            case R.id.submit:
                submitRejectReason();
                break;

            case R.id.add_other_btn:
                // Clearing the selector text and setting otherSelected makes submit read the
                // free-text field instead.
                reasonSelectView.setText("");
                otherSelected = true;
                otherReasonContainer.setVisibility(View.VISIBLE);
                break;
        }
    }
}
