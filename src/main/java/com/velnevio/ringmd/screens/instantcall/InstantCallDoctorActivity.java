/*
 * Runs the provider's side of incoming instant and targeted call requests. It keeps a list of
 * pending requests, sorted so targeted ones come first, and a screenState number that showScreen
 * uses to pick a fragment or activity and to start or stop the ringtone and vibration. Requests
 * come from the launch intent or networkStatus's pending list, and afterwards through the
 * InstantRequestListener callbacks, which add, remove or replace requests and move between
 * screens. connectToRequest records currentRequest. Assignment then leads to the connected screen
 * or straight to the video call, and progress updates that end a request show the stopped screen.
 */
package com.velnevio.ringmd.screens.instantcall;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.api.NotificationService;
import app.api.ReferenceDataLoader;
import app.api.RequestCallback;
import app.api.RequestService2;
import app.listener.InstantRequestListener;
import app.util.DateTimeUtils;
import app.util.IntentUtils;
import app.util.ViewUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.base.DrawerActivity;
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class InstantCallDoctorActivity extends DrawerActivity implements InstantRequestListener {

    /**
     * -1 matches no screen, so the first showScreen call is never skipped by its same-screen
     * check.
     */
    private int screenState = -1;

    private ArrayList<InstantRequest> requests = new ArrayList<>();

    /**
     * Holds an error that arrived while the activity was not resumed; onResume shows it and
     * showRequestError clears it.
     */
    private String pendingError = null;

    private Vibrator vibrator;
    private MediaPlayer ringtonePlayer;
    private AudioManager audioManager;

    private LinearLayout contentFrame;

    private AppBarLayout appBar;
    private ActionBar actionBar;

    private int toolbarElevation;

    private InstantRequest currentRequest;

    /**
     * Targeted requests sort before all others; within one type, lower ids come first. Example:
     * targeted 9, instant 5 and instant 3 sort to [targeted 9, instant 3, instant 5].
     */
    private final Comparator<InstantRequest> requestComparator = new Comparator<InstantRequest>() {
        @Override
        public int compare(InstantRequest lhs, InstantRequest rhs) {
            if (lhs.getType().equals(rhs.getType())) {
                return lhs.getId() > rhs.getId() ? 1 : -1;
            } else {
                return lhs.getType().equals("TargetedRequest") ? -1 : 1;
            }
        }
    };

    private void sortAndShowRequests() {
        Collections.sort(requests, requestComparator);
        // Requires a non-empty list, since get(0) throws otherwise; every caller checks first. A
        // targeted head gets the single-request screen, otherwise the list screen.
        if (requests.get(0).getType().equals("TargetedRequest")) {
            showScreen(1);
        } else {
            showScreen(2);
        }
    }

    public void releaseRequestsAndFinish() {
        for (InstantRequest request : requests) {
            // Called for every request in the list whatever its type, before the activity closes.
            networkStatus.releaseTargetedRequest(request);
        }

        finish();
    }

    /**
     * Call status from the last onProgressUpdate that stopped a request, passed to
     * StoppedCallFragment when screen 4 is built.
     */
    private int stopReason;

    // Screens: 1 single request, 2 multiple requests, 3 connected, 4 request stopped,
    // 5 completed, 6 no calls, 7 video call
    public void showScreen(int fragment) {
        // Repeat calls for the current screen do nothing. This keeps repeated arrivals from
        // restarting the ringtone, but it also means the screen-2 fragment is not rebuilt, which
        // is why onRequestReceived updates it directly.
        if(screenState == fragment) return;

        screenState = fragment;

        if (fragment == 1) {
            // 0 is a fully transparent ARGB colour, so only the single-request screen lets the
            // window behind show through; the others use opaque white.
            contentFrame.setBackgroundColor(0);
        } else {
            contentFrame.setBackgroundColor(0xFFFFFFFF);
        }

        if (fragment == 1 || fragment == 2) {
            // Ringer mode is re-read each time a request screen is shown; silent mode gives
            // neither sound nor vibration.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:
                    vibrator.vibrate(ViewUtils.ringtonePattern, 0);
                    break;

                case AudioManager.RINGER_MODE_NORMAL:
                    // The player loops, as set in onCreate, so it keeps ringing until another
                    // screen stops it. stop() leaves it in a state where prepare() is valid, so
                    // ringing can start again on a later request screen.
                    if (!ringtonePlayer.isPlaying()) {
                        try {
                            ringtonePlayer.prepare();
                            ringtonePlayer.start();
                        } catch (IOException e) {
                            Log.e("InstantCallDoctor", "Prepare ringtone err: " + e.getMessage());
                        }
                    }

                    vibrator.vibrate(ViewUtils.ringtonePattern, 0);
                    break;
            }
        } else {
            // Every non-request screen silences both sound and vibration.
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }

            vibrator.cancel();
        }

        // A transaction is opened for every screen. Screens 5 and 7 start an activity instead, and
        // screen 3 adds nothing without a currentRequest, so the isEmpty check below skips the
        // commit for them.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        String tag;
        switch (fragment) {
            case 1:
                tag = "DoctorSingleRequestFragment";
                fragmentTransaction.replace(R.id.content_frame, IncomingCallFragment.newInstance(requests.get(0)), tag);
                break;
            case 2:
                tag = "DoctorMultiRequestsFragment";
                fragmentTransaction.replace(R.id.content_frame, InstantCallRequestsFragment.newInstance(requests), tag);
                break;
            case 3:
                tag = "DoctorConnectedFragment";
                if(currentRequest != null) {
                    fragmentTransaction.replace(R.id.content_frame, InstantCallConnectedFragment.newInstance(currentRequest), tag);
                }
                break;
            case 4:
                tag = "DoctorRequestStoppedFragment";
                fragmentTransaction.replace(R.id.content_frame, StoppedCallFragment.newInstance(stopReason), tag);
                break;
            case 5:
                // Only a patient caller leads to the appointments screen, with the request id and
                // the newly-completed flag; the activity finishes either way.
                if (currentRequest != null && Patient.isPatient(currentRequest.getCaller())) {
                    Intent appointmentsIntent = new Intent(this, AppointmentsActivity.class);
                    appointmentsIntent.putExtra("X_REQUEST_ID", currentRequest.getId());
                    appointmentsIntent.putExtra("X_IS_IS_NEWLY_COMPLETED", true);
                    startActivity(appointmentsIntent);
                }

                finish();
                break;
            case 6:
                tag = "DoctorNoCallsFragment";
                fragmentTransaction.replace(R.id.content_frame, NoCallsFragment.newInstance(), tag);
                break;
            case 7:
                Intent intent = new Intent(this, VideoCallActivity.class);
                // Requires currentRequest to be set; every caller of showScreen(7) sets or checks
                // it first.
                intent.putExtra("X_REQUEST_ID", currentRequest.getId());
                intent.putExtra("X_APPOINTMENT_ID", currentRequest.getAppointmentId());
                intent.putExtra("X_VIDEO_CALL_ID", currentRequest.getVideoCallId());
                intent.putExtra("X_USER", currentRequest.getCaller());

                String callTime = currentRequest.getTime();
                // A missing or empty request time falls back to the current time in ISO format.
                if(callTime == null || callTime.isEmpty()) {
                    callTime = DateTimeUtils.getIsoDateTimeFormat().format(new Date());
                }
                intent.putExtra("X_TIME", callTime);

                startActivity(intent);

                finish();
                break;
        }

        if (!fragmentTransaction.isEmpty()) {
            // Screen changes often come from network callbacks after onSaveInstanceState; allowing
            // state loss keeps the commit from throwing then.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows a loading message with the caller's name. Plain instant requests are accepted through
     * networkStatus, whose result comes back through the listener callbacks. Other types go
     * through RequestService2, and the callback below handles the result.
     */
    public void connectToRequest(final InstantRequest request) {
        currentRequest = request;

        String hint = String.format(getString(R.string.instant_connecting_to), currentRequest.getCaller().getName());
        showLoadingMessage(hint);

        if (currentRequest.getType().equals("InstantRequest")) {
            networkStatus.acceptRequest(request);
        } else {
            RequestService2.acceptTargetedRequest(request, new RequestCallback<InstantRequest>() {
                @Override
                public void onSuccess(InstantRequest data, boolean isRequestFinish) {
                    // Results are applied only while isActive() is true.
                    if (isActive()) {
                        hideLoading();

                        // The server's copy replaces the local one so later screens use its ids.
                        // onRequestAssigned then picks screen 3 or 7 by currentRequest's type.
                        currentRequest = data;

                        networkStatus.removeRequest(request);

                        onRequestAssigned(data, null);
                    }
                }

                @Override
                public void onFailure(String reason) {
                    if (isActive()) {
                        hideLoading();

                        // Cleared so nothing treats the failed request as in progress; the error
                        // dialog's OK button then goes through handleBack.
                        currentRequest = null;

                        networkStatus.removeRequest(request);

                        showRequestError(reason);
                    }
                }
            });
        }
    }

    public void removeRequest(InstantRequest request) {
        networkStatus.releaseTargetedRequest(request);
        requests.remove(request);
        // Releases and drops the request, then lets handleBack decide whether to finish or show
        // the remaining requests for the current screen.
        handleBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the request screen appear over the lock screen, wake the display and keep it on
        // while a request is waiting.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Source and looping are set once here; prepare() is deferred to showScreen, so a load
        // failure only logs and later ringing attempts fail in prepare.
        ringtonePlayer = new MediaPlayer();
        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);

        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ringtone);
        try {
            ringtonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ringtonePlayer.setLooping(true);
        } catch (IOException e) {
            Log.e("InstantCallDoctor", "Load ringtone err: " + e.getMessage());
        }

        setContentView(R.layout.simple_frame_toolbar_layout);

        contentFrame = (LinearLayout) findViewById(R.id.content);

        actionBar = getSupportActionBar();

        appBar = (AppBarLayout) findViewById(R.id.appbar);

        toolbarElevation = getResources().getDimensionPixelSize(R.dimen.toolbar_elevation);

        Intent intent = getIntent();
        // Source order: a single X_REQUEST extra, else a non-empty "requests" list extra, else
        // networkStatus's pending requests.
        InstantRequest request = intent.getParcelableExtra("X_REQUEST");
        if (request != null) {
            requests.add(request);
        } else {
            List<InstantRequest> providedRequests = intent.getParcelableArrayListExtra("requests");
            if (providedRequests != null && !providedRequests.isEmpty()) {
                requests.addAll(providedRequests);
            } else {
                requests.addAll(networkStatus.getPendingRequests());
            }
        }

        if (!requests.isEmpty()) {
            sortAndShowRequests();
        } else {
            // No requests at all shows the no-calls screen, which waits for onRequestsReceived or
            // onRequestReceived.
            showScreen(6);
        }

        networkStatus.addInstantRequestListener(this);

        session.registerActivity(this, null);

        requireApproval(R.string.drawer_instant_ring, true);

        if (savedInstanceState != null) {
            // The first screen shown above is 1, 2 or 6, none of which reads currentRequest, so
            // restoring it after that call is enough.
            currentRequest = savedInstanceState.getParcelable("X_REQUEST");
        }

        NotificationService.registerForNotifications(false, this);

        ReferenceDataLoader.loadApiInformation(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        networkStatus.removeInstantRequestListener(this);

        session.unregisterActivity(this);

        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

        // vibrator is set in onCreate, so cancel is always reachable here.
        vibrator.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBack();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The list is replaced by whatever networkStatus now reports as pending. Because
        // showScreen skips a repeated state, staying on screen 2 keeps the old fragment.
        requests = networkStatus.getPendingRequests();

        if (!requests.isEmpty()) {
            sortAndShowRequests();
        } else {
            showScreen(6);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!BaseActivity.isInitialized()) {
            IntentUtils.startHomeActivity(this);
            finish();
            return;
        }

        session.registerActivity(this, null);

        if (pendingError != null) {
            showRequestError(pendingError);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (currentRequest != null) {
            outState.putParcelable("X_REQUEST", currentRequest);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the activity while on the connected screen cancels the instant request.
        if (screenState == 3) {
            networkStatus.cancelInstantRequest();
        }
    }

    @Override
    public void onRequestUpdated(InstantRequest request) {
        // An update for the request being handled launches the video call; the screen-7 check
        // stops a second launch from repeated updates.
        if(screenState != 7 && currentRequest != null && currentRequest.getId() == request.getId()) {
            currentRequest = request;
            showScreen(7);
        }
    }

    @Override
    public void setHomeEnabled(boolean homeAsUp) {
        // The single-request screen hides the toolbar and flattens the app bar; every other screen
        // shows it at the standard elevation.
        if (screenState == 1) {
            ViewCompat.setElevation(appBar, 0.0f);
            actionBar.hide();
        } else {
            actionBar.show();
            ViewCompat.setElevation(appBar, toolbarElevation);
        }

        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setHomeButtonEnabled(homeAsUp);
    }

    public void showRequestError(String message) {
        // Resumed: shown now and the pending slot cleared. Not resumed: saved for onResume.
        // Pressing OK runs handleBack.
        if (isActivityResumed()) {
            BaseRingDialog dialog = new BaseRingDialog();
            dialog.setTitle(null);
            dialog.setMessage(message);
            dialog.setPositiveButton(android.R.string.ok, new BaseRingDialog.ButtonClickListener() {
                @Override
                public void onClick(androidx.fragment.app.DialogFragment dialog, int which) {
                    handleBack();
                }
            }, true);

            dialog.showAllowingStateLoss(getSupportFragmentManager(), "BaseRingDialog_instant_request_err");

            pendingError = null;
        } else {
            pendingError = message;
        }
    }

    public void handleBack() {
        // Connected blocks back with a toast, and the list and no-calls screens finish. Every
        // other state clears currentRequest, then shows the remaining requests or finishes when
        // none are left.
        switch (screenState) {
            case 3:
                Toast.makeText(this, R.string.instant_not_allow_back, Toast.LENGTH_SHORT).show();
                break;
            case 6:
            case 2:
                finish();
                break;
            default:
                currentRequest = null;
                if (requests.isEmpty()) {
                    finish();
                } else {
                    sortAndShowRequests();
                }
        }
    }

    @Override
    public void onRequestsReceived(List<InstantRequest> data) {
        // The bulk list is applied only on the no-calls screen and ignored elsewhere. An empty
        // list leaves screen 6 in place.
        if (screenState == 6) {
            requests.clear();
            requests.addAll(data);

            if (requests.size() > 0) {
                sortAndShowRequests();
            }
        }
    }

    @Override
    public void onRequestReceived(InstantRequest request) {
        // The new request is added and the list re-sorted before the screen is chosen.
        requests.add(request);
        Collections.sort(requests, requestComparator);

        switch (screenState) {
            case 2:
                // A targeted arrival takes over the list screen. Otherwise the existing list
                // fragment is updated in place, since showScreen(2) would return early.
                if (requests.get(0).getType().equals("TargetedRequest")) {
                    showScreen(1);
                } else {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag("DoctorMultiRequestsFragment");
                    if (fragment != null) {
                        ((InstantCallRequestsFragment) fragment).updateRequests(requests);
                    } else {
                        showScreen(2);
                    }
                }
                break;
            // The single-request screen keeps showing its request; the new one waits in the list.
            case 1:
                // do nothing
                break;
            // Falls through to screen 6, so a new request replaces the stopped screen with the
            // sorted requests.
            case 4:
                // display the new request
            case 6:
                sortAndShowRequests();
                break;
        }
    }

    @Override
    public void onRequestAssigned(InstantRequest request, User partner) {
        // Searches from the end and removes at most one entry equal to the assigned request.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).equals(request)) {
                requests.remove(i);
                break;
            }
        }

        hideLoading();
        // With no currentRequest there is nothing to continue, so an unknown-error dialog is
        // shown.
        if (currentRequest != null) {
            if (currentRequest.getType().equals("TargetedRequest")) {
                showScreen(7);
            } else {
                showScreen(3);
            }
        } else {
            showErrorDialog(null, getString(R.string.error_unknown), false);
        }
    }

    @Override
    public void onProgressUpdate(int callStatus, long id) {
        // Removes at most one request with the reported id, searching from the end.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).getId() == id) {
                requests.remove(i);
                break;
            }
        }

        // Completed and video-call screens ignore progress updates.
        if(screenState == 5 || screenState == 7) {
            return;
        }

        // Example: list [3, 5], no current request, update for 3 leaves [5], so only the list
        // screen refreshes. List [3] alone becomes empty, so the stopped screen shows with this
        // status.
        if (!requests.isEmpty() && (currentRequest == null || currentRequest.getId() != id)) {
            if(screenState != 2) return;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("DoctorMultiRequestsFragment");
            if (fragment != null) {
                ((InstantCallRequestsFragment) fragment).updateRequests(requests);
            }
        } else {
            stopReason = callStatus;
            showScreen(4);
            // Cleared only when the update concerns the current request; screen 4 does not read
            // it.
            if (currentRequest != null && currentRequest.getId() == id) {
                currentRequest = null;
            }
        }
    }

}
