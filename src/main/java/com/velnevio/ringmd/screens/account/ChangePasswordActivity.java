/*
 * Lets a user set a new password, confirming the current one unless the account has no password.
 * onCreate wires three password fields, each with a right-hand eye icon that toggles masking
 * through togglePasswordVisibility. It also registers a receiver that closes the screen on the
 * signed-in broadcast, and onDestroy unregisters it. Submitting validates the fields in order and
 * checks that the new and confirmed passwords match, then shows loading and calls
 * UserRequests.changePassword with changeCallback. That callback toasts and closes the screen on
 * success, or shows an error dialog on failure.
 */
package com.velnevio.ringmd.screens.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.api.RequestCallback;
import app.api.UserRequests;
import app.util.FormValidator;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class ChangePasswordActivity extends BaseActivity {

    private Drawable showPasswordIcon;
    private Drawable hidePasswordIcon;
    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_password_activity);
        setTitle(R.string.change_password);
        setHomeEnabled(true);

        showPasswordIcon = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_pwd_show);
        hidePasswordIcon = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_pwd_hide);

        currentPasswordInput = (EditText) findViewById(R.id.current_pwd_input);
        newPasswordInput = (EditText) findViewById(R.id.new_pwd_input);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_pwd_input);
        Button changeBtn = (Button) findViewById(R.id.change_pwd_btn);
        changeBtn.setOnClickListener(changeClickListener);

        // INVISIBLE, unlike GONE, keeps the field's space in the layout. The hidden field gets no
        // icon or touch listener, and the submit path skips its validation.
        if (user.isNoPassword()) {
            currentPasswordInput.setVisibility(View.INVISIBLE);
        } else {
            currentPasswordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, hidePasswordIcon, null);
            currentPasswordInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Password toggle
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // A release within the icon width plus drawable padding of the right edge
                        // counts as a tap on the icon. Right 1000, width 48 and padding 16 give
                        // 936, so a release at raw x 950 toggles and consumes the event.
                        if (event.getRawX() >= (currentPasswordInput.getRight() - currentPasswordInput.getCompoundDrawables()[2].getBounds().width() - ((EditText) v).getCompoundDrawablePadding())) {
                            togglePasswordVisibility(currentPasswordInput);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // The new and confirm fields are not hidden here, so they get the icon and listener
        // unconditionally; each listener toggles only its own field.
        newPasswordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, hidePasswordIcon, null);
        newPasswordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Password toggle
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (newPasswordInput.getRight() - newPasswordInput.getCompoundDrawables()[2].getBounds().width() - ((EditText) v).getCompoundDrawablePadding())) {
                        togglePasswordVisibility(newPasswordInput);
                        return true;
                    }
                }
                return false;
            }
        });

        confirmPasswordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, hidePasswordIcon, null);
        confirmPasswordInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Password toggle
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getRawX() >= (confirmPasswordInput.getRight() - confirmPasswordInput.getCompoundDrawables()[2].getBounds().width() - ((EditText) v).getCompoundDrawablePadding())) {
                        togglePasswordVisibility(confirmPasswordInput);
                        return true;
                    }
                }
                return false;
            }
        });

        IntentFilter signedInFilter = new IntentFilter("com.velnevio.ringmd.ACTION_SIGNED_IN");
        localBroadcastManager.registerReceiver(signedInReceiver, signedInFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(signedInReceiver);
    }

    private final BroadcastReceiver signedInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private final View.OnClickListener changeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run current, new, then confirm, and each failure stops the submit, so only
            // the first bad field is flagged.
            boolean validPwd = user.isNoPassword() || FormValidator.validatePassword(currentPasswordInput, true, true);
            if (!validPwd) return;

            validPwd = FormValidator.validatePassword(newPasswordInput, true, true);
            if (!validPwd) return;

            validPwd = FormValidator.validatePassword(confirmPasswordInput, true, true);
            if (!validPwd) return;

            // The new and confirmed passwords are compared and sent untrimmed, while the current
            // password below is trimmed.
            final String newPwd = newPasswordInput.getText().toString();
            final String enteredPwd = confirmPasswordInput.getText().toString();

            // A mismatch toasts and returns before the loading state starts, so there is nothing
            // to undo.
            if (!newPwd.equals(enteredPwd)) {
                Toast.makeText(ChangePasswordActivity.this, R.string.error_pwd_not_match, Toast.LENGTH_LONG).show();
                return;
            }

            ViewUtils.hideKeyboard(newPasswordInput, ChangePasswordActivity.this);
            showLoading();

            // Users without a password send null as the old password.
            String oldPwd = user.isNoPassword() ? null : currentPasswordInput.getText().toString().trim();

            UserRequests.changePassword(oldPwd, newPwd, changeCallback);
        }
    };

    private void togglePasswordVisibility(EditText input) {
        // The show icon marks visible text, so finding it means masking again and restoring the
        // hide icon. Any other icon, including the initial hide icon, unmasks the text.
        if (input.getCompoundDrawables()[2] == showPasswordIcon) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setCompoundDrawablesWithIntrinsicBounds(null, null, hidePasswordIcon, null);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            input.setCompoundDrawablesWithIntrinsicBounds(null, null, showPasswordIcon, null);
        }
    }

    /**
     * One instance serves every submit. Both branches return early if the activity is finishing,
     * so a late response never touches a closing screen.
     */
    private final RequestCallback<Boolean> changeCallback = new RequestCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean result, boolean isRequestFinish) {
            if (isFinishing()) return;

            hideLoading();

            Toast.makeText(ChangePasswordActivity.this, R.string.change_pass_success, Toast.LENGTH_SHORT).show();
            // Success closes the screen after the toast; failure keeps it open with the entered
            // values for another try.
            finish();
        }

        @Override
        public void onFailure(String error) {
            if (isFinishing()) return;

            hideLoading();
            showErrorDialog(null, error, false);
        }
    };
}
