package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.SelectRoleActivity;
import com.velnevio.ringmd.screens.account.SignUpInActivity;
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;

import org.junit.Test;

public class StartTest extends AppTestSupport {

    @Test
    public void newUserStartsAtRoleChoice() throws Exception {
        assertTrue(launch() instanceof SelectRoleActivity);
    }

    @Test
    public void signedInPatientStartsAtHomeWithDrawer() throws Exception {
        signUp("patient", "start@example.com", "secret1");
        Activity signIn = logIn("start@example.com", "secret1");
        assertTrue(follow(signIn) instanceof ProvidersActivity);

        Activity home = launch();
        assertTrue(home instanceof ProvidersActivity);
        assertNotNull(home.findViewById(R.id.drawer_layout));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        signUp("patient", "wrong@example.com", "secret1");
        Activity signIn = logIn("wrong@example.com", "secret2");
        TextView description = signIn.findViewById(R.id.description_txt);
        waitUntil(() -> description.getText().length() > 0);
        assertEquals("Invalid email or password.", description.getText().toString());
    }

    /** From the role choice through "Log in" to the sign-in form, filled and sent. */
    static Activity logIn(String email, String password) throws Exception {
        Activity roles = launch();
        roles.findViewById(R.id.log_in_btn).performClick();
        Activity signIn = next(roles);
        assertTrue(signIn instanceof SignUpInActivity);
        ((EditText) signIn.findViewById(R.id.account_input)).setText(email);
        ((EditText) signIn.findViewById(R.id.password_input)).setText(password);
        signIn.findViewById(R.id.start_btn).performClick();
        return signIn;
    }
}
