package app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.SettingsActivity;

import org.junit.Test;

public class DrawerTest extends AppTestSupport {

    @Test
    public void patientsDrawerLeadsToSettings() throws Exception {
        signUp("patient", "drawer@example.com", "secret1");
        Activity home = follow(StartTest.logIn("drawer@example.com", "secret1"));
        ListView menu = home.findViewById(R.id.drawer).findViewById(R.id.menu_items);
        String settings = home.getString(R.string.drawer_settings);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            TextView title = menu.getAdapter().getView(i, null, menu).findViewById(R.id.txt_title);
            if (title != null && settings.contentEquals(title.getText())) {
                menu.performItemClick(null, i, i);
                assertTrue(follow(home) instanceof SettingsActivity);
                return;
            }
        }
        fail("no settings item in the drawer");
    }
}
