/*
 * Lets a user choose a new password, sends it with the reset token from the launching intent, and
 * returns the account and password to the caller. Both password fields share one text watcher, so
 * the reset button turns on only while both fields have text. A tap on the reset button checks the
 * input, then starts the request. The request's callback either sets the result and closes the
 * screen, or shows the error. An eye icon at the right edge of each field switches it between
 * hidden and visible text, and a signed-in local broadcast closes the screen.
 */
package com.velnevio.ringmd.screens.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.api.RequestCallback;
import app.api.UserRequests;
import app.util.FormValidator;
import app.util.ResourceHelper;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class ResetPasswordActivity extends BaseActivity {
    private EditText passwordInput;
    private EditText confirmInput;
    private Button resetButton;
    private String resetToken;
    private Drawable showPasswordDrawable;
    private Drawable hidePasswordDrawable;

    /**
     * On success the password is read again from the field rather than copied when the request
     * started, and it is sent back with the account string the server returned. The isFinishing
     * checks stop a late response from touching a screen that is already closing.
     */
    private final RequestCallback<String> resetCallback = new RequestCallback<String>() {
        @Override
        public void onSuccess(String s, boolean isRequestFinish) {
            if (!isFinishing()) {
                String password = passwordInput.getText().toString();
                Intent data = new Intent();
                data.putExtra("X_ACCOUNT", s);
                data.putExtra("X_PASSWORD", password);
                setResult(RESULT_OK, data);
                finish();
            }
        }

        @Override
        public void onFailure(String error) {
            if (!isFinishing()) {
                // On success the loading view is not hidden, because the screen finishes; only
                // this failure path has to hide it.
                hideLoading();
                showErrorDialog(null, error, false);
            }
        }
    };

    /**
     * Shared by both fields, so an edit in either one re-checks the button state.
     */
    private final TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateResetButton();
        }
    };

    /**
     * Closes this screen when a sign-in is broadcast, since a reset is no longer needed then.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private final View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each field must pass FormValidator first; the checks run in order and stop at the
            // first field that fails.
            if (!FormValidator.validatePassword(passwordInput, false, true)
                    || !FormValidator.validatePassword(confirmInput, false, true)) {
                return;
            }

            String password = passwordInput.getText().toString();
            String confirmPassword = confirmInput.getText().toString();

            // The two entries must match exactly, case included; for example "Secret1" and
            // "secret1" show the mismatch toast and send no request.
            if (!password.equals(confirmPassword)) {
                Toast.makeText(ResetPasswordActivity.this, R.string.error_pwd_not_match,
                        Toast.LENGTH_LONG).show();
                return;
            }

            showLoading();
            // resetToken comes from the launching intent and is null if that extra was absent.
            UserRequests.resetPassword(password, resetToken, resetCallback);
        }
    };

    /**
     * Enables the button only when both fields are non-empty; for example "abc" with an empty
     * confirm field leaves it disabled and gray.
     */
    private void updateResetButton() {
        String password = passwordInput.getText().toString();
        String confirm = confirmInput.getText().toString();

        boolean isEnabled = !TextUtils.isEmpty(password) && !TextUtils.isEmpty(confirm);
        setResetEnabled(isEnabled);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.reset_password_activity);

        // Set the title for the activity
        setTitle(R.string.reset_pwd_title);

        // Set up the action bar
        setHomeEnabled(true);

        // Load the drawable
        showPasswordDrawable = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_pwd_show);
        hidePasswordDrawable = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_pwd_hide);

        // Find the views
        passwordInput = (EditText) findViewById(R.id.password_input);
        confirmInput = (EditText) findViewById(R.id.confirm_input);
        resetButton = (Button) findViewById(R.id.reset_btn);

        // Set the onClickListener to the views
        resetButton.setOnClickListener(resetClickListener);
        passwordInput.addTextChangedListener(passwordWatcher);
        // Starts on the hide icon, which togglePasswordVisibility reads as the masked state.
        passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, hidePasswordDrawable, null);
        passwordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only a finger lift counts, and only inside the rightmost strip as wide as
                    // the end drawable plus its padding; for example right 1000, icon 48, padding
                    // 8 gives x >= 944. Index 2 is the end drawable set just above, so it is not
                    // null here.
                    if (event.getRawX() >= passwordInput.getRight() - passwordInput.getCompoundDrawables()[2].getBounds().width() - ((EditText) v).getCompoundDrawablePadding()) {
                        togglePasswordVisibility(passwordInput);
                        // Returning true consumes the tap, so the field itself does not also
                        // handle it.
                        return true;
                    }
                }

                // Any other touch is left to the field's normal handling, such as placing the
                // cursor.
                return false;
            }
        });

        confirmInput.addTextChangedListener(passwordWatcher);
        confirmInput.setCompoundDrawablesWithIntrinsicBounds(null, null, hidePasswordDrawable, null);
        confirmInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= confirmInput.getRight() - confirmInput.getCompoundDrawables()[2].getBounds().width() - ((EditText) v).getCompoundDrawablePadding()) {
                        togglePasswordVisibility(confirmInput);
                        return true;
                    }
                }

                return false;
            }
        });

        // Get the reset token
        Intent intent = getIntent();
        resetToken = intent.getStringExtra("X_RESET_TOKEN");

        // Register the login receiver
        IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_SIGNED_IN");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        localBroadcastManager.registerReceiver(finishReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        localBroadcastManager.unregisterReceiver(finishReceiver);
    }

    /**
     * The background color shows the state as well as the enabled flag: the reset color when on,
     * gray when off.
     */
    private void setResetEnabled(boolean enabled) {
        resetButton.setEnabled(enabled);
        if (enabled) {
            resetButton.setBackgroundColor(ResourceHelper.getColorCompat(getResources(), R.color.reset_pw_btn));
        } else {
            resetButton.setBackgroundColor(ResourceHelper.getColorCompat(getResources(), R.color.gray));
        }
    }

    /**
     * Toggles whether the password in the EditText is shown or hidden
     */
    protected void togglePasswordVisibility(EditText editText) {
        // Compares the drawable by identity with the cached instance, so the icon itself is the
        // visibility state; this works because only these two instances are ever set on the
        // fields.
        if (editText.getCompoundDrawables()[2] == showPasswordDrawable) {//is showing password
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);//hide
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, hidePasswordDrawable, null);
        } else {//is hiding password
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);//show
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, showPasswordDrawable, null);
        }
    }
}
