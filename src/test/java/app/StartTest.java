/*
 * Start-up routing tests. Launching from the launcher must reach the role choice for a new user,
 * and the role's own home once a patient, a doctor or an instant doctor has signed in through the
 * app's screens. A wrong password must show the server's message. logIn is the shared path through
 * the role choice to the sent sign-in form and is reused by the other test classes; providerHome
 * chains several of them to build an approved provider.
 */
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
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallDoctorActivity;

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
        // follow(signIn) gives the screen reached after signing in; launching again from the
        // launcher must come back to that same home, now checked for its drawer.
        assertTrue(follow(signIn) instanceof ProvidersActivity);

        Activity home = launch();
        assertTrue(home instanceof ProvidersActivity);
        assertNotNull(home.findViewById(R.id.drawer_layout));
    }

    @Test
    public void signedInDoctorStartsOnItsAppointments() throws Exception {
        Activity home = providerHome("start-doctor@example.com", false);
        assertTrue(home instanceof AppointmentsActivity);
        // with nothing to list, the home tells the doctor his part, not a patient's
        android.view.ViewGroup howItWorks = (android.view.ViewGroup) ((android.view.ViewGroup) home.findViewById(R.id.how_it_works_providers)).getChildAt(0);
        // The wait makes sure the empty-list explanation is on screen before its children are
        // checked. Hidden children are skipped, and a shown one fails if its text mentions
        // "doctor" in any case, with the text itself as the failure message.
        waitUntil(howItWorks::isShown);
        for (int i = 0; i < howItWorks.getChildCount(); i++) {
            TextView text = (TextView) howItWorks.getChildAt(i);
            assertTrue(text.getText().toString(), !text.isShown() || !text.getText().toString().toLowerCase().contains("doctor"));
        }
    }

    @Test
    public void signedInInstantDoctorStartsOnItsInstantCalls() throws Exception {
        assertTrue(providerHome("start-instant@example.com", true) instanceof InstantCallDoctorActivity);
    }

    /**
     * An approved doctor, instant or not, signs in on the device and starts the app from the
     * launcher while the server requires a newer version: gives the home, which shows the drawer,
     * asks for the update and registers the device.
     */
    private static Activity providerHome(String email, boolean instant) throws Exception {
        BackgroundServicesTest.device();
        ConversationsTest.doctor(email);
        long id = ConversationsTest.idOf(email);
        backend.accounts.approve(id);
        // The approval and the instant flag are both written on the backend before the app signs
        // in, so the sign-in sees the final account.
        backend.accounts.byId(id).user.addProperty("is_doctor_instant", instant);
        // The method reference evaluates logIn once, when it is built; afterwards only isFinishing
        // of the returned sign-in screen is polled.
        waitUntil(logIn(email, "secret1")::isFinishing);
        // stoppedOnHome relaunches from the launcher under a raised version requirement and gives
        // back the home it lands on.
        Activity home = SettingsTest.stoppedOnHome();
        assertNotNull(home.findViewById(R.id.drawer).findViewById(R.id.menu_items));
        waitUntil(() -> BackgroundServicesTest.owner().equals(email));
        return home;
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        signUp("patient", "wrong@example.com", "secret1");
        Activity signIn = logIn("wrong@example.com", "secret2");
        TextView description = signIn.findViewById(R.id.description_txt);
        waitUntil(() -> description.getText().length() > 0);
        // The exact text is the backend's own error, shown as received rather than replaced by an
        // app string.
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
        // The sign-in screen is returned, not where it leads, so callers can wait on it, follow it
        // or read its error field.
        return signIn;
    }
}
