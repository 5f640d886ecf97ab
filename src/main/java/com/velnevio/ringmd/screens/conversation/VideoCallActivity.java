/*
 * Runs one video call from launch to hand-off. onCreate reads the partner, ids and call type from
 * the intent and, when the video call id is missing, looks it up through the request before
 * joinCall runs. joinCall caches the call, fetches its info, then updates the user token, and only
 * after both succeed does it tell the other party the video is open and start the timer. Button
 * taps show one side panel at a time in content_frame, request a phone fallback or close the
 * session, while server events arrive through onSessionStarted, onSessionFinished and
 * phoneListener. finishCall is the single exit, and the ended flag keeps it and onStop from
 * reporting the call closed twice.
 */
package com.velnevio.ringmd.screens.conversation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.api.CallRequests;
import app.api.MessageApi;
import app.api.RequestCallback;
import app.api.RequestService;
import app.device.WearableDeviceHelper;
import app.listener.StatusListener;
import app.listener.TickHandler;
import app.listener.TickListener;
import app.listener.TimeListener;
import app.ring.vital.SampleHistory;
import app.util.DateTimeUtils;
import app.util.IntentUtils;

import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.VideoCallInfo;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;

/**
 * The video call. The video SDK is not in the tree: the remote and local video frames are plain
 * stand-ins that show the other party's name and the call state. Everything around the video is
 * real: the chatroom and session calls, the realtime call events, the call timer, the chat,
 * vitals and notes panels, the phone fallback and ending the call. The call stays cached until it
 * ends, so leaving the screen lets any other screen offer to resume it.
 */
public class VideoCallActivity extends BaseActivity implements View.OnClickListener, TimeListener,
        TickListener {

    /**
     * A network test sample: when it was taken and the measured value.
     */
    public static class TestSample {
        public long timestamp;
        public double value;
    }

    /**
     * The other party, read from X_USER and passed on to the chat, vitals and notes panels and
     * back to the appointment screen.
     */
    private User partner;
    /**
     * videoCallId is -1 until known, from X_VIDEO_CALL_ID or from the fetched request; requestId
     * comes from X_APPOINTMENT_ID, else X_REQUEST_ID.
     */
    private long videoCallId, requestId;
    private String callTime, callType, sessionType;
    private VideoCallInfo callInfo;
    private TextView statusText, timeText;
    /**
     * Drives onTick once started, which happens only after the user token update succeeds.
     */
    private TickHandler tickHandler;
    /**
     * The panel now in content_frame, or null; it is compared by identity with the three cached
     * panels.
     */
    private Fragment shownPanel;
    private ChatFragment chatFragment;
    private VideoCallHealthFragment healthFragment;
    private PersonalNotesFragment notesFragment;
    private WearableDeviceHelper wearableHelper;
    /**
     * healthShareAllowed gates forwarding band samples to the room; ignoreNextStop skips one
     * onStop report; ended lets finishCall run once and stops onStop from sending a second close.
     */
    private boolean healthShareAllowed, ignoreNextStop, ended;

    /**
     * No X_VIDEO_CALL_ID is put here, so onCreate reads -1 and fetches the request to learn the
     * id.
     */
    public static void startVideoCall(Activity activity, User partner, long appointmentId, String callTime) {
        Intent intent = new Intent(activity, VideoCallActivity.class);
        intent.putExtra("X_USER", partner);
        intent.putExtra("X_APPOINTMENT_ID", appointmentId);
        intent.putExtra("X_TIME", callTime);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A call picked up from the lock screen stays above it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.screens_video_call);
        Intent intent = getIntent();
        partner = intent.getParcelableExtra("X_USER");
        // -1 when absent; any value above zero skips the request lookup below.
        videoCallId = intent.getLongExtra("X_VIDEO_CALL_ID", -1);
        requestId = intent.getLongExtra("X_APPOINTMENT_ID", -1);
        // A missing or non-positive appointment id falls back to X_REQUEST_ID; for example, an
        // intent carrying only X_REQUEST_ID=42 gives requestId 42.
        if (requestId <= 0) {
            requestId = intent.getLongExtra("X_REQUEST_ID", -1);
        }
        callTime = intent.getStringExtra("X_TIME");
        callType = intent.getStringExtra("X_CONTENT_TYPE");
        // Calls arriving without a content type are cached as video requests.
        if (callType == null) {
            callType = "VideoRequest";
        }
        sessionType = intent.getStringExtra("X_SESSION_TYPE");

        statusText = (TextView) findViewById(R.id.status_txt);
        timeText = (TextView) findViewById(R.id.time);
        ((TextView) findViewById(R.id.name)).setText(partner != null ? partner.getName() : null);
        findViewById(R.id.action_message).setOnClickListener(this);
        findViewById(R.id.action_health_data).setOnClickListener(this);
        findViewById(R.id.action_notes).setOnClickListener(this);
        // The notes button shows only when the signed-in user is a provider.
        findViewById(R.id.action_notes).setVisibility(Provider.isProvider(user) ? View.VISIBLE : View.GONE);
        findViewById(R.id.action_phone_call).setOnClickListener(this);
        findViewById(R.id.action_end_call).setOnClickListener(this);

        tickHandler = new TickHandler(this);
        // Both listeners are removed in onDestroy; the session callbacks ignore events whose id is
        // not this call's.
        networkStatus.addVideoCallListener(this);
        networkStatus.addPhoneCallListener(phoneListener);

        statusText.setText(R.string.screens_connecting);
        // With a known id the call is joined at once; otherwise the request is fetched with the
        // session type defaulting to online.
        if (videoCallId > 0) {
            joinCall();
        } else {
            // Started from an appointment: its video call id comes with the request.
            RequestService.fetchRequest(true, requestId, false, sessionType != null ? sessionType : "online",
                    Provider.isProvider(user) && Provider.isProvider(partner), new RequestCallback<Request>() {
                        @Override
                        public void onSuccess(Request request, boolean isRequestFinish) {
                            // Ignores an answer that arrives after the screen started closing, and
                            // avoids joining twice if an id was set meanwhile.
                            if (!isFinishing() && videoCallId <= 0) {
                                videoCallId = request.getVideoCallId();
                                joinCall();
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            failCall(errorMessage);
                        }
                    });
        }
    }

    /**
     * The two requests run strictly in sequence: the token update starts only inside the info
     * callback, and any failure in either goes to failCall.
     */
    private void joinCall() {
        callManager.saveVideoCall(partner, videoCallId, requestId, callTime, callType);
        MessageApi.fetchVideoCallInfo(videoCallId, new RequestCallback<VideoCallInfo>() {
            @Override
            public void onSuccess(VideoCallInfo info, boolean isRequestFinish) {
                // If the screen closed first, callInfo stays null and roomToken keeps falling back
                // to the numeric id.
                if (isFinishing()) {
                    return;
                }
                callInfo = info;
                MessageApi.updateUserToken(videoCallId, new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean started, boolean isRequestFinish) {
                        if (!isFinishing()) {
                            networkStatus.sendVideoCallOpened();
                            statusText.setText(R.string.screens_connected);
                            tickHandler.start();
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        failCall(errorMessage);
                    }
                });
            }

            @Override
            public void onFailure(String errorMessage) {
                failCall(errorMessage);
            }
        });
    }

    /**
     * Errors that arrive after the screen starts finishing are dropped, not shown over a closing
     * activity.
     */
    private void failCall(String errorMessage) {
        if (!isFinishing()) {
            showErrorDialog(null, errorMessage, true);
        }
    }

    /**
     * The room the call's vitals and socket events refer to.
     */
    private String roomToken() {
        // Before the info loads this is the numeric id, for example "57" for call 57, and
        // afterwards the session id; the vitals panel receives whichever value is current when it
        // is first built.
        return callInfo != null ? callInfo.getSessionId() : String.valueOf(videoCallId);
    }

    @Override
    public void onTick(int seconds) {
        // The same formatted time is mirrored into the chat panel when it exists, so both clocks
        // agree.
        String time = DateTimeUtils.formatClock(seconds, ':');
        timeText.setText(time);
        if (chatFragment != null) {
            chatFragment.setTimeText(time);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_message:
                // The chat panel is built once and reused, so reopening it shows the same fragment
                // instance.
                if (chatFragment == null) {
                    chatFragment = ChatFragment.newInstance(partner);
                }
                togglePanel(chatFragment);
                break;
            case R.id.action_health_data:
                showHealthDataFragment();
                break;
            case R.id.action_notes:
                showNotesFragment();
                break;
            case R.id.action_phone_call:
                // Providers ask the other party to move to a phone call, while patients start the
                // audio call directly; both address the room through roomToken, and failures reach
                // failCall through phoneCallback.
                if (Provider.isProvider(user)) {
                    CallRequests.requestPhoneCall(roomToken(), phoneCallback);
                } else {
                    CallRequests.startAudioCall(roomToken(), phoneCallback);
                }
                break;
            case R.id.action_end_call:
                // The loading view stays up until the close succeeds and finishCall leaves; on
                // failure it is hidden and the call goes on.
                showLoading();
                MessageApi.closeSession(videoCallId, new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean closed, boolean isRequestFinish) {
                        finishCall();
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        if (!isFinishing()) {
                            hideLoading();
                            showErrorDialog(null, errorMessage, false);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Shows the panel over the video, or hides it when it is the one showing.
     */
    private void togglePanel(Fragment panel) {
        View frame = findViewById(R.id.content_frame);
        // Tapping the button of the panel already shown closes it; any other panel replaces it, so
        // at most one panel shows.
        if (shownPanel == panel) {
            // Committed synchronously so the fragment manager, shownPanel and the frame visibility
            // agree immediately, even after state was saved.
            getSupportFragmentManager().beginTransaction().remove(panel).commitNowAllowingStateLoss();
            frame.setVisibility(View.GONE);
            shownPanel = null;
        } else {
            // Switching from the vitals panel to another one stops the provider's live sensor feed
            // here, since showHealthDataFragment is not involved in that switch.
            if (shownPanel != null && shownPanel == healthFragment && Provider.isProvider(user)) {
                networkStatus.stopReceivingSensor(roomToken());
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, panel).commitNowAllowingStateLoss();
            frame.setVisibility(View.VISIBLE);
            shownPanel = panel;
        }
    }

    public void showHealthDataFragment() {
        if (healthFragment == null) {
            healthFragment = VideoCallHealthFragment.newInstance(partner, roomToken());
        }
        // togglePanel runs first, so shownPanel then tells whether the vitals panel just opened or
        // just closed.
        togglePanel(healthFragment);
        // Providers see the patient's live vitals while the panel shows.
        if (Provider.isProvider(user)) {
            if (shownPanel == healthFragment) {
                networkStatus.startReceivingSensor(roomToken(), healthFragment);
            } else {
                networkStatus.stopReceivingSensor(roomToken());
            }
        }
    }

    public void showNotesFragment() {
        if (notesFragment == null) {
            // Built once from the partner's id and reused.
            notesFragment = PersonalNotesFragment.newInstance(partner.getId());
        }
        togglePanel(notesFragment);
    }

    /**
     * The patient's vitals panel is up: show the sharing choice and look for the band.
     */
    public void prepareHealthPanel() {
        // Requires healthFragment to exist; the helper is created once and reused, and
        // refreshBluetoothState reports back through bandListener.
        healthFragment.setDataShared(healthShareAllowed);
        if (wearableHelper == null) {
            wearableHelper = new WearableDeviceHelper(this, bandListener);
        }
        wearableHelper.refreshBluetoothState();
    }

    /**
     * The patient's choice on the panel's toggle, which already shows it.
     */
    public void setHealthShareAllowed(boolean allowed) {
        // Read by bandListener before each sample is forwarded to the room.
        healthShareAllowed = allowed;
    }

    /**
     * The patient switched sharing on for the first time.
     */
    public void allowHealthShare() {
        setHealthShareAllowed(true);
    }

    /**
     * Turns Bluetooth and location on, so the band can be found.
     */
    public void enableBluetooth() {
        if (wearableHelper != null) {
            wearableHelper.ensureBluetoothEnabled();
        }
    }

    /**
     * One-shot: the next onStop consumes it and sends no close report.
     */
    public void setIgnoreNextStop(boolean ignoreNextStop) {
        this.ignoreNextStop = ignoreNextStop;
    }

    /**
     * Band states passed to the panel: 0 for unusable or disconnected, 1 when Bluetooth,
     * permission and location are all ready, and 2 once connected.
     */
    private final WearableDeviceHelper.StateListener bandListener = new WearableDeviceHelper.NoOpStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean enabled, boolean permissionGranted, boolean locationAvailable) {
            // All three conditions must hold for state 1; for example, Bluetooth on with location
            // off gives 0.
            updateBandState(enabled && permissionGranted && locationAvailable ? 1 : 0);
        }

        @Override
        public void onReady() {
            // The stored paired band is attached, health sync is turned on, and then a connection
            // is requested; the result comes back as onConnected or onDisconnected.
            wearableHelper.setPairedDevice(WearableDeviceManager.getInstance(VideoCallActivity.this).getPairedDevice());
            wearableHelper.setHealthSyncEnabled(true);
            wearableHelper.connectDevice(true);
        }

        @Override
        public void onConnected() {
            updateBandState(2);
        }

        @Override
        public void onDisconnected() {
            updateBandState(0);
        }

        @Override
        public void onHealthDataUpdated(SampleHistory data, boolean manual) {
            // Samples always reach a showing vitals panel, but go to the room only after the
            // patient allowed sharing.
            if (healthShareAllowed) {
                networkStatus.sendHealthSensorData(roomToken(), data);
            }
            if (healthFragment != null && healthFragment.stillShowing()) {
                healthFragment.onVitalReceived(data);
            }
        }
    };

    private void updateBandState(int state) {
        // State changes are dropped while the vitals panel is absent or no longer showing.
        if (healthFragment != null && healthFragment.stillShowing()) {
            healthFragment.updateConnectionState(state);
        }
    }

    /**
     * Success needs no action here; failures go through failCall.
     */
    private final RequestCallback<Boolean> phoneCallback = new RequestCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean sent, boolean isRequestFinish) {
        }

        @Override
        public void onFailure(String errorMessage) {
            failCall(errorMessage);
        }
    };

    /**
     * Phone fallback events: asked for (start), then started (cancel), missed (failure) or ended
     * (success).
     */
    private final StatusListener phoneListener = new StatusListener() {
        @Override
        public void onStart() {
            // OK starts the audio call in the same room; Cancel only closes the dialog.
            BaseRingDialog dialog = new BaseRingDialog();
            dialog.setMessage(R.string.screens_phone_call_requested);
            dialog.setPositiveButton(R.string.ok, new BaseRingDialog.ButtonClickListener() {
                @Override
                public void onClick(DialogFragment dialog, int which) {
                    CallRequests.startAudioCall(roomToken(), phoneCallback);
                }
            }, true);
            dialog.setNegativeButton(R.string.cancel, null, true);
            dialog.showAllowingStateLoss(getSupportFragmentManager(), "phone_call_required");
        }

        @Override
        public void onCancel() {
            statusText.setText(R.string.screens_phone_call_started);
        }

        @Override
        public void onFailure(String cause) {
            statusText.setText(R.string.screens_phone_call_missed);
        }

        @Override
        public void onSuccess() {
            statusText.setText(R.string.screens_phone_call_ended);
        }
    };

    @Override
    public void onSessionStarted(long id) {
        // Events for other calls are ignored.
        if (id == videoCallId) {
            statusText.setText(R.string.screens_connected);
        }
    }

    @Override
    public void onSessionFinished(long id) {
        // The other side ended this session, so the screen finishes without calling closeSession
        // itself.
        if (id == videoCallId) {
            finishCall();
        }
    }

    /**
     * Required by TimeListener; this screen uses neither the set time nor the remaining time.
     */
    @Override
    public void onTimeSet(long time) {
    }

    @Override
    public void onTimeRemaining(long remainingTime) {
    }

    /**
     * The call is over: drop it from the cache and hand over to the appointment, where a provider
     * writes the result and a patient gets the details.
     */
    private void finishCall() {
        // Guards against a second run, for example when the close request's success and the
        // session-finished event both arrive.
        if (ended || isFinishing()) {
            return;
        }
        ended = true;
        // Clears the cached call, tells the other party the video closed and broadcasts that
        // appointment requestId changed, before the appointment screen opens with the same ids.
        callManager.clearVideoCall();
        networkStatus.sendVideoCallClosed();
        IntentUtils.broadcastAppointmentUpdated(this, requestId);
        Intent next = new Intent(this, AppointmentsActivity.class);
        // The same id goes under both the request and the appointment keys.
        next.putExtra("X_REQUEST_ID", requestId);
        next.putExtra("X_APPOINTMENT_ID", requestId);
        next.putExtra("X_VIDEO_CALL_ID", videoCallId);
        next.putExtra("X_USER", partner);
        next.putExtra("X_SESSION_TYPE", sessionType);
        // X_IS_IS_NEWLY_COMPLETED tells the next screen this appointment has just finished.
        next.putExtra("X_IS_IS_NEWLY_COMPLETED", true);
        startActivity(next);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first, and the vitals panel goes through
        // showHealthDataFragment so a provider's sensor feed stops too; only with no panel does
        // back leave the screen, and the call stays cached.
        if (shownPanel != null && shownPanel == healthFragment) {
            showHealthDataFragment();
        } else if (shownPanel != null) {
            togglePanel(shownPanel);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean shouldResumeCall() {
        // Returns false because this screen is the call itself.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered with the call id on every resume and unregistered on every pause, so the
        // registration holds only while the screen is in front.
        session.registerActivity(this, videoCallId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        session.unregisterActivity(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back after onStop reported the video closed, the other party is told it is open
        // again.
        networkStatus.sendVideoCallOpened();
    }

    /**
     * Out of sight, the other party is told the video is closed; a visit to the band settings from
     * the vitals panel does not count.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (ignoreNextStop) {
            ignoreNextStop = false;
        } else if (!ended) {
            networkStatus.sendVideoCallClosed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tear-down mirrors onCreate: the timer, both listeners, the provider's sensor feed if the
        // vitals panel was showing, and the band helper.
        tickHandler.stop();
        networkStatus.removeVideoCallListener(this);
        networkStatus.removePhoneCallListener(phoneListener);
        if (shownPanel != null && shownPanel == healthFragment && Provider.isProvider(user)) {
            networkStatus.stopReceivingSensor(roomToken());
        }
        if (wearableHelper != null) {
            wearableHelper.release();
        }
    }
}
