package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.BasicInformationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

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
            if (row.equals(view.getAdapter().getItem(i))) {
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
