/*
 * Shows the waiting screen while a call request to a chosen provider is pending: the provider's
 * avatar and name, a repeating animation, and ringing feedback chosen by the device ringer mode.
 * Provider and request travel in the arguments bundle built by newInstance and are read in
 * onCreate along with the session's current user. onCreateView then registers the request as the
 * RealtimeEventManager's current request. The animation restarts itself each time it ends unless
 * it was cancelled, and in normal ringer mode each start replays the ringtone once. Hanging up
 * cancels the targeted request, and onDestroyView stops the animation, sound, vibration and the
 * patient-only hint timer.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import app.listener.RealtimeEventManager;
import app.util.HtmlUtils;
import app.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

import java.io.IOException;

public class CallingDoctorFragment extends BaseFragment implements View.OnClickListener {

    private AnimatorSet callingAnimator;
    private ImageView animImage;

    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;

    private User provider;
    private User currentUser;
    private InstantRequest request;

    /**
     * Posted for patients only, 10 seconds after the view is built. It swaps the hint text, and
     * the null check skips the update once onDestroyView has cleared hintView.
     */
    private Runnable hintRunnable = new Runnable() {

        @Override
        public void run() {
            if (hintView != null) {
                hintView.setText(R.string.cancel_target_call_hint);
            }
        }
    };

    private TextView hintView;

    /**
     * Opened from the raw ringtone in normal ringer mode only, and read again on every animation
     * start to reload the player's data source.
     */
    private AssetFileDescriptor ringtoneFd;

    /**
     * Provider and request are stored as Parcelables under X_PROVIDER and X_REQUEST, which
     * onCreate reads back with the same keys.
     */
    public static CallingDoctorFragment newInstance(User provider, InstantRequest request) {
        CallingDoctorFragment f = new CallingDoctorFragment();

        Bundle b = new Bundle();
        b.putParcelable("X_PROVIDER", provider);
        b.putParcelable("X_REQUEST", request);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onClick(View view) {
        // Assumes the host is an InstantCallCallerActivity. After cancelling, patients go to the
        // host's screen 11 and everyone else closes the host.
        InstantCallCallerActivity activity = (InstantCallCallerActivity) getActivity();
        RealtimeEventManager.getInstance(activity).cancelTargetedCallRequest();
        if (Patient.isPatient(currentUser)) {
            activity.showScreen(11);
        } else {
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        provider = b.getParcelable("X_PROVIDER");
        currentUser = SessionManager.getInstance(getActivity()).getUser();
        request = b.getParcelable("X_REQUEST");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.instant_call_calling_doctor, container, false);

        AvatarView avatarView = (AvatarView) view.findViewById(R.id.doctor_avatar);
        avatarView.setAvatar(provider);

        String avatarUrl = provider.getAvatar();
        DisplayImageOptions options = ViewUtils.getFadeDisplayOptions();
        if (URLUtil.isNetworkUrl(avatarUrl)) {
            ImageLoader.getInstance().displayImage(avatarUrl, avatarView, options);
        }

        // The ringer mode is read once when the view is built, so later changes do not alter the
        // feedback. In silent mode neither a player nor a vibrator is created, which leaves
        // ringtonePlayer null so the animation listener plays no sound.
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // A repeat index of 0 loops the vibration pattern from its start until
                // vibrator.cancel() in onDestroyView.
                vibrator.vibrate(ViewUtils.ringtonePattern, 0);
                break;

            case AudioManager.RINGER_MODE_NORMAL:
                // Only created here; it gets its source, stream and looping setting on each
                // animation start.
                ringtonePlayer = new MediaPlayer();
                ringtoneFd = getResources().openRawResourceFd(R.raw.ringtone);

                vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(ViewUtils.ringtonePattern, 0);
                break;
        }

        view.findViewById(R.id.btn_hangup).setOnClickListener(this);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        // The provider's name is formatted into calling_prefix, and the result is parsed as HTML
        // for the title.
        titleView.setText(HtmlUtils.htmlToSpanned(
                String.format(getString(R.string.calling_prefix), provider.getName())));

        animImage = (ImageView) view.findViewById(R.id.calling_anim_img);

        callingAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.calling_animation);
        callingAnimator.setTarget(animImage);
        callingAnimator.addListener(new Animator.AnimatorListener() {

            // Android calls onAnimationEnd after onAnimationCancel as well. This flag tells the
            // two apart, so the cancel in onDestroyView does not restart the loop.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
                if (ringtonePlayer != null) {
                    try {
                        // reset returns the player to idle so setDataSource can be called again on
                        // every cycle. Looping is off, so the ringtone plays once per animation
                        // run and the animation's own restarts set the rhythm.
                        ringtonePlayer.reset();
                        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        ringtonePlayer.setDataSource(ringtoneFd.getFileDescriptor(), ringtoneFd.getStartOffset(), ringtoneFd.getLength());
                        ringtonePlayer.setLooping(false);

                        ringtonePlayer.prepare();
                        ringtonePlayer.start();
                    } catch (IOException e) {
                        // A load or prepare failure is only printed; the animation keeps running
                        // without sound.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    callingAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        callingAnimator.start();

        if (Patient.isPatient(currentUser)) {
            hintView = (TextView) view.findViewById(R.id.hint);
            hintView.postDelayed(hintRunnable, 10000);
        }

        RealtimeEventManager.getInstance(getActivity()).setCurrentRequest(request);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // currentUser does not change after onCreate, so this check matches the one in
        // onCreateView and hintView is non-null exactly when the runnable was posted.
        if (Patient.isPatient(currentUser)) {
            hintView.removeCallbacks(hintRunnable);
            hintView = null;
        }

        animImage.clearAnimation();
        animImage = null;

        // Sets the listener's cancelled flag before its end callback fires, so the animation is
        // not started again.
        callingAnimator.cancel();

        if (ringtonePlayer != null) {
            // Released and nulled so a late animation start cannot reuse a released player.
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    protected boolean shouldTrackPageView() {
        return true;
    }

    @Override
    protected String getScreenName() {
        return "Waiting page";
    }
}
