package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.AppCache;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.ProviderSignUpActivity;
import com.velnevio.ringmd.screens.account.BasicInformationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Accounts;

public class ProfileEditTest extends AppTestSupport {

    @Test
    public void basicInformationIsSavedAndReadBack() throws Exception {
        signUp("patient", "basic@example.com", "secret1");
        follow(StartTest.logIn("basic@example.com", "secret1"));
        Activity basic = basicInformation();
        type(basic, R.id.name_edt, " ");
        shadowOf(basic).clickMenuItem(R.id.action_done);
        assertEquals(basic.getString(R.string.error_empty, basic.getString(R.string.signup_name_hint)),
                ShadowToast.getTextOfLatestToast());

        type(basic, R.id.name_edt, "Ann Lee");
        type(basic, R.id.ic_number_edt, "S1234567A");
        type(basic, R.id.insurance_number_edt, "INS-9");
        type(basic, R.id.phone_edt, "871234567");
        pick(basic, R.id.list_countries, "United States");
        pick(basic, R.id.list_states, "Florida");
        pick(basic, R.id.list_languages, "Français");
        pick(basic, R.id.list_currencies, "Euro");
        shadowOf(basic).clickMenuItem(R.id.action_done);
        waitUntil(basic::isFinishing);
        assertEquals(basic.getString(R.string.change_update_success), ShadowToast.getTextOfLatestToast());

        Activity again = basicInformation();
        assertEquals("Ann Lee", text(again, R.id.name_edt));
        assertEquals("S1234567A", text(again, R.id.ic_number_edt));
        assertEquals("INS-9", text(again, R.id.insurance_number_edt));
        assertEquals("871234567", text(again, R.id.phone_edt));
        assertEquals("United States", text(again, R.id.country_value_txt));
        assertEquals("Florida", text(again, R.id.state_value_txt));
        assertEquals("English, Français", text(again, R.id.language_value_txt));
        assertEquals("Euro", text(again, R.id.currency_value_txt));
    }

    @Test
    public void newProviderCompletesTheProfileWithASpecialty() throws Exception {
        signUp("doctor", "newdoc@example.com", "secret1");
        Activity signIn = StartTest.logIn("newdoc@example.com", "secret1");
        Activity completion = follow(signIn);
        assertTrue(completion instanceof ProviderSignUpActivity);
        shadowOf(completion).clickMenuItem(R.id.action_done);
        assertTrue(ShadowToast.showedToast(completion.getString(R.string.error_specialty_required)));

        completion.findViewById(R.id.level1_container).performClick();
        Activity specialties = next(completion);
        ListView list = specialties.findViewById(R.id.specialties_list);
        waitUntil(() -> list.getAdapter() != null);
        pick(specialties, R.id.specialties_list, "Cardiology");
        specialties.findViewById(R.id.bottom_bar).performClick();
        assertTrue(specialties.isFinishing());
        returnResult(completion, specialties);
        assertEquals("Cardiology", text(completion, R.id.level1_txt));

        type(completion, R.id.price_edt, "40");
        shadowOf(completion).clickMenuItem(R.id.action_done);
        waitUntil(completion::isFinishing);
        returnResult(signIn, completion);
        assertFalse(follow(signIn) instanceof ProviderSignUpActivity);
        Accounts.Account doctor = backend.accounts.byFriendlyId("test-doctor-" + AppCache.getInstance(signIn).getCurrentUser().getId());
        assertEquals("Cardiology", doctor.profile.getAsJsonArray("specialities").get(0).getAsJsonObject().get("name").getAsString());
        assertFalse(doctor.user.get("need_to_update_user_info").getAsBoolean());
    }

    /** Hands the result of a finished screen back to the one that started it. */
    private static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Signed in, the drawer's name opens the basic information, once its lists are loaded. */
    private static Activity basicInformation() throws Exception {
        Activity home = launch();
        home.findViewById(R.id.drawer).findViewById(R.id.name).performClick();
        Activity basic = next(home);
        assertTrue(basic instanceof BasicInformationActivity);
        ListView currencies = basic.findViewById(R.id.list_currencies);
        waitUntil(() -> currencies.getAdapter() != null);
        return basic;
    }

    /** Taps the row of a drop-down list that shows the given text. */
    private static void pick(Activity screen, int list, String row) {
        ListView view = screen.findViewById(list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (row.equals(String.valueOf(view.getAdapter().getItem(i)))) {
                view.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
