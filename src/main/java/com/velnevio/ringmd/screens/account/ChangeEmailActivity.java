/*
 * Lets a signed-in user replace their account email. onCreate shows the current address, wires the
 * submit button and the password field's eye icon, and registers for the signed-in broadcast. A
 * submit validates the email field, then the password field unless the user has no password. It
 * then shows a loading state and sends both values to UserRequests.updateEmail, whose callback
 * clears loading and reports the server's message or error. Tapping the password field's
 * right-hand icon swaps between masked and plain text, and the screen closes itself when the
 * signed-in broadcast arrives.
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
import android.widget.TextView;
import android.widget.Toast;

import app.api.RequestCallback;
import app.api.UserRequests;
import app.util.FormValidator;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class ChangeEmailActivity extends BaseActivity {

    /**
     * Icons for the password field's right-hand slot. togglePasswordVisibility tells the current
     * mode by comparing that slot to showPasswordIcon by reference, so these exact instances must
     * be the ones set on the field.
     */
    private Drawable showPasswordIcon;
    private Drawable hidePasswordIcon;
    private EditText emailInput;
    private EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_email_activity);
        setTitle(R.string.change_email);
        setHomeEnabled(true);

        showPasswordIcon = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_pwd_show);
        hidePasswordIcon = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_pwd_hide);

        TextView currentEmailText = (TextView) findViewById(R.id.current_email);
        emailInput = (EditText) findViewById(R.id.email_input);
        passwordInput = (EditText) findViewById(R.id.password_input);
        Button changeBtn = (Button) findViewById(R.id.change_pwd_btn);
        changeBtn.setOnClickListener(changeClickListener);

        currentEmailText.setText(user.getEmail());
        // Users without a password have nothing to confirm, so the field is removed from the
        // layout and gets no touch listener. The submit handler checks the same flag, skips that
        // field's validation and sends a null password.
        if (user.isNoPassword()) {
            passwordInput.setVisibility(View.GONE);
        } else {
            // The field starts masked with the hide icon, which togglePasswordVisibility reads as
            // the masked state.
            passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, hidePasswordIcon, null);
            passwordInput.setOnTouchListener(passwordTouchListener);
        }

        IntentFilter signedInFilter = new IntentFilter("com.velnevio.ringmd.ACTION_SIGNED_IN");
        // Registered here and unregistered in onDestroy; the two calls must stay paired on the
        // same receiver instance.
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
            boolean validEmail = FormValidator.validateEmail(emailInput, true, true);
            if (!validEmail) return;

            boolean validPwd = user.isNoPassword() || FormValidator.validatePassword(passwordInput, true, true);
            if (!validPwd) return;

            ViewUtils.hideKeyboard(emailInput, ChangeEmailActivity.this);
            showLoading();

            // Both email and password are trimmed before sending, so surrounding spaces never
            // reach the request.
            final String email = emailInput.getText().toString().trim();
            String password = user.isNoPassword() ? null :
                    passwordInput.getText().toString().trim();

            UserRequests.updateEmail(email, password, new RequestCallback<String>() {
                @Override
                public void onSuccess(String message, boolean isRequestFinish) {
                    // The request may finish after the screen has begun closing; returning early
                    // avoids touching its dialog and loading state.
                    if (isFinishing()) return;
                    hideLoading();
                    // On success the server's message is shown in a dialog and the screen stays
                    // open rather than finishing.
                    showErrorDialog(null, message, true);
                }

                @Override
                public void onFailure(String error) {
                    if (isFinishing()) return;
                    hideLoading();
                    Toast.makeText(ChangeEmailActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Flips masking based on which icon is shown. The show icon means the text is visible now, so
     * the field is masked and the hide icon put back; any other icon, including the initial hide
     * icon, unmasks the text and shows the show icon.
     */
    private void togglePasswordVisibility(EditText input) {
        if (input.getCompoundDrawables()[2] == showPasswordIcon) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setCompoundDrawablesWithIntrinsicBounds(null, null, hidePasswordIcon, null);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            input.setCompoundDrawablesWithIntrinsicBounds(null, null, showPasswordIcon, null);
        }
    }

    private final View.OnTouchListener passwordTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Password toggle
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release counts as a tap on the icon when its raw x lies within the icon width
                // plus drawable padding of the field's right edge. With right 1000, icon width 48
                // and padding 16 the threshold is 936, so a release at 950 toggles and consumes
                // the event, while one at 900 falls through to normal editing.
                if (event.getRawX() >= (passwordInput.getRight() - passwordInput.getCompoundDrawables()[2].getBounds().width() - ((EditText) v).getCompoundDrawablePadding())) {
                    togglePasswordVisibility(passwordInput);
                    return true;
                }
            }
            return false;
        }
    };
}
