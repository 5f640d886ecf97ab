/*
 * Shows an incoming direct video call over the lock screen, rings and vibrates according to the
 * ringer mode, and lets the user accept or reject it. onCreate sets the window flags, ringtone
 * player, layout and views, registers a local receiver that closes the screen, then passes the
 * launching intent to handleIntent; onNewIntent sends later intents down the same path. In the
 * full-screen layout, onTouchEvent drags the hang-up button left or the pick-up button right by
 * changing their margins, and calls onHangUp or onPickUp once the button nears the screen edge.
 * finish and onDestroy both stop the ringtone and vibration.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AnalyticsTracker;
import app.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;

import java.io.IOException;

public class IncomingDirectCallActivity extends BaseActivity {
    private AvatarView avatarView;
    private TextView nameText;
    private TextView hintText;
    private RelativeLayout bottomBar;
    private ImageButton hangupButton;
    private ImageButton pickupButton;
    private ImageView arrowRight;
    private ImageView arrowLeft;
    /**
     * X of the previous touch event, so each ACTION_MOVE shifts the margin by the distance moved
     * since the last event rather than since the press.
     */
    private int lastTouchX;
    /**
     * Screen rectangles of the two buttons, measured on the first ACTION_DOWN; null means they
     * have not been measured yet.
     */
    private Rect hangupBounds;
    private Rect pickupBounds;
    /**
     * Resting margins from the layout, used both as the lower clamp while dragging and as the
     * value restored on release.
     */
    private int hangupMarginRight;
    private int pickupMarginLeft;
    private int screenWidth;
    /**
     * Set only for the full-screen layout, which is also the only layout whose touches are
     * handled.
     */
    private int marginMedium;
    /**
     * Button being dragged, or null when no drag is in progress.
     */
    private View draggedButton;
    private boolean isFullScreen;
    private User user;
    /**
     * Stays zero until an intent carries X_VIDEO_CALL_ID; onPickUp does nothing while it is not
     * positive.
     */
    private long callId;

    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;
    private AudioManager audioManager;

    /**
     * Closes the screen when ACTION_USER_JOIN_CALL is broadcast locally; registered in onCreate
     * and unregistered in onDestroy.
     */
    private final BroadcastReceiver hangupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    /**
     * Posted on avatarView so that handleIntent can cancel it with removeCallbacks.
     */
    private Runnable autoHangupTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected boolean shouldResumeCall() {
        return false;
    }

    private void handleIntent(Intent intent) {
        // A new intent cancels any close scheduled by an earlier one.
        avatarView.removeCallbacks(autoHangupTask);

        if (intent.hasExtra("X_VIDEO_CALL_ID")) {
            callId = intent.getLongExtra("X_VIDEO_CALL_ID", 0);
            bottomBar.setVisibility(View.VISIBLE);

            // Normal mode falls through to the vibrate case, so it both rings and vibrates;
            // vibrate mode only vibrates, and silent mode does neither. The repeat index 0 loops
            // the pattern until vibrator.cancel.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    // A repeated call intent leaves an already playing ringtone alone instead of
                    // preparing it again.
                    if (!ringtonePlayer.isPlaying()) {
                        try {
                            ringtonePlayer.prepare();
                            ringtonePlayer.start();
                        } catch (IOException e) {
                            Log.e("IncomingDirectCall", "Prepare ringtone err: " + e.getMessage());
                        }
                    }
                    // Normal mode also vibrates
                case AudioManager.RINGER_MODE_VIBRATE:
                    vibrator.vibrate(ViewUtils.ringtonePattern, 0);
            }


        } else {
            // Without a call id the accept and reject bar is hidden.
            bottomBar.setVisibility(View.GONE);

            // If any pending request is a TargetedRequest while the activity is not resumed, the
            // screen closes after 1000 ms and the caller is not shown.
            for (InstantRequest request : networkStatus.getPendingRequests()) {
                if (request.getType().equals("TargetedRequest") && !isActivityResumed()) {
                    avatarView.postDelayed(autoHangupTask, 1000);
                    return;
                }
            }
        }

        // The caller is updated only when the intent carries X_USER; otherwise the earlier name
        // and avatar stay.
        user = intent.getParcelableExtra("X_USER");
        if (user != null) {
            showCaller();
        }
    }

    /**
     * Records the screen width, resting margins and screen bounds of both buttons. It runs from
     * the first ACTION_DOWN, after layout, so measured sizes are set; for example a button at (40,
     * 1200) measuring 96 by 96 gives Rect(40, 1200, 136, 1296).
     */
    private void measureButtons() {
        screenWidth = ViewUtils.getScreenSize(this).x;

        hangupMarginRight = ((RelativeLayout.LayoutParams)hangupButton.getLayoutParams()).rightMargin;
        pickupMarginLeft = ((RelativeLayout.LayoutParams)pickupButton.getLayoutParams()).leftMargin;

        int[] location = new int[2];

        hangupButton.getLocationOnScreen(location);
        hangupBounds = new Rect(location[0], location[1],
                location[0] + hangupButton.getMeasuredWidth(), location[1] + hangupButton.getMeasuredHeight());

        pickupButton.getLocationOnScreen(location);
        pickupBounds = new Rect(location[0], location[1],
                location[0] + pickupButton.getMeasuredWidth(), location[1] + pickupButton.getMeasuredHeight());
    }

    private void showCaller() {

        nameText.setText(user.getName());
        avatarView.setAvatar(user);

        String avatar = user.getAvatar();
        DisplayImageOptions displayOptions = ViewUtils.getFadeDisplayOptions();
        // Only an http or https avatar is loaded by ImageLoader; any other value is left to
        // AvatarView.setAvatar.
        if (URLUtil.isNetworkUrl(avatar)) {
            ImageLoader.getInstance().displayImage(avatar, avatarView, displayOptions);
        }
    }

    @Override
    public void finish() {
        // Both arguments are zero, so the screen closes with no transition animation.
        overridePendingTransition(0, 0);

        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
            ringtonePlayer.release();
            // Nulling the player makes the same cleanup in onDestroy skip it.
            ringtonePlayer = null;
        }
        vibrator.cancel();

        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen is used unless X_SCREEN_ON is true.
        isFullScreen = !getIntent().getBooleanExtra("X_SCREEN_ON", false);

        Window window = getWindow();
        // Wakes the screen, shows the call above the keyguard and keeps the display on while
        // ringing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        if (isFullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The player only gets its data source and looping here; it is prepared and started in
        // handleIntent when the ringer mode is normal.
        ringtonePlayer = new MediaPlayer();
        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);

        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ringtone);
        try {
            ringtonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ringtonePlayer.setLooping(true);
        } catch (IOException e) {
            Log.e("IncomingDirectCall", "Load ringtone err: " + e.getMessage());
        }

        if (isFullScreen) {
            setContentView(R.layout.incoming_direct_call_full);
            marginMedium = getResources().getDimensionPixelSize(R.dimen.activity_margin_medium);
        } else {
            setContentView(R.layout.incoming_direct_call_popup);
        }

        avatarView = (AvatarView) findViewById(R.id.avatar);
        nameText = (TextView) findViewById(R.id.name);
        hintText = (TextView) findViewById(R.id.hint);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        hangupButton = (ImageButton) findViewById(R.id.btn_hangup);
        pickupButton = (ImageButton) findViewById(R.id.btn_pickup);
        arrowLeft = (ImageView) findViewById(R.id.arrow_left);
        arrowRight = (ImageView) findViewById(R.id.arrow_right);

        // Registered before handleIntent, so a join broadcast is caught from the first intent on.
        IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_USER_JOIN_CALL");
        localBroadcastManager.registerReceiver(hangupReceiver, filter);

        handleIntent(getIntent());

        // This 30-second timeout is a separate method reference, not autoHangupTask, so later
        // intents do not cancel or restart it.
        avatarView.postDelayed(this::finish, 30000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(hangupReceiver);

        // Pairs with the registration in onResume.
        session.unregisterActivity(this);

        if (ringtonePlayer != null) {
            if (ringtonePlayer.isPlaying()) {
                ringtonePlayer.stop();
            }
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        vibrator.cancel();
    }

    /**
     * Called from the hang-up button and from the drag gesture once the button reaches the left
     * edge.
     */
    public void onHangUp(View view) {
        // Send analytics
        AnalyticsTracker.logButtonClick("Reject call", getPageName());

        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onPickUp forwards the extras of the latest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Forwards every extra of the current intent, including the call id and user, to
     * VideoCallActivity; SINGLE_TOP reuses an instance already on top of the stack.
     */
    public void onPickUp(View view) {
        if (callId > 0) {
            // Send analytics
            AnalyticsTracker.logButtonClick("Accept call", getPageName());

            Intent intent = new Intent(this, VideoCallActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            overridePendingTransition(0, 0);

            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers under callId, which is zero when no call id has arrived.
        session.registerActivity(this, Long.valueOf(callId));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The popup layout and a closing screen fall back to default touch handling.
        if (isFullScreen && !isFinishing()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = (int) event.getX();
                    int touchY = (int) event.getY();

                    if (hangupBounds == null) {
                        measureButtons();
                    }

                    if (hangupBounds.contains(lastTouchX, touchY)) {
                        draggedButton = hangupButton;
                        hintText.setText(R.string.hint_hang_up);
                        arrowLeft.setVisibility(View.VISIBLE);
                    } else if (pickupBounds.contains(lastTouchX, touchY)) {
                        draggedButton = pickupButton;
                        hintText.setText(R.string.hint_pick_up);
                        arrowRight.setVisibility(View.VISIBLE);
                    } else {
                        draggedButton = null;
                        // Returning false for an ACTION_DOWN outside both buttons declines the
                        // gesture, so its later events are not delivered here.
                        return false;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (draggedButton != null) {
                        int touchX = (int) event.getX();

                        // dx is positive when the finger moves left. For example, from x 500 to
                        // 470 gives dx 30: the hang-up right margin grows by 30, pushing it left,
                        // while the pick-up left margin shrinks by 30, pushing it back toward
                        // rest.
                        int dx = lastTouchX - touchX;

                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) draggedButton.getLayoutParams();
                        if (draggedButton == hangupButton) {
                            lp.rightMargin += dx;

                            // The margin never drops below its resting value, so a button cannot
                            // be dragged past its start. The edge check reads getLeft from the
                            // last layout pass, so the trigger lags by one move.
                            if (lp.rightMargin < hangupMarginRight) {
                                lp.rightMargin = hangupMarginRight;
                            } else if (hangupButton.getLeft() <= marginMedium) {
                                onHangUp(hangupButton);
                                // Returning false ends handling once the call is rejected.
                                return false;
                            }
                        } else {
                            lp.leftMargin -= dx;

                            // Moving right gives a negative dx and a larger left margin; the call
                            // is accepted once the right edge comes within marginMedium of the
                            // screen width.
                            if (lp.leftMargin < pickupMarginLeft) {
                                lp.leftMargin = pickupMarginLeft;
                            } else if (pickupButton.getRight() + marginMedium >= screenWidth) {
                                onPickUp(pickupButton);
                                return false;
                            }
                        }
                        draggedButton.requestLayout();

                        // Updated only after a layout change, so the next delta is measured from
                        // this event.
                        lastTouchX = (int) event.getX();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // On release or cancel the button snaps back to its resting margin, and the
                    // hint and arrows are cleared.
                    if (draggedButton != null) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) draggedButton.getLayoutParams();
                        hintText.setText(null);
                        arrowLeft.setVisibility(View.GONE);
                        arrowRight.setVisibility(View.GONE);

                        if (draggedButton == hangupButton) {
                            lp.rightMargin = hangupMarginRight;
                        } else {
                            lp.leftMargin = pickupMarginLeft;
                        }
                        draggedButton.requestLayout();

                        draggedButton = null;
                    }
                    break;
            }

            return true;
        }

        return super.onTouchEvent(event);
    }
}
