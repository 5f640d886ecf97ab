/*
 * Robolectric tests of the settings screen and of the start-up checks it shares with other
 * screens. They cover the SMS notification switch being saved to the backend and read back, a
 * language change needing confirmation, launcher shortcuts following the signed-in role, and a
 * server-required version blocking the app. Each test first signs its user in through the app's
 * own screens, via signedIn or StartTest.logIn. The required-version tests write the static
 * backend's reference fields and always put them back in finally, because later tests share that
 * backend. StartTest reuses stoppedOnHome for the same check on a provider's home.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.AppCache;

import com.velnevio.ringmd.customview.SettingItemView;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.MainActivity;
import com.velnevio.ringmd.screens.SettingsActivity;
import com.velnevio.ringmd.screens.account.SelectRoleActivity;

import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

public class SettingsTest extends AppTestSupport {

    @Test
    public void smsNotificationsAreSavedFromTheSettingsLinkAndReadBack() throws Exception {
        long id = signedIn("sms@example.com", true);
        // The link's mode=notifications query must route to SettingsActivity; the assertion fails
        // if any other screen handles the link.
        Activity settings = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.telehealth.example/settings?mode=notifications")));
        assertTrue(settings instanceof SettingsActivity);
        waitUntil(() -> ScheduleTest.loaded(settings));
        settings.findViewById(R.id.sms_notifications_setting).performClick();
        // Success is judged by the backend's stored receiving_notifications.sms flag, not by the
        // switch, so a click that only flips the view fails here.
        waitUntil(() -> backend.settings.of(id).getAsJsonObject("receiving_notifications").get("sms").getAsBoolean());

        // A second, freshly opened SettingsActivity keeps no state from the first, so its switch
        // turning on shows the value is loaded back from the backend.
        Activity again = open(SettingsActivity.class, new Intent());
        SettingItemView sms = again.findViewById(R.id.sms_notifications_setting);
        waitUntil(sms::isSwitchChecked);
    }

    @Test
    public void theSameLanguageIsIgnoredAndAnotherIsConfirmedAndKept() throws Exception {
        long id = signedIn("lang@example.com", false);
        Activity settings = open(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.language_setting).performClick();
        ListView languages = AccountTest.dialog(settings).findViewById(R.id.dlg_content_list);
        // Clicking index 0 must leave the very same list view in the dialog on screen, which means
        // no confirmation dialog replaced it.
        languages.performItemClick(null, 0, 0);
        assertEquals(languages, AccountTest.dialog(settings).findViewById(R.id.dlg_content_list));

        // Index 2 opens a confirmation whose message embeds the language's own name. Only after
        // its positive button does the backend's current_language become "vi".
        languages.performItemClick(null, 2, 2);
        View confirm = AccountTest.dialog(settings);
        assertEquals(settings.getString(R.string.change_language_confirm_message, "Tiếng Việt"),
                ((TextView) confirm.findViewById(R.id.dlg_msg)).getText().toString());
        confirm.findViewById(R.id.dlg_btn_positive).performClick();
        waitUntil(() -> "vi".equals(backend.accounts.byId(id).user.get("current_language").getAsString()));
        follow(settings);
    }

    @Test
    public void launcherShortcutsFollowTheSignedInRole() throws Exception {
        // Comparing whole sets also proves the call-a-doctor shortcut is absent, both before
        // anyone signs in and for a signed-in doctor, whose set swaps the directory for messages.
        assertEquals(Set.of(R.string.shortcut_directory, R.string.shortcut_appointments, R.string.shortcut_notifications), shortcuts());
        ConversationsTest.doctor("shortcuts@example.com");
        follow(StartTest.logIn("shortcuts@example.com", "secret1"));
        assertEquals(Set.of(R.string.shortcut_appointments, R.string.shortcut_messages, R.string.shortcut_notifications), shortcuts());
    }

    @Test
    public void aRequiredNewerVersionAsksForTheUpdate() throws Exception {
        backend.reference.androidRequiredVersion = "9.0";
        AppCache.getInstance(RuntimeEnvironment.getApplication()).markRefreshed(33);
        // Everything after the requirement is raised runs inside try, so finally restores it even
        // when an assertion fails; otherwise every later test would meet the upgrade dialog.
        try {
            Activity start = open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
            waitUntil(() -> AccountTest.dialog(start) != null);
            View update = AccountTest.dialog(start);
            assertEquals(start.getString(R.string.msg_must_upgrade), ((TextView) update.findViewById(R.id.dlg_msg)).getText().toString());
            update.findViewById(R.id.dlg_btn_positive).performClick();
            Set<String> started = new HashSet<>();
            // getNextStartedActivity removes each intent it returns, so this loop drains every
            // activity started after the click and collects their data URIs, independent of their
            // order.
            for (Intent next; (next = shadowOf(start).getNextStartedActivity()) != null; ) {
                started.add(next.getDataString());
            }
            assertTrue(started.contains("market://details?id=" + start.getPackageName()));
        } finally {
            backend.reference.androidRequiredVersion = "1.0.0";
        }
    }

    @Test
    public void aRequiredNewerVersionStopsASignedInPatientOnHome() throws Exception {
        signedIn("update-home@example.com", false);
        // stoppedOnHome relaunches the app, so the screen it returns is this patient's home,
        // expected to be ProvidersActivity with the upgrade dialog over it.
        assertTrue(stoppedOnHome() instanceof ProvidersActivity);
    }

    /** The signed-in user starts the app from the launcher while the server requires a newer version: its home asks for the update. */
    static Activity stoppedOnHome() throws Exception {
        backend.reference.androidRequiredVersion = "9.0";
        AppCache.getInstance(RuntimeEnvironment.getApplication()).markRefreshed(33);
        try {
            // The launch goes through the launcher, so the version check is met on whatever home
            // the signed-in role gets; matching msg_must_upgrade tells this dialog apart from any
            // other.
            Activity home = launch();
            waitUntil(() -> AccountTest.dialog(home) != null);
            assertEquals(home.getString(R.string.msg_must_upgrade),
                    ((TextView) AccountTest.dialog(home).findViewById(R.id.dlg_msg)).getText().toString());
            return home;
        } finally {
            backend.reference.androidRequiredVersion = "1.0.0";
        }
    }

    @Test
    public void aRequiredNewerLoginSignsTheUserOutAgain() throws Exception {
        signedIn("again@example.com", false);
        // The token is read while the session still exists; the backend lookup by this token
        // returning null is what proves the sign-out reached the server.
        String token = com.velnevio.ringmd.application.SessionManager.getInstance(RuntimeEnvironment.getApplication()).getUser().getAuthToken();
        backend.reference.androidRequiredLoginVersion = "2.0";
        AppCache.getInstance(RuntimeEnvironment.getApplication()).markRefreshed(33);
        try {
            open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
            waitUntil(() -> backend.accounts.byToken(token) == null);
            waitUntil(() -> {
                // Each poll consumes one started intent from the application's shadow, until one
                // names SelectRoleActivity.
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started != null && SelectRoleActivity.class.getName().equals(started.getComponent().getClassName());
            });
        } finally {
            backend.reference.androidRequiredLoginVersion = "1.0";
        }
    }

    /** A patient signed in on this device, with or without a phone number; gives the user id. */
    private static long signedIn(String email, boolean phone) throws Exception {
        // The phone number is written into the backend's user record before the app signs in
        // through its own screens, so the record holds it from the app's first sign-in.
        signUp("patient", email, "secret1");
        // The id comes from a direct sign-in against the backend, made before the app's own
        // sign-in.
        long id = AppointmentsTest.signIn(email).get("id").getAsLong();
        if (phone) {
            backend.accounts.byId(id).user.addProperty("phone_raw_number", "+6591234567");
        }
        follow(StartTest.logIn(email, "secret1"));
        return id;
    }

    /**
     * Maps each dynamic shortcut back to the label whose string equals its id. Ids matching none
     * of the five labels are dropped, the Set keeps a label once even if two shortcuts share it,
     * and no dynamic shortcuts give an empty set.
     */
    private static Set<Integer> shortcuts() {
        Set<Integer> labels = new HashSet<>();
        ShortcutManager manager = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        for (ShortcutInfo shortcut : manager.getDynamicShortcuts()) {
            for (int label : new int[] {R.string.shortcut_call_a_doctor, R.string.shortcut_directory, R.string.shortcut_appointments,
                    R.string.shortcut_messages, R.string.shortcut_notifications}) {
                if (RuntimeEnvironment.getApplication().getString(label).equals(shortcut.getId())) {
                    labels.add(label);
                }
            }
        }
        return labels;
    }
}
