/*
 * Runs the patient's waiting screen while an instant call request is out. It plays the ringtone
 * each time the calling animation starts and restarts that animation 20 seconds after it ends. A
 * TickHandler updates the elapsed-time clock, and the call-back button appears at 60 seconds.
 * Avatar swaps chain loadAvatar, then the fadeOut end listener, then fadeIn, with a separate
 * listener posting the next rotation. The fragment must be hosted by InstantCallCallerActivity,
 * which it drives through hangUp and switchState. onDestroyView releases the player, the animator
 * and the ticker.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.api.RequestCallback;
import app.api.RequestService2;
import app.listener.RealtimeEventManager;
import app.listener.TickHandler;
import app.listener.TickListener;
import app.util.AnalyticsTracker;
import app.util.DateTimeUtils;
import app.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.io.IOException;
import java.util.List;

public class InstantCallCallingFragment extends BaseFragment
        implements View.OnClickListener, TickListener {
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * carries both the avatar rotation posts and the delayed animation restart.
     */
    private Handler handler = new Handler();
    private TextView callBackButton;
    private TextView timeText;
    private AvatarView doctorAvatar;
    /**
     * Created only when the ringer mode is normal at view creation. While it is null the calling
     * animation loops silently.
     */
    private MediaPlayer ringtonePlayer;
    private TickHandler tickHandler;
    private ImageView callingAnimImage;
    private AnimatorSet callingAnimator;
    private InstantCallCallerActivity callerActivity;
    /**
     * Opened together with ringtonePlayer and never replaced. Every animation start reuses its
     * descriptor, offset and length as the data source.
     */
    private AssetFileDescriptor ringtoneFd;
    private InstantRequest instantRequest;

    private List<Provider> providers;
    /**
     * Wraps to 0 after the last provider. With 3 providers the avatars cycle through indexes 0, 1,
     * 2, 0 and so on.
     */
    private int providerIndex = 0;
    /**
     * The last URL accepted by loadAvatar. The fade-out end listener reads it to display the
     * image.
     */
    private String avatarUrl;

    @Override
    protected String getScreenName() {
        return "Waiting page";
    }

    @Override
    protected boolean shouldTrackPageView() {
        return true;
    }

    // Shows the next provider's avatar in turn
    private final Runnable rotateAvatarTask = new Runnable() {
        @Override
        public void run() {
            // Nothing is loaded and the index does not advance once the fragment has stopped
            // showing. Trace with size 3 and index 2: provider 2 is loaded, the index becomes 3,
            // and it is reset to 0.
            if (stillShowing()) {
                loadAvatar(providers.get(providerIndex).getAvatar());
                providerIndex++;
                if (providerIndex >= providers.size()) {
                    providerIndex = 0;
                }
            }
        }
    };

    /**
     * When its animation ends it schedules the next rotation as a new handler message instead of
     * running it inside the animation callback.
     */
    private Animation.AnimationListener animationListener1 = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            handler.post(rotateAvatarTask);
        }
    };

    /**
     * Second half of the avatar swap. The avatar stays invisible while avatarUrl is displayed, and
     * it becomes visible and starts fadeIn only after the image has loaded.
     */
    private Animation.AnimationListener animationListener0 = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            doctorAvatar.setVisibility(View.INVISIBLE);
            DisplayImageOptions options = ViewUtils.getFadeDisplayOptions();
            ImageLoader.getInstance().displayImage(avatarUrl, doctorAvatar, options,
                    new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(final String imageUri,
                                final View view, final Bitmap loadedImage) {

                            doctorAvatar.setVisibility(View.VISIBLE);
                            doctorAvatar.startAnimation(fadeIn);
                        }
                    });

        }
    };

    private AlphaAnimation fadeOut;

    private AlphaAnimation fadeIn;

    /**
     * Pressing OK moves the caller activity to state 2, the same state reached when request code
     * 104 returns RESULT_OK.
     */
    private void showCallBackDialog() {
        final BaseRingDialog dialog = new BaseRingDialog();
        dialog.setMessage(R.string.call_back_successfully);
        dialog.setPositiveButton(R.string.ok, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int whichButton) {
                callerActivity.switchState(2);
            }

        }, true);

        dialog.showAllowingStateLoss(getFragmentManager(), "DIALOG_RESULT");
    }

    /**
     * Both outcomes return early if the fragment is no longer showing. Otherwise they hide the
     * non-cancelable loading shown by the call-back click and then show either the success dialog
     * or the error.
     */
    private RequestCallback<InstantRequest> callBackCallback = new RequestCallback<InstantRequest>() {

        @Override
        public void onSuccess(InstantRequest result, boolean isRequestFinish) {
            if (!stillShowing())
                return;

            hideLoading();
            showCallBackDialog();
        }

        @Override
        public void onFailure(String errorMessage) {
            if (!stillShowing())
                return;

            hideLoading();
            showErrorDialog(null, errorMessage, false);
        }
    };

    /**
     * Request code 104 switches to state 2 only on RESULT_OK, and any other result for 104 is
     * ignored. All other request codes go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 104) {
            if (resultCode == BaseActivity.RESULT_OK) {
                callerActivity.switchState(2);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * The request is stored under "X_REQUEST", which onCreate reads back. Building the fragment
     * any other way leaves instantRequest unset.
     */
    public static InstantCallCallingFragment newInstance(
            InstantRequest instantRequest) {
        InstantCallCallingFragment fragment = new InstantCallCallingFragment();
        Bundle args = new Bundle();
        args.putParcelable("X_REQUEST", instantRequest);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other host fails fast with a message-less ClassCastException, because hangUp,
        // switchState and isFinishing are called on callerActivity.
        if (context instanceof InstantCallCallerActivity)
            callerActivity = (InstantCallCallerActivity) context;
        else
            throw new ClassCastException();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instantRequest = getArguments().getParcelable("X_REQUEST");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.instant_call_calling_doctor,
                container, false);

        TextView hangupButton = (TextView) v.findViewById(R.id.btn_hangup);
        hangupButton.setOnClickListener(this);

        AudioManager audioManager = (AudioManager) getContext().getSystemService(
                Context.AUDIO_SERVICE);
        // Silent and vibrate modes leave ringtonePlayer null, and the animation listener then
        // skips playback.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                ringtonePlayer = new MediaPlayer();
                ringtoneFd = getResources().openRawResourceFd(
                        R.raw.ringtone);
                break;
        }

        TextView title = v.findViewById(R.id.title);
        title.setText(R.string.scanning_doctors_body);

        doctorAvatar = (AvatarView) v.findViewById(R.id.doctor_avatar);
        callingAnimImage = (ImageView) v.findViewById(R.id.calling_anim_img);
        callingAnimImage.setColorFilter(ContextCompat.getColor(getContext(),
                R.color.primary), PorterDuff.Mode.SRC_ATOP);
        // The cast requires the calling_animation resource to have a set as its root.
        callingAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(
                getContext(), R.animator.calling_animation);
        callingAnimator.setTarget(callingAnimImage);

        callingAnimator.addListener(new Animator.AnimatorListener() {

            // Cleared on every start and set on cancel. Animator calls onAnimationEnd after
            // onAnimationCancel, so this flag keeps a cancelled run from scheduling a restart.
            private boolean cancelled;

            @Override
            public void onAnimationStart(final Animator animation) {
                cancelled = false;

                if (ringtonePlayer != null) {
                    try {
                        // The player is reused for every cycle, so it is reset before a new data
                        // source is set. prepare is synchronous, and looping is off, so the tone
                        // plays once per animation start.
                        ringtonePlayer.reset();
                        ringtonePlayer.setAudioStreamType(
                                AudioManager.STREAM_RING);
                        ringtonePlayer.setDataSource(
                                ringtoneFd.getFileDescriptor(),
                                ringtoneFd.getStartOffset(),
                                ringtoneFd.getLength());
                        ringtonePlayer.setLooping(false);
                        ringtonePlayer.prepare();
                        ringtonePlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                // Restart the calling animation after a pause
                if (!cancelled) {
                    // If the animation ends at time t, it starts again at t + 20 s. The null check
                    // covers a restart still pending after onDestroyView has cleared
                    // callingAnimator.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (callingAnimator != null) {
                                callingAnimator.start();
                            }
                        }
                    }, 20000L);
                }
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                cancelled = true;
            }
        });

        // Starting here fires onAnimationStart, so the first ring plays as soon as the view is
        // created.
        callingAnimator.start();

        timeText = (RingTextView) v.findViewById(R.id.time);
        timeText.setVisibility(View.VISIBLE);
        // The handler calls onTick with elapsed seconds until onDestroyView stops it.
        tickHandler = new TickHandler(this);
        tickHandler.start();

        callBackButton = (RingTextView) v.findViewById(R.id.btn_call_back);
        callBackButton.setOnClickListener(this);

        // Registers this request as the current one with the realtime event manager.
        RealtimeEventManager.getInstance(callerActivity)
                .setCurrentRequest(instantRequest);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        callingAnimImage.clearAnimation();
        callingAnimImage = null;
        // Listeners are removed before cancel, so cancelling neither sets the flag nor posts
        // another restart. A restart posted earlier then finds callingAnimator null.
        callingAnimator.removeAllListeners();
        callingAnimator.cancel();
        callingAnimator = null;
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        tickHandler.stop();
        doctorAvatar = null;
        callingAnimImage = null;
        timeText = null;
        callBackButton = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_hangup:
                callerActivity.hangUp();
                break;
            case R.id.btn_call_back:
                AnalyticsTracker.logButtonClick("Call back", getScreenName());
                if (instantRequest != null) {
                    showNonCancelableLoading();
                    // The request is scheduled by its request id, with null as the second
                    // argument. The outcome arrives in callBackCallback while the non-cancelable
                    // loading blocks further input.
                    RequestService2.scheduleRequest(instantRequest.getRequestId(), null,
                            callBackCallback);
                } else {
                    Toast.makeText(
                            getContext(),
                            R.string.request_unavailable_error,
                            Toast.LENGTH_LONG)
                            .show();
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onTick(int currentTimeInSeconds) {
        // Ticks that arrive while the host activity is finishing change nothing.
        if (callerActivity.isFinishing())
            return;

        if (timeText != null) {
            String timeTxt = DateTimeUtils.formatClock(currentTimeInSeconds,
                    ':');
            timeText.setText(timeTxt);
        }
        // Offer a call back once a minute has passed
        if (currentTimeInSeconds == 60 && callBackButton != null) {
            callBackButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * URLs that are not http or https, including null, are ignored, and avatarUrl keeps its
     * previous value. Otherwise the image is preloaded, and fadeOut starts only after that load
     * completes.
     */
    private void loadAvatar(String avatarUrl) {
        if (URLUtil.isNetworkUrl(avatarUrl)) {
            this.avatarUrl = avatarUrl;
            DisplayImageOptions options = ViewUtils.getDefaultDisplayOptions();
            ImageLoader.getInstance().loadImage(
                    avatarUrl,
                    options, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(final String imageUri,
                                final View view, final Bitmap loadedImage) {

                            doctorAvatar.startAnimation(fadeOut);
                        }
                    });
        }

    }
}
