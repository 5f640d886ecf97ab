/*
 * Robolectric tests that drive the account screens as a user would: sign-up and its field checks,
 * resending the confirmation mail, the password reset by mailed link, two-factor codes, changing
 * email or password, and signing out. Each test first seeds accounts on the backend through
 * signUp. It then walks the screens with launch, next and follow, typing into EditTexts and
 * clicking views by id. Outcomes are read from toasts, from the message of the latest
 * BaseRingDialog, from started intents, or from the mails and tokens the backend recorded. Private
 * helpers share the navigation steps, and dialog is package-visible so other tests read dialogs
 * the same way.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.cache.AppCache;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.SettingsActivity;
import com.velnevio.ringmd.screens.MainActivity;
import com.velnevio.ringmd.screens.account.BasicInformationActivity;
import com.velnevio.ringmd.screens.account.ProfileActivity;
import com.velnevio.ringmd.screens.account.ResetPasswordActivity;
import com.velnevio.ringmd.screens.account.SelectRoleActivity;
import com.velnevio.ringmd.screens.account.SendAccountLinkActivity;
import com.velnevio.ringmd.screens.account.TwoFaActivity;
import com.velnevio.ringmd.screens.account.SignUpInActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Inherits the backend, the reset before each test, the logout after each test, and the launch,
 * next, follow and waitUntil helpers.
 */
public class AccountTest extends AppTestSupport {

    @Test
    public void patientSignsUpAndReachesHome() throws Exception {
        SignUpInActivity screen = openSignUp();
        // The form fields live in the current fragment's view, so ids are looked up there rather
        // than on the activity.
        View page = screen.getCurrentFragment().getView();
        fill(page, "Ann Lee", "ann@example.com", "secret1");
        View start = page.findViewById(R.id.start_btn);
        // The button turns on once the fields are checked, which may only happen on a later loop,
        // so it is polled rather than asserted at once.
        waitUntil(start::isEnabled);
        start.performClick();
        // follow waits for the screen that sign-up starts; for a new patient that screen is the
        // providers list.
        assertTrue(follow(screen) instanceof ProvidersActivity);
    }

    @Test
    public void signUpHoldsBackMistakesAndATakenEmail() throws Exception {
        // The account is created on the backend first, so typing this email later hits the
        // already-taken check.
        signUp("patient", "taken@example.com", "secret1");
        SignUpInActivity screen = openSignUp();
        View page = screen.getCurrentFragment().getView();
        View start = page.findViewById(R.id.start_btn);
        TextView message = page.findViewById(R.id.description_txt);
        fill(page, "Bo", "bo@example.com", "secret1");
        // A valid baseline: each following fill changes one field, so the button turning off is
        // caused by that field alone.
        waitUntil(start::isEnabled);

        fill(page, "", "bo@example.com", "secret1");
        assertFalse(start.isEnabled());
        // "bo@example" has no dot in its domain; the form rejects it and writes the invalid-email
        // warning into the description.
        fill(page, "Bo", "bo@example", "secret1");
        assertFalse(start.isEnabled());
        assertEquals(screen.getString(R.string.email_invalid_warning), message.getText().toString());
        // Five characters fail while the seven of "secret1" pass, and the too-short message
        // replaces the email warning.
        fill(page, "Bo", "bo@example.com", "12345");
        assertFalse(start.isEnabled());
        assertEquals(screen.getString(R.string.error_too_short_password), message.getText().toString());

        EditText email = page.findViewById(R.id.account_input);
        fill(page, "Bo", "taken@example.com", "secret1");
        // The taken check runs when the email field loses focus, so focus is put into it and then
        // moved to the name field.
        email.requestFocus();
        page.findViewById(R.id.name_input).requestFocus();
        // Polled because the answer that the email is taken comes from the backend.
        waitUntil(() -> screen.getString(R.string.error_email_sign_up_taken).equals(message.getText().toString()));
        assertFalse(start.isEnabled());
    }

    @Test
    public void confirmationMailIsSentAgain() throws Exception {
        signUp("patient", "confirm@example.com", "secret1");
        // The email typed lacks a dot in its domain, so the resend is refused with the
        // invalid-email toast.
        SignUpInActivity screen = forgotMode("confirm@example");
        screen.findViewById(R.id.resend_confirmation).performClick();
        assertEquals(screen.getString(R.string.email_invalid_warning), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.account_input)).setText("confirm@example.com");
        screen.findViewById(R.id.resend_confirmation).performClick();
        // With a valid address the resend leads to the link-sent screen, whose top text is the
        // confirmation variant.
        Activity sent = follow(screen);
        assertTrue(sent instanceof SendAccountLinkActivity);
        assertEquals(screen.getString(R.string.confirm_mail_top_text1), text(sent, R.id.top_txt1));
        // One mail is recorded at this point; the resend link on the next screen has to add a
        // second.
        assertEquals(1, backend.accounts.mailsTo("confirm@example.com").size());

        sent.findViewById(R.id.resend_txt).performClick();
        // The dialog appears once the resend answer arrives, so the mails are counted only after
        // it.
        waitUntil(() -> dialogMessage(sent) != null);
        assertEquals(2, backend.accounts.mailsTo("confirm@example.com").size());
        assertTrue(backend.accounts.mailsTo("confirm@example.com").get(1).contains("confirm"));
    }

    @Test
    public void forgottenPasswordSendsAResetLink() throws Exception {
        signUp("patient", "forgot@example.com", "secret1");
        SignUpInActivity screen = forgotMode("forgot@example");
        View send = screen.findViewById(R.id.start_btn);
        // Sending stays off while the address typed is invalid.
        assertFalse(send.isEnabled());

        ((EditText) screen.findViewById(R.id.account_input)).setText("forgot@example.com");
        send.performClick();
        Activity sent = follow(screen);
        assertEquals(screen.getString(R.string.reset_mail_top_text1), text(sent, R.id.top_txt1));
        // The first mail carries the link with the reset token.
        assertTrue(backend.accounts.mailsTo("forgot@example.com").get(0).contains("reset_password_token="));

        sent.findViewById(R.id.resend_txt).performClick();
        waitUntil(() -> dialogMessage(sent) != null);
        assertEquals(2, backend.accounts.mailsTo("forgot@example.com").size());
    }

    @Test
    public void resetOfAnUnknownEmailShowsTheServersMessage() throws Exception {
        // No account has this email, so the backend refuses it and its own message appears
        // unchanged in the dialog.
        SignUpInActivity screen = forgotMode("nobody@example.com");
        screen.findViewById(R.id.start_btn).performClick();
        waitUntil(() -> dialogMessage(screen) != null);
        assertEquals("Email not found", dialogMessage(screen));
    }

    @Test
    public void passwordIsResetOnceFromTheMailedLink() throws Exception {
        signUp("patient", "reset@example.com", "secret1");
        SignUpInActivity forgot = forgotMode("reset@example.com");
        forgot.findViewById(R.id.start_btn).performClick();
        follow(forgot);
        String mail = backend.accounts.mailsTo("reset@example.com").get(0);
        // The link is taken as the mail's text from its first "http" to the end.
        Uri link = Uri.parse(mail.substring(mail.indexOf("http")));

        // The link enters through the launcher screen, which routes it to sign-in; sign-in then
        // starts the reset screen.
        Activity signIn = openLink(link);
        Activity reset = follow(signIn);
        assertTrue(reset instanceof ResetPasswordActivity);
        setPasswords(reset, "newpass1", "newpass2");
        // Mismatched passwords are caught on the device and shown as a toast, before any success.
        assertEquals(reset.getString(R.string.error_pwd_not_match), ShadowToast.getTextOfLatestToast());
        setPasswords(reset, "newpass1", "newpass1");
        // The reset screen finishes on success; its result goes back to sign-in, which then
        // continues to the providers list.
        waitUntil(reset::isFinishing);
        returnResult(signIn, reset);
        assertTrue(follow(signIn) instanceof ProvidersActivity);

        // After signing out, the same link is opened again, and the backend refuses the token that
        // was already used.
        logOut();
        Activity again = follow(openLink(link));
        setPasswords(again, "newpass3", "newpass3");
        waitUntil(() -> dialogMessage(again) != null);
        assertEquals("Reset password token is invalid", dialogMessage(again));
    }

    @Test
    public void twoFactorAccountIsAskedForTheMailedCode() throws Exception {
        signUp("patient", "twofa@example.com", "secret1");
        // From here the backend asks this account for a mailed code, so the profile screen passes
        // on to the code screen.
        backend.accounts.requireTwoFactor("twofa@example.com");
        Activity home = follow(StartTest.logIn("twofa@example.com", "secret1"));
        drawer(home).findViewById(R.id.avatar).performClick();
        Activity profile = next(home);
        assertTrue(profile instanceof ProfileActivity);
        Activity twoFa = follow(profile);
        assertTrue(twoFa instanceof TwoFaActivity);

        EditText code = twoFa.findViewById(R.id.two_fa_edt);
        // "abc" is not the mailed code; the backend's refusal comes back as a toast.
        code.setText("abc");
        twoFa.findViewById(R.id.submit_btn).performClick();
        waitUntil(() -> "Invalid verification code".equals(ShadowToast.getTextOfLatestToast()));

        String mail = backend.accounts.mailsTo("twofa@example.com").get(0);
        // The code is taken as the last six characters of the mail.
        code.setText(mail.substring(mail.length() - 6));
        twoFa.findViewById(R.id.submit_btn).performClick();
        waitUntil(twoFa::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(twoFa).getResultCode());
    }

    @Test
    public void changedEmailIsTheOneThatSignsIn() throws Exception {
        signUp("patient", "old@example.com", "secret1");
        // A second account, whose email the change below must refuse as taken.
        signUp("patient", "other@example.com", "secret1");
        Activity basic = basicInformation("old@example.com", "secret1");
        basic.findViewById(R.id.email_img).performClick();
        Activity change = next(basic);
        assertEquals("old@example.com", text(change, R.id.current_email));
        // The password is typed once and stays for each attempt below.
        type(change, R.id.password_input, "secret1");

        // A malformed address is refused on the device with a toast; a taken one is refused by the
        // backend.
        type(change, R.id.email_input, "new@example");
        change.findViewById(R.id.change_pwd_btn).performClick();
        assertEquals(change.getString(R.string.email_invalid_warning), ShadowToast.getTextOfLatestToast());
        type(change, R.id.email_input, "other@example.com");
        change.findViewById(R.id.change_pwd_btn).performClick();
        waitUntil(() -> "Email has already been taken".equals(ShadowToast.getTextOfLatestToast()));

        type(change, R.id.email_input, "new@example.com");
        change.findViewById(R.id.change_pwd_btn).performClick();
        // Success is shown as a dialog; afterwards only the new email signs in.
        waitUntil(() -> "Your email has been changed.".equals(dialogMessage(change)));
        signOut();
        assertTrue(follow(StartTest.logIn("new@example.com", "secret1")) instanceof ProvidersActivity);
    }

    @Test
    public void changedPasswordIsTheOneThatSignsIn() throws Exception {
        signUp("patient", "change@example.com", "secret1");
        Activity basic = basicInformation("change@example.com", "secret1");
        basic.findViewById(R.id.change_password_container).performClick();
        Activity change = next(basic);

        // Three refusals come before success: a too-short or mismatched password is caught on the
        // device, a wrong current password by the backend.
        setPasswords(change, "secret1", "12345", "12345");
        assertEquals(change.getString(R.string.error_too_short_password), ShadowToast.getTextOfLatestToast());
        setPasswords(change, "secret1", "newpass1", "newpass2");
        assertEquals(change.getString(R.string.error_pwd_not_match), ShadowToast.getTextOfLatestToast());
        setPasswords(change, "wrong11", "newpass1", "newpass1");
        waitUntil(() -> "Current password is invalid".equals(dialogMessage(change)));
        setPasswords(change, "secret1", "newpass1", "newpass1");
        waitUntil(change::isFinishing);
        assertEquals(change.getString(R.string.change_pass_success), ShadowToast.getTextOfLatestToast());

        signOut();
        // The old password now fails, with the backend's message in the sign-in form's
        // description.
        TextView description = StartTest.logIn("change@example.com", "secret1").findViewById(R.id.description_txt);
        waitUntil(() -> "Invalid email or password.".equals(description.getText().toString()));
        assertTrue(follow(StartTest.logIn("change@example.com", "newpass1")) instanceof ProvidersActivity);
    }

    @Test
    public void signingOutFromSettingsReturnsToTheRoleChoice() throws Exception {
        signUp("patient", "out@example.com", "secret1");
        Activity home = follow(StartTest.logIn("out@example.com", "secret1"));
        // Kept before signing out so the backend can be asked afterwards whether the token still
        // belongs to an account.
        String token = AppCache.getInstance(home).getAuthToken();
        ConversationsTest.openMenu(home, R.string.drawer_settings);
        Activity settings = follow(home);
        assertTrue(settings instanceof SettingsActivity);

        settings.findViewById(R.id.logout_setting).performClick();
        waitUntil(() -> dialog(settings) != null);
        dialog(settings).findViewById(R.id.dlg_btn_positive).performClick();
        // the role choice may be started by whichever open screen completes the sign-out
        waitUntil(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && SelectRoleActivity.class.getName().equals(started.getComponent().getClassName());
        });
        // No account answers to the old token any more, so the sign-out reached the backend.
        assertNull(backend.accounts.byToken(token));
    }

    /** From the role choice through "Sign up" to the sign-up form. */
    private static SignUpInActivity openSignUp() throws Exception {
        Activity roles = launch();
        roles.findViewById(R.id.sign_up_btn).performClick();
        return (SignUpInActivity) next(roles);
    }

    /** The sign-in form switched to "forgot password", with the e-mail typed. */
    private static SignUpInActivity forgotMode(String email) throws Exception {
        Activity roles = launch();
        roles.findViewById(R.id.log_in_btn).performClick();
        SignUpInActivity screen = (SignUpInActivity) next(roles);
        // reset_pw switches this same screen into the forgot-password form; no new screen is
        // started.
        screen.findViewById(R.id.reset_pw).performClick();
        ((EditText) screen.findViewById(R.id.account_input)).setText(email);
        return screen;
    }

    /** Opens a link from outside the app, as the system hands it to the launcher screen. */
    private static Activity openLink(Uri link) throws Exception {
        // Built with Robolectric directly rather than through open, so logOut does not close this
        // launcher screen.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        waitUntil(main::isFinishing);
        return follow(main);
    }

    /**
     * For the reset screen, whose fields are the new password and its confirmation.
     */
    private static void setPasswords(Activity reset, String password, String confirm) {
        ((EditText) reset.findViewById(R.id.password_input)).setText(password);
        ((EditText) reset.findViewById(R.id.confirm_input)).setText(confirm);
        reset.findViewById(R.id.reset_btn).performClick();
    }

    /** Signs out as the app does, which starts the role choice again. */
    private void signOut() throws Exception {
        logOut();
        // The role choice is started on the application, so its intent is read from the
        // application's queue.
        Intent roles = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectRoleActivity.class.getName(), roles.getComponent().getClassName());
    }

    /** Signed in, the drawer's name opens the basic information. */
    private static Activity basicInformation(String email, String password) throws Exception {
        Activity home = follow(StartTest.logIn(email, password));
        drawer(home).findViewById(R.id.name).performClick();
        Activity basic = next(home);
        assertTrue(basic instanceof BasicInformationActivity);
        return basic;
    }

    /**
     * For the change-password screen, which also asks for the current password.
     */
    private static void setPasswords(Activity change, String current, String password, String confirm) {
        type(change, R.id.current_pwd_input, current);
        type(change, R.id.new_pwd_input, password);
        type(change, R.id.confirm_pwd_input, confirm);
        change.findViewById(R.id.change_pwd_btn).performClick();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The message of the dialog the screen shows, or null. */
    private static String dialogMessage(Activity screen) {
        View dialog = dialog(screen);
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dlg_msg)).getText().toString();
    }

    /** The latest dialog the screen shows, or null. */
    static View dialog(Activity screen) {
        // Idling first lets already posted fragment transactions take effect before the fragments
        // are listed.
        ShadowLooper.idleMainLooper();
        View dialog = null;
        // A later match overwrites an earlier one, so the last dialog fragment in the manager's
        // list is returned.
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            // A dialog fragment without a view is not on screen and is skipped.
            if (f instanceof BaseRingDialog && f.getView() != null) {
                dialog = f.getView();
            }
        }
        return dialog;
    }

    private static void fill(View page, String name, String email, String password) {
        ((EditText) page.findViewById(R.id.name_input)).setText(name);
        ((EditText) page.findViewById(R.id.account_input)).setText(email);
        ((EditText) page.findViewById(R.id.password_input)).setText(password);
    }
}
