package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.SignUpInActivity;
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;

import org.junit.Test;

public class AccountTest extends AppTestSupport {

    @Test
    public void patientSignsUpAndReachesHome() throws Exception {
        SignUpInActivity screen = openSignUp();
        View page = screen.updateNetworkState().getView();
        fill(page, "Ann Lee", "ann@example.com", "secret1");
        View start = page.findViewById(R.id.start_btn);
        waitUntil(start::isEnabled);
        start.performClick();
        assertTrue(follow(screen) instanceof ProvidersActivity);
    }

    @Test
    public void signUpHoldsBackMistakesAndATakenEmail() throws Exception {
        signUp("patient", "taken@example.com", "secret1");
        SignUpInActivity screen = openSignUp();
        View page = screen.updateNetworkState().getView();
        View start = page.findViewById(R.id.start_btn);
        TextView message = page.findViewById(R.id.description_txt);
        fill(page, "Bo", "bo@example.com", "secret1");
        waitUntil(start::isEnabled);

        fill(page, "", "bo@example.com", "secret1");
        assertFalse(start.isEnabled());
        fill(page, "Bo", "bo@example", "secret1");
        assertFalse(start.isEnabled());
        assertEquals(screen.getString(R.string.email_invalid_warning), message.getText().toString());
        fill(page, "Bo", "bo@example.com", "12345");
        assertFalse(start.isEnabled());
        assertEquals(screen.getString(R.string.error_too_short_password), message.getText().toString());

        EditText email = page.findViewById(R.id.account_input);
        fill(page, "Bo", "taken@example.com", "secret1");
        email.requestFocus();
        page.findViewById(R.id.name_input).requestFocus();
        waitUntil(() -> screen.getString(R.string.error_email_sign_up_taken).equals(message.getText().toString()));
        assertFalse(start.isEnabled());
    }

    /** From the role choice through "Sign up" to the sign-up form. */
    private static SignUpInActivity openSignUp() throws Exception {
        Activity roles = launch();
        roles.findViewById(R.id.sign_up_btn).performClick();
        return (SignUpInActivity) next(roles);
    }

    private static void fill(View page, String name, String email, String password) {
        ((EditText) page.findViewById(R.id.name_input)).setText(name);
        ((EditText) page.findViewById(R.id.account_input)).setText(email);
        ((EditText) page.findViewById(R.id.password_input)).setText(password);
    }
}
