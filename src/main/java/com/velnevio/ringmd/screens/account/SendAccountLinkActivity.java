/*
 * Tells the user where an account link was sent and lets them resend it, with wording chosen by
 * mode and by the form of the account. In confirm-email mode only an email address is accepted; in
 * reset mode an email address or a global phone number is. A tappable span in the second line
 * opens the email app or the messaging app to match. The resend link calls the confirmation or the
 * login-reminder request depending on the mode, and both outcomes are shown in the same dialog.
 */
package com.velnevio.ringmd.screens.account;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import app.api.RequestCallback;
import app.api.UserRequests;
import app.util.IntentUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class SendAccountLinkActivity extends BaseActivity {
    /**
     * Chooses both the on-screen texts and which request the resend link makes.
     */
    private boolean isConfirmEmail;
    private String account;

    private void openEmailApp() {
        // ACTION_MAIN with the email category opens an email app's main screen, not a compose
        // screen.
        Intent email = new Intent(Intent.ACTION_MAIN);
        email.addCategory(Intent.CATEGORY_APP_EMAIL);

        IntentUtils.startActivitySafely(this, email);
    }

    private void openMessagingApp() {
        Intent messageIntent = new Intent(Intent.ACTION_MAIN);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The MMS/SMS directory type is what selects the messaging app here.
        messageIntent.setType("vnd.android-dir/mms-sms");
        IntentUtils.startActivitySafely(this, messageIntent);
    }

    @Override
    protected void reloadUser() {
        finish();
    }

    private final RequestCallback<String> resendCallback = new RequestCallback<String>() {
        @Override
        public void onSuccess(String s, boolean isRequestFinish) {
            // The server's success message goes through the same dialog that is used for errors.
            hideLoading();
            showErrorDialog(null, s, false);
        }

        @Override
        public void onFailure(String error) {
            hideLoading();
            showErrorDialog(null, error, false);
        }
    };

    private final ClickableSpan emailSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            openEmailApp();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The base state is applied first, then underline and a fixed link color replace its
            // styling.
            super.updateDrawState(ds);

            // Set the color
            ds.setUnderlineText(true);
            ds.setColor(ResourceHelper.getColorCompat(getResources(), R.color.text_span_clickable));
        }
    };

    private final ClickableSpan smsSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            openMessagingApp();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);

            // Set the color
            ds.setUnderlineText(true);
            ds.setColor(ResourceHelper.getColorCompat(getResources(), R.color.text_span_clickable));
        }
    };

    private final View.OnClickListener resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Loading is shown before the request, and both callback paths hide it.
            showLoading();

            if (isConfirmEmail) {
                UserRequests.resendConfirmation(account, resendCallback);
            } else {
                UserRequests.requestLoginReminder(account, resendCallback);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.send_account_link_activity);

        // Set up the action bar
        setHomeEnabled(true);

        Intent intent = getIntent();
        account = intent.getStringExtra("extras_account");

        // A missing extra is null and so counts as empty here; the screen shows a toast and closes
        // before any view is filled.
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        isConfirmEmail = intent.getBooleanExtra("extras_is_confirm_email", false);
        TextView topTxt1 = (TextView) findViewById(R.id.top_txt1);
        TextView accountTxt = (TextView) findViewById(R.id.account_txt);
        TextView topTxt2 = (TextView) findViewById(R.id.top_txt2);
        TextView bottomTxt = (TextView) findViewById(R.id.bottom_txt);
        TextView resendTxt = (TextView) findViewById(R.id.resend_txt);

        resendTxt.setOnClickListener(resendClickListener);
        accountTxt.setText(account);

        // Confirm mode checks only the email pattern, so a phone number reaches the
        // invalid-account dialog.
        if (isConfirmEmail) {
            Pattern emailAddressPattern = Patterns.EMAIL_ADDRESS;

            if (emailAddressPattern.matcher(account).matches()) {
                topTxt1.setText(getString(R.string.confirm_mail_top_text1));
                bottomTxt.setText(getString(R.string.confirm_mail_bottom_text));
                resendTxt.setText(getString(R.string.resend_mail));

                String topTxt2Str = getString(R.string.confirm_mail_top_text2);
                SpannableString topTxt2Span = new SpannableString(topTxt2Str);
                // The span covers the whole string, so a tap anywhere on the text opens the app.
                topTxt2Span.setSpan(emailSpan, 0, topTxt2Str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                topTxt2.setText(topTxt2Span);
                // Without LinkMovementMethod the span is drawn but taps on it do nothing.
                topTxt2.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                // The account text is already set above, but the other texts are left unchanged
                // when the account is rejected.
                showErrorDialog(null, getString(R.string.account_invalid), true);
            }
        } else {
            Pattern emailAddressPattern = Patterns.EMAIL_ADDRESS;

            // Email is tried first; "+15551234567" fails the email pattern and then passes
            // isGlobalPhoneNumber, which takes the SMS branch.
            if (emailAddressPattern.matcher(account).matches()) {
                topTxt1.setText(getString(R.string.reset_mail_top_text1));
                bottomTxt.setText(getString(R.string.check_email_received_title));
                resendTxt.setText(getString(R.string.resend_mail));

                String topTxt2Str = getString(R.string.reset_mail_top_text2);
                SpannableString topTxt2Span = new SpannableString(topTxt2Str);
                topTxt2Span.setSpan(emailSpan, 0, topTxt2Str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                topTxt2.setText(topTxt2Span);
                topTxt2.setMovementMethod(LinkMovementMethod.getInstance());
            } else if (PhoneNumberUtils.isGlobalPhoneNumber(account)) {
                topTxt1.setText(getString(R.string.reset_sms_top_text1));
                bottomTxt.setText(getString(R.string.reset_sms_bottom_text));
                resendTxt.setText(getString(R.string.resend_sms));

                String topTxt2Str = getString(R.string.reset_sms_top_text2);
                SpannableString topTxt2Span = new SpannableString(topTxt2Str);
                topTxt2Span.setSpan(smsSpan, 0, topTxt2Str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                topTxt2.setText(topTxt2Span);
                topTxt2.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                showErrorDialog(null, getString(R.string.account_invalid), true);
            }
        }
    }
}
