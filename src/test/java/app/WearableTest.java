package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.velnevio.ringmd.screens.device.BandSettingActivity;
import com.velnevio.ringmd.screens.device.BandUnitSettingActivity;
import com.velnevio.ringmd.screens.device.HealthActivity;

import app.cache.AppCache;

import org.junit.Test;

public class WearableTest extends AppTestSupport {

    /** W3: the vitals and sleep the backend keeps for the patient fill the health screen's tiles. */
    @Test
    public void healthScreenShowsTodaysVitalsAndSleep() throws Exception {
        JsonObject patient = DirectoryTest.signUpIn("patient", "Band Patient");
        follow(StartTest.logIn(patient.get("email").getAsString(), "secret1"));
        String token = patient.get("authentication_token").getAsString();
        int now = (int) (System.currentTimeMillis() / 1000);
        upload(token, "vitals", vital(now - 60, 70, 365, 100), vital(now - 30, 76, 367, 50),
                vital(now - 2 * 86400, 120, 390, 9000));
        upload(token, "sleep_vitals", sleep(now - 20, 480, 1), sleep(now - 10, 30, 2));

        Activity health = open(HealthActivity.class, new Intent(ApplicationProvider.getApplicationContext(), HealthActivity.class));
        TextView heartRate = health.findViewById(R.id.heart_rate_txt);
        TextView hours = health.findViewById(R.id.hour_txt);
        waitUntil(() -> "73".equals(heartRate.getText().toString()) && "7".equals(hours.getText().toString()));
        assertEquals("150", ((TextView) health.findViewById(R.id.steps_txt)).getText().toString());
        assertEquals("36.6", ((TextView) health.findViewById(R.id.temperature_txt)).getText().toString());
        assertEquals("30", ((TextView) health.findViewById(R.id.minutes_txt)).getText().toString());
    }

    /** W2: units picked in the band settings are stored at once; removing the band forgets it. */
    @Test
    public void bandSettingsStoreUnitsAndRemoveTheBand() throws Exception {
        JsonObject patient = DirectoryTest.signUpIn("patient", "Band Owner");
        follow(StartTest.logIn(patient.get("email").getAsString(), "secret1"));
        WearableDeviceManager devices = WearableDeviceManager.getInstance(ApplicationProvider.getApplicationContext());
        // a band paired before, as the app keeps it
        AppCache cache = AppCache.getInstance(ApplicationProvider.getApplicationContext());
        cache.putCustom(WearableDeviceManager.TAG, "KEY_DEVICE_NAME", "ringmd band");
        cache.putCustom(WearableDeviceManager.TAG, "KEY_DEVICE_TYPE", "RING_VITAL");
        cache.putCustom(WearableDeviceManager.TAG, "KEY_MAC_ADDRESS", "00:11:22:33:44:55");

        Activity settings = open(BandSettingActivity.class, new Intent());
        settings.findViewById(R.id.change_units_container).performClick();
        Activity units = next(settings);
        assertTrue(units instanceof BandUnitSettingActivity);
        units.findViewById(R.id.unit_fahrenheit).performClick();
        units.findViewById(R.id.unit_miles).performClick();
        assertEquals("f", cache.getRefreshToken());
        assertEquals("mi", cache.getDeviceToken());

        settings.findViewById(R.id.remove_container).performClick();
        assertTrue(settings.isFinishing());
        assertNull(devices.getPairedDevice());
    }

    static JsonObject vital(int time, int hr, int tp, int st) {
        JsonObject vital = new JsonObject();
        vital.addProperty("time", time);
        vital.addProperty("hr", hr);
        vital.addProperty("tp", tp);
        vital.addProperty("st", st);
        return vital;
    }

    static JsonObject sleep(int end, int minutes, int type) {
        JsonObject segment = new JsonObject();
        segment.addProperty("time", end);
        segment.addProperty("minutes", minutes);
        segment.addProperty("type", type);
        return segment;
    }

    /** Records uploaded as the patient's band app sends them. */
    static void upload(String token, String kind, JsonObject... records) throws Exception {
        JsonArray list = new JsonArray();
        for (JsonObject record : records) {
            list.add(record);
        }
        JsonObject body = new JsonObject();
        body.addProperty("user_token", token);
        body.add(kind, list);
        DirectoryTest.request("POST", "/api/v5/patient/" + kind + ".json", body);
    }
}
