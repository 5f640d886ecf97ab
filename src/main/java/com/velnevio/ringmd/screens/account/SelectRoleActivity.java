/*
 * Entry screen with sign-up and log-in buttons, both of which open SignUpInActivity with a copy of
 * this screen's launch intent and a logging-in flag. If launched with a user id, email and token,
 * it forwards straight into log-in mode and closes. A provider whose data needs updating is sent
 * to sign-up mode while this screen stays behind it. An intro video plays when the site settings
 * allow it, pausing and resuming with the activity along with the session registration.
 */
package com.velnevio.ringmd.screens.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.customview.RingVideoView;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class SelectRoleActivity extends BaseActivity implements View.OnClickListener {
    private RingVideoView videoView;

    @Override
    protected void reloadUser() {
        // Closes this screen rather than reloading, whenever the base activity asks for a user
        // reload.
        finish();
    }

    @Override
    protected boolean shouldResumeCall() {
        return false;
    }

    @Override
    protected boolean isSessionCheckEnabled() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_up_btn:
                openSignUp();
                break;
            case R.id.log_in_btn:
                openLogIn();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.select_role_activity);

        Intent intent = getIntent();
        // All three extras must be present; with any one missing the normal screen is built
        // instead.
        if (intent.hasExtra("X_USER_ID") && intent.hasExtra("X_EMAIL")
                && intent.hasExtra("X_TOKEN")) {
            launchSignUpIn(true);
            // finish and return skip the rest of setup, so the buttons and video are never created
            // in this case.
            finish();
            return;
        }
        user = session.getUser();
        if (Provider.isProvider(user) && user.isNeedToUpdate()) {
            // No finish here, so this screen stays on the back stack below the sign-up screen.
            launchSignUpIn(false);
        }

        // Find the views and register the listeners
        final Button signUpButton = (Button) findViewById(R.id.sign_up_btn);
        final Button loginButton = (Button) findViewById(R.id.log_in_btn);

        signUpButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        videoView = (RingVideoView) findViewById(R.id.video_view);
        if (RingApplication.getApiInformation().site.is_show_intro_video()) {
            int videoIntro = R.raw.video_intro;
            // Builds an android.resource URI from the package name and the raw resource id so the
            // bundled video can be played.
            String path = "android.resource://" + getPackageName() + "/" + videoIntro;

            videoView.playVideo(Uri.parse(path).toString());
        } else {
            videoView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSignedOut() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onResume, so the session only tracks this screen and the video only plays
        // while it is in the foreground.
        session.unregisterActivity(this);
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        session.registerActivity(this, null);
        videoView.resume();
    }

    private void launchSignUpIn(boolean isFromLogin) {
        // Copying the launch intent carries over all its extras, including the user id, email and
        // token in the direct-forward case.
        Intent intent = new Intent(getIntent());
        intent.setClass(this, SignUpInActivity.class);
        intent.putExtra("X_IS_LOGGING_IN", isFromLogin);
        startActivity(intent);
    }

    private void openLogIn() {
        launchSignUpIn(true);
    }

    private void openSignUp() {
        launchSignUpIn(false);
    }
}
