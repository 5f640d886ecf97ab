package com.velnevio.ringmd.screens.instantcall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.api.RequestCallback;
import app.api.RequestService2;
import app.listener.InstantRequestListener;
import app.util.DateTimeUtils;

import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;
import com.velnevio.ringmd.screens.payment.PaymentActivity;

import java.util.Date;
import java.util.List;

/**
 * The caller's side of an instant call: entry, symptoms, payment, waiting for a provider, then the
 * video call. A call to one provider (X_REQUEST with X_PROVIDER) waits for that provider, and when
 * it stops the patient is offered that provider's time slots.
 */
public class InstantCallCallerActivity extends BaseActivity implements InstantRequestListener {
    // Screens: 1 entry, 2 symptoms, 3 calling any provider, 4 calling one provider, 5 retry,
    // 11 other options with the provider
    private int screen;
    private int stopReason;
    private InstantRequest currentRequest;
    private User provider;

    public static Intent newIntent(Context context, long providerId) {
        return new Intent(context, InstantCallCallerActivity.class).putExtra("X_RECEIVER_ID", providerId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_toolbar_frame);
        setTitle(R.string.instant_call);
        networkStatus.addInstantRequestListener(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        InstantRequest request = intent.getParcelableExtra("X_REQUEST");
        if (request != null) {
            currentRequest = request;
            provider = intent.getParcelableExtra("X_PROVIDER");
            showScreen(4);
        } else if (intent.hasExtra("X_RECEIVER_ID") || intent.hasExtra("X_CONTENT")
                || intent.getBooleanExtra("X_STARTING_SYMPTOM_SCREEN", false)) {
            showScreen(2);
        } else {
            showScreen(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        session.registerActivity(this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        networkStatus.removeInstantRequestListener(this);
        session.unregisterActivity(this);
    }

    public void showScreen(int screen) {
        Fragment fragment;
        switch (screen) {
            case 2:
                startActivityForResult(InstantCallCallerSymptomActivity.createIntent(this,
                        getIntent().getLongExtra("X_RECEIVER_ID", 0L)), 101);
                return;
            case 3:
                fragment = InstantCallCallingFragment.newInstance(currentRequest);
                break;
            case 4:
                fragment = CallingDoctorFragment.newInstance(provider, currentRequest);
                break;
            case 5:
                fragment = InstantCallRetryFragment.newInstance(false);
                break;
            case 11:
                fragment = InstantCallOtherOptionsFragment.newInstance(currentRequest, provider, stopReason);
                break;
            default:
                fragment = CallerEntryFragment.newInstance();
                break;
        }
        this.screen = screen;
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    /**
     * 1: the request is paid and waits for a provider. 2: it was scheduled for later instead.
     */
    public void switchState(int state) {
        if (state == 2) {
            startActivity(new Intent(this, AppointmentsActivity.class));
            finish();
        } else {
            if (currentRequest.getReceiver() != null) {
                provider = currentRequest.getReceiver();
            }
            showScreen("TargetedRequest".equals(currentRequest.getType()) && provider != null ? 4 : 3);
        }
    }

    public void hangUp() {
        networkStatus.cancelInstantRequest();
        cancelCall();
    }

    public void cancelCall() {
        if (currentRequest != null) {
            RequestService2.cancelInstantRequest(currentRequest.getId(), null);
        }
        finish();
    }

    public void retryCall() {
        showLoading();
        RequestService2.retryInstantRequest(currentRequest.getId(), new RequestCallback<InstantRequest>() {
            @Override
            public void onSuccess(InstantRequest request, boolean isRequestFinish) {
                if (!isFinishing()) {
                    hideLoading();
                    if (request != null) {
                        currentRequest = request;
                    }
                    showScreen(3);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                if (!isFinishing()) {
                    hideLoading();
                    showErrorDialog(null, errorMessage, false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101 && resultCode == RESULT_OK) {
            currentRequest = data.getParcelableExtra("X_REQUEST");
            if (data.getBooleanExtra("IS_SCHEDULING", false)) {
                switchState(2);
            } else {
                switch (data.getIntExtra("X_CURRENT_STEP", 0)) {
                    case 4:
                        openVideoCall(currentRequest, currentRequest.getReceiver());
                        break;
                    case 2:
                        switchState(1);
                        break;
                    default:
                        startActivityForResult(PaymentActivity.Launcher.createIntent(this, currentRequest, false), 78);
                }
            }
        } else if (requestCode == 78 && resultCode == RESULT_OK) {
            switchState(1);
        } else if (requestCode == 101 || requestCode == 78) {
            if (screen == 0) {
                showScreen(1);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void openVideoCall(InstantRequest request, User partner) {
        Intent intent = new Intent(this, VideoCallActivity.class);
        intent.putExtra("X_REQUEST_ID", request.getId());
        intent.putExtra("X_APPOINTMENT_ID", request.getAppointmentId());
        intent.putExtra("X_VIDEO_CALL_ID", request.getVideoCallId());
        intent.putExtra("X_USER", partner);
        intent.putExtra("X_TIME", request.getTime() != null ? request.getTime()
                : DateTimeUtils.getIsoDateTimeFormat().format(new Date()));
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestAssigned(InstantRequest request, User assignee) {
        // the call is with the one called: a provider who calls is handed himself as the assignee
        if (currentRequest != null && request.getId() == currentRequest.getId()) {
            openVideoCall(request, request.getReceiver());
        }
    }

    /**
     * The provider did not take the call: 1 expired, 2 released, 3 rejected, 4 stopped.
     */
    @Override
    public void onProgressUpdate(int status, long requestId) {
        if (currentRequest == null || requestId != currentRequest.getId()) {
            return;
        }
        stopReason = status;
        if (screen == 4 && provider != null && Patient.isPatient(user)) {
            showScreen(11);
        } else if (screen == 3) {
            showScreen(5);
        } else {
            finish();
        }
    }

    @Override
    public void onRequestUpdated(InstantRequest request) {
        if (currentRequest != null && request.getId() == currentRequest.getId()) {
            currentRequest = request;
        }
    }

    @Override
    public void onRequestReceived(InstantRequest request) {
    }

    @Override
    public void onRequestsReceived(List<InstantRequest> requests) {
    }
}
