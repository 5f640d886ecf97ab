/*
 * Drives a two-mode form: login with email and password, and a forgot-password mode showing only
 * the email field plus a resend-confirmation link. onCreateView wires the views and fills the
 * email from the launching intent, then from saved state, then from the cached email if still
 * empty. Every text edit re-runs updateButtonState, which validates the inputs and recolours and
 * relabels the submit button for the current mode. Login is handed to the host SignUpInActivity;
 * reset and resend requests go through UserRequests, and their callbacks open
 * SendAccountLinkActivity or show an error.
 */
package com.velnevio.ringmd.screens.account;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.api.RequestCallback;
import app.api.UserRequests;
import app.cache.AppCache;
import app.util.FormValidator;
import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.RingButton;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;

/**
 * Handles account sign in and password reset.
 */
public class SignInFragment extends BaseFragment implements
        View.OnClickListener, TextWatcher {

    private static final int MODE_LOGIN = 0;
    private static final int MODE_FORGOT = 1;

    /**
     * Changed only through setMode; updateButtonState, setSubmitEnabled, onClick and handleBack
     * all branch on it.
     */
    private int mode = MODE_LOGIN;

    private EditText emailInput;
    private EditText passwordInput;
    private TextView descriptionText;
    private TextView resendConfirmationTitle;
    private TextView resendConfirmationText;
    private TextView resetPasswordText;
    private TextView resetPasswordDescription;
    private RingButton startButton;
    /**
     * Read from AppCache in onCreate, before any view exists; used only as the last fallback for
     * the email field.
     */
    private String savedEmail;

    private Drawable showPasswordIcon;
    private Drawable hidePasswordIcon;

    /**
     * Passed to requestPasswordReset in forgot mode, so success leads to SendAccountLinkActivity
     * with the trimmed email and no confirm flag.
     */
    private final RequestCallback<String> signInCallback = new RequestCallback<String>() {
        @Override
        public void onSuccess(String result, boolean isRequestFinish) {
            // When stillShowing() is false the result is dropped and the loading indicator is left
            // as is.
            if (stillShowing()) {
                hideLoading();
                Intent intent = new Intent(getActivity(), SendAccountLinkActivity.class);
                intent.putExtra("extras_account", emailInput.getText().toString().trim());
                startActivity(intent);
            }
        }

        @Override
        public void onFailure(String result) {
            if (stillShowing()) {
                hideLoading();
                // The error dialog is shown only when the host is a BaseActivity; otherwise the
                // failure is silent apart from hiding the loader.
                if (getActivity() instanceof BaseActivity)
                    ((BaseActivity) getActivity()).showErrorDialog(null, result, false);
            }
        }
    };

    private final RequestCallback<String> resendCallback = new RequestCallback<String>() {
        @Override
        public void onSuccess(String result, boolean isRequestFinish) {
            if (stillShowing()) {
                hideLoading();
                Intent intent = new Intent(getActivity(), SendAccountLinkActivity.class);
                intent.putExtra("extras_account", emailInput.getText().toString().trim());
                // This extra sets the resend result apart from the password-reset result, which
                // opens the same activity without it.
                intent.putExtra("extras_is_confirm_email", true);
                startActivity(intent);
            }
        }

        @Override
        public void onFailure(String result) {
            if (stillShowing()) {
                hideLoading();
                showErrorDialog(null, result, false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the saved email is read here; the text field does not exist until onCreateView.
        AppCache mAppCache = AppCache.getInstance(getActivity());
        savedEmail = mAppCache.getSavedEmail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sign_in_fragment, container, false);
        resendConfirmationTitle = (TextView) view.findViewById(R.id.resend_confirmation_title);
        resendConfirmationText = (TextView) view.findViewById(R.id.resend_confirmation);
        resendConfirmationText.setOnClickListener(this);
        resetPasswordText = (TextView) view.findViewById(R.id.reset_pw);
        resetPasswordText.setOnClickListener(this);
        resetPasswordDescription = (TextView) view.findViewById(R.id.reset_pwd_description);
        showPasswordIcon = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_pwd_show);
        hidePasswordIcon = ResourceHelper.getDrawableCompat(getResources(), R.drawable.ic_pwd_hide);
        emailInput = (EditText) view.findViewById(R.id.account_input);
        passwordInput = (EditText) view.findViewById(R.id.password_input);
        descriptionText = (TextView) view.findViewById(R.id.description_txt);
        startButton = (RingButton) view.findViewById(R.id.start_btn);
        // This runs before the text watchers are attached, so filling the email from the intent
        // does not trigger updateButtonState.
        loadEmailFromIntent();


        emailInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);

            // Tapping the right-hand drawable toggles password visibility
            passwordInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Index 2 of getCompoundDrawables() is the right drawable. A tap counts
                        // when its raw X reaches the right edge minus drawable width, drawable
                        // padding and right padding; with right 1000, width 48, drawable padding 8
                        // and padding 16 the threshold is 928.
                        if (passwordInput != null && passwordInput.getCompoundDrawables()[2] != null
                                && (event.getRawX() >= (passwordInput.getRight()
                                - passwordInput.getCompoundDrawables()[2].getBounds().width()
                                - ((EditText) v).getCompoundDrawablePadding()
                                - (v.getPaddingRight())))) {
                            togglePasswordVisibility();
                            // Returning true consumes the lift so the tap does not also go to the
                            // field; other taps return false and behave normally.
                            return true;
                        }
                    }
                    return false;
                }
            });

        startButton.setOnClickListener(this);
        // Sets the initial button colour and label before any edit; restoreState below then
        // re-runs it through the watchers.
        updateButtonState();
        restoreState(savedInstanceState);

        // Order of precedence: restored state overrides the intent email, and the cached email is
        // used only when both left the field empty.
        if (emailInput.getText().length() == 0) {
            emailInput.setText(savedEmail);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones restoreState reads back.
        outState.putString("account", emailInput.getText().toString());
        outState.putString("password", passwordInput.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when the back press was consumed by leaving forgot mode, so the caller should
     * not act on it further.
     */
    public boolean handleBack() {
        if (mode == MODE_FORGOT) {
            setMode(MODE_LOGIN);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_btn:
                // No check is made here; in forgot mode the button is enabled only when
                // updateButtonState found the email valid.
                if (mode == MODE_FORGOT) {
                    showNonCancelableLoading();
                    UserRequests.requestPasswordReset(emailInput.getText().toString().trim(), signInCallback);
                } else {
                    if (!FormValidator.validateEmail(emailInput, false, false)) {
                        // These messages stay until the next edit, because updateButtonState
                        // clears descriptionText in login mode.
                        descriptionText.setText(R.string.email_invalid_warning);
                        return;
                    }
                    if (!FormValidator.validatePassword(passwordInput, false, false)) {
                        descriptionText.setText(getString(R.string.error_too_short_password));
                        return;
                    }

                    // The cast throws ClassCastException if the fragment is hosted by any other
                    // activity; setMode relies on the same host.
                    SignUpInActivity signUpInActivity = (SignUpInActivity) getActivity();
                    signUpInActivity.logIn(emailInput.getText().toString().trim(), passwordInput.getText().toString());
                }
                break;
            case R.id.reset_pw:
                setMode(MODE_FORGOT);
                break;
            case R.id.resend_confirmation:
                // Unlike the other checks this passes true as the third argument; no request is
                // sent when validation fails.
                if (FormValidator.validateEmail(emailInput, false, true)) {
                    showNonCancelableLoading();
                    UserRequests.resendConfirmation(emailInput.getText().toString().trim(), resendCallback);
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change to either field, so button state always reflects the current
        // text.
        updateButtonState();
    }

    public void loadEmailFromIntent() {
        if (emailInput != null) {
            if (getActivity() != null) {
                // A missing extra yields null, which is set as-is; onCreateView later fills the
                // cached email if the field ends up empty.
                String account = getActivity().getIntent().getStringExtra("X_EMAIL");
                emailInput.setText(account);
            }
        }
    }

    protected void togglePasswordVisibility() {
        // Compares by identity with the cached instance: the show icon marks visible text, so this
        // branch masks the password. Any other drawable, including one not set by this method,
        // takes the else branch and reveals it.
        if (passwordInput.getCompoundDrawables()[2] == showPasswordIcon) {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, hidePasswordIcon, null);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordInput.setCompoundDrawablesWithIntrinsicBounds(null, null, showPasswordIcon, null);
        }
    }

    /**
     * Make input data validation for enabling/disabling of submit button.
     */
    void updateButtonState() {

        // In forgot mode only the email is checked, because the password field is hidden; the
        // description is not cleared here.
        if (mode == MODE_FORGOT) {
            resendConfirmationTitle.setVisibility(View.VISIBLE);
            resendConfirmationText.setVisibility(View.VISIBLE);
            if (FormValidator.validateEmail(emailInput, false, false)) {
                setSubmitEnabled(true);
            } else {
                setSubmitEnabled(false);
            }
        } else {
            // Clearing here wipes any login validation message as soon as the user edits either
            // field.
            descriptionText.setText(null);
            if (FormValidator.validateEmail(emailInput, false, false)
                    && FormValidator.validatePassword(passwordInput, false, false)) {
                setSubmitEnabled(true);
            } else {
                setSubmitEnabled(false);
            }
        }
    }

    private void setMode(int mode) {
        SignUpInActivity signUpInActivity = (SignUpInActivity) getActivity();
        // The field is updated before the views so that the updateButtonState call at the end
        // picks the new mode's rules and button label.
        this.mode = mode;
        if (mode == MODE_LOGIN) {
            emailInput.setGravity(Gravity.START);

            passwordInput.setVisibility(View.VISIBLE);
            descriptionText.setText(null);
            resendConfirmationTitle.setVisibility(View.GONE);
            resendConfirmationText.setVisibility(View.GONE);
            resetPasswordText.setVisibility(View.VISIBLE);
            resetPasswordDescription.setVisibility(View.GONE);
            // Tabs are hidden in forgot mode and restored on return, so the user leaves this mode
            // through back or handleBack rather than by switching tabs.
            signUpInActivity.hideTabs(false);
            signUpInActivity.setTitle(R.string.sign_up_in_title);
        } else {
            emailInput.setGravity(Gravity.CENTER);
            passwordInput.setVisibility(View.GONE);
            descriptionText.setText(null);
            resendConfirmationTitle.setVisibility(View.VISIBLE);
            resendConfirmationText.setVisibility(View.VISIBLE);
            resetPasswordText.setVisibility(View.GONE);
            resetPasswordDescription.setVisibility(View.VISIBLE);
            signUpInActivity.hideTabs(true);
            signUpInActivity.setTitle(R.string.forgot_password);
        }
        updateButtonState();
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Missing keys fall back to empty strings; the setText calls fire the watchers and
            // revalidate the form.
            String account = savedInstanceState.getString("account", "");
            String password = savedInstanceState.getString("password", "");

            emailInput.setText(account);
            passwordInput.setText(password);
        }
    }

    /**
     * Allows to set informational text to the user.
     */
    public void setDescription(String message) {
        // Public entry for the host to show messages; the text is cleared on the next edit while
        // in login mode.
        descriptionText.setText(message);
    }

    /**
     * Enables or disables a submit button on the form.
     *
     * @param enabled if true button will be enabled.
     */
    void setSubmitEnabled(boolean enabled) {
        startButton.setEnabled(enabled);
        if (enabled) {
            // Colour is set explicitly as well as the enabled flag, so both together show the
            // state.
            startButton.setBackgroundColor(ResourceHelper.getColorCompat(getResources(), R.color.blue));
        } else {
            startButton.setBackgroundColor(ResourceHelper.getColorCompat(getResources(), R.color.gray));
        }
        // The label follows the mode on every call, which is how setMode's final updateButtonState
        // relabels the button.
        if (mode == MODE_FORGOT) {
            startButton.setText(getString(R.string.send_reset_pwd));
        } else {
            startButton.setText(getString(R.string.log_in));
        }
    }
}
