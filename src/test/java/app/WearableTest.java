/*
 * Robolectric tests of the band features. A Band from stubs.band advertises on a shadowed
 * Bluetooth adapter and is found, paired and synced; the profile's band page, the health screen
 * and the chart must then show values computed from its records or from records uploaded straight
 * to the backend. phone() prepares the device before any scan, pairFromDrawer walks from the
 * drawer to the pairing screen, and tests that start already paired write the app's stored pairing
 * through AppCache keys. Results are read from views, from the texts captured while a chart draws,
 * and from the backend's last_timestamp endpoint. Tests that move the default time zone restore it
 * in finally.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.velnevio.ringmd.screens.account.ProfileActivity;
import com.velnevio.ringmd.screens.account.WearableFragment;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.device.AvailableDevicesActivity;
import com.velnevio.ringmd.screens.device.BandSettingActivity;
import com.velnevio.ringmd.screens.device.BandSetupInstructionsActivity;
import com.velnevio.ringmd.screens.device.HowToWearActivity;
import com.velnevio.ringmd.service.RingDFUService;
import com.velnevio.ringmd.screens.device.BandUnitSettingActivity;
import com.velnevio.ringmd.screens.device.HealthActivity;

import app.cache.AppCache;
import app.ring.vital.BluetoothLeService;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.band.Band;

public class WearableTest extends AppTestSupport {

    /**
     * The address the band advertises and the one written into the stored pairing; the pairing row
     * and the DFU intent are both compared with it.
     */
    static final String BAND = "C0:FF:EE:00:00:01";

    /**
     * From the drawer, the patient's band is found, paired and synced; the band page and each
     * chart mode show the vitals the backend holds, averaged over the records holding them, in °C
     * and in °F, with the placeholder where no temperature is held.
     */
    @Test
    public void bandFoundPairedAndSynced() throws Exception {
        // Epoch seconds, cut to int like the record times built from it.
        int now = (int) (System.currentTimeMillis() / 1000);
        // a zone where it is about noon: the last hour is today's, this week's, month's and year's
        TimeZone zone = TimeZone.getDefault();
        // now / 3600 % 24 is the current UTC hour h, and the zone GMT+(12 − h) puts local time at
        // 12:xx; for h = 3 it is GMT+9, for h = 20 it is GMT-8. The offsets stay between +12 and
        // −11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - now / 3600 % 24)));
        JsonObject patient = DirectoryTest.signUpIn("patient", "Band Wearer");
        Activity home = follow(StartTest.logIn(patient.get("email").getAsString(), "secret1"));
        String token = patient.get("authentication_token").getAsString();
        phone(true);
        // The start of the previous full hour. With local time 12:xx this is 11:00 local, so every
        // record built from it falls on today.
        int hour = now - now % 3600 - 3600;
        backend.vitals.publishFirmware("1.3", new byte[]{1});
        // the hour's first quarter holds no readings
        Band band = new Band("RingMD Vital", BAND).battery(80).firmware("1.3").record(hour, 0, 0, 0)
                .record(hour + 900, 120, 70, 364).record(hour + 1800, 80, 74, 366).record(hour + 2700, 40, 78, 368)
                .sleep(hour - 8 * 3600, 1, 7 * 3600 + 125);
        // The records above trace to the asserted figures: steps 120 + 80 + 40 = 240, heart rate
        // (70 + 74 + 78) / 3 = 74 and temperature (364 + 366 + 368) / 3 = 366 tenths, shown as
        // 36.6. The live 78 and 36.8 are the last record's, and the all-zero first record must not
        // lower the averages.
        band.advertise();
        // band.stop and the zone restore in finally run even on failure, so a still-advertising
        // band or the noon zone cannot leak into other tests.
        try {
            Activity profile = pairFromDrawer(home);
            TextView status = profile.findViewById(R.id.status_txt);
            waitUntil(() -> profile.getString(R.string.synced).contentEquals(status.getText()));
            assertEquals("80%", ((TextView) profile.findViewById(R.id.battery_txt)).getText().toString());
            String last = "/api/v5/patient/%s/last_timestamp.json?user_token=" + token;
            // The sleep segment lasts 7 × 3600 + 125 = 25325 s, that is 422 min 5 s, and its
            // reported end is expected at hour − 8 h + 423 min. The vitals' last time is the last
            // record's, hour + 2700.
            waitUntil(() -> lastTime(String.format(last, "vitals")) == hour + 2700
                    && lastTime(String.format(last, "sleep_vitals")) == hour - 8 * 3600 + 423 * 60);
            // the band runs the latest firmware: no update is offered
            waitUntil(() -> AppCache.getInstance(profile).getFirmwareVersion() != null);
            // The backend published 1.3, the same version the band reports. The fetched version
            // must be known before the missing prompt counts, or the check would pass with nothing
            // compared yet.
            assertNull(firmwarePrompt(profile));
            // the band's heart rate and temperature now; today's averages and steps, the synced ones counted once
            TextView steps = profile.findViewById(R.id.steps_txt);
            // Steps are waited for first; the other tiles are read directly once that figure is
            // shown.
            waitUntil(() -> "240".equals(steps.getText().toString()));
            assertEquals("78", ((TextView) profile.findViewById(R.id.live_heart_rate_txt)).getText().toString());
            assertEquals("36.8", ((TextView) profile.findViewById(R.id.live_temperature_txt)).getText().toString());
            assertEquals("74", ((TextView) profile.findViewById(R.id.avg_heart_rate_txt)).getText().toString());
            assertEquals("36.6", ((TextView) profile.findViewById(R.id.avg_temperature_txt)).getText().toString());

            profile.findViewById(R.id.heart_rate_container).performClick();
            Activity chart = next(profile);
            TextView heartRate = chart.findViewById(R.id.heart_rate_txt);
            waitUntil(() -> "74".equals(heartRate.getText().toString()));
            assertEquals("36.6", ((TextView) chart.findViewById(R.id.temperature_txt)).getText().toString());
            assertEquals("240", ((TextView) chart.findViewById(R.id.steps_txt)).getText().toString());
            // day, week, month and year: one column holds the hour's records
            TabLayout tabs = chart.findViewById(R.id.tab);
            View columns = chart.findViewById(R.id.chart_view);
            // Each tab is checked in all three tile modes. Heart rate is clicked last, so the next
            // tab starts in the mode its wait looks for.
            for (int duration = 0; duration < 4; duration++) {
                tabs.getTabAt(duration).select();
                waitUntil(() -> drawn(columns).contains("74 bpm"));
                if (duration == 1) {
                    // the week's columns from Monday: today's holds the hour's records and is named by its day
                    int days = LocalDate.now().getDayOfWeek().getValue();
                    assertEquals("74 bpm", drawn(columns).get(days - 1));
                    assertEquals(LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US).toUpperCase(Locale.US),
                            drawn(columns).get(2 * days - 1));
                }
                chart.findViewById(R.id.temperature_container).performClick();
                // There is no wait after these clicks, so switching the tile must redraw the chart
                // from data it already holds.
                assertTrue(drawn(columns).contains("36.6 \u00b0C"));
                chart.findViewById(R.id.steps_container).performClick();
                assertTrue(drawn(columns).contains("240"));
                chart.findViewById(R.id.heart_rate_container).performClick();
            }
            // °F chosen in the band's settings, opened from the page
            TextView settingsRow = profile.findViewById(R.id.pair_setting_txt);
            assertEquals(View.VISIBLE, settingsRow.getVisibility());
            settingsRow.performClick();
            Activity settings = next(profile);
            settings.findViewById(R.id.change_units_container).performClick();
            next(settings).findViewById(R.id.unit_fahrenheit).performClick();
            // the health screen in °F: the hour's temperature converted, each empty column's placeholder
            View temperatureTile = profile.findViewById(R.id.temperature_container);
            assertTrue(temperatureTile.isShown());
            temperatureTile.performClick();
            Activity fahrenheit = next(profile);
            TextView temperature = fahrenheit.findViewById(R.id.temperature_txt);
            // Once °F is chosen, 36.6 °C × 9/5 + 32 = 97.88, shown as 97.9.
            waitUntil(() -> "97.9".equals(temperature.getText().toString()));
            assertEquals("Your latest temperature is 97.9 \u00b0F.", ((TextView) fahrenheit.findViewById(R.id.temperature_description)).getText().toString());
            View fColumns = fahrenheit.findViewById(R.id.chart_view);
            for (int duration = 0; duration < 4; duration++) {
                ((TabLayout) fahrenheit.findViewById(R.id.tab)).getTabAt(duration).select();
                waitUntil(() -> drawn(fColumns).contains("97.9 \u00b0F"));
                // In °F, every tab must draw the converted value and also the -- placeholder for
                // at least one column without temperature.
                assertTrue(drawn(fColumns).contains("--"));
            }
            // opened again just after midnight (the hour's records are yesterday's), the page connects
            // again and syncs this first hour's record, which holds no temperature: the band's live
            // readings in °F, no average yet, the band's counter holds no synced steps
            int midnight = (int) (System.currentTimeMillis() / 1000 / 3600 * 3600);
            // 12 − (H + 12) % 24 is −H when H < 12 and 24 − H otherwise, so local time becomes
            // 00:xx either way: H = 5 gives GMT-5, and H = 20 gives GMT+4. The earlier hour's
            // records then lie on the previous local day.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - (midnight / 3600 % 24 + 12) % 24)));
            // This record holds only its second value, 78. With no temperature held today the
            // average tile must show --, while the live 36.8 °C becomes 36.8 × 9/5 + 32 = 98.24,
            // shown as 98.2.
            band.record(midnight, 0, 78, 0);
            drawer(home).findViewById(R.id.avatar).performClick();
            Activity again = next(home);
            ViewPager pages = again.findViewById(R.id.pager);
            waitUntil(() -> pages.getAdapter() != null);
            pages.setCurrentItem(1);
            TextView state = again.findViewById(R.id.status_txt);
            waitUntil(() -> again.getString(R.string.synced).contentEquals(state.getText()));
            assertEquals("0", ((TextView) again.findViewById(R.id.steps_txt)).getText().toString());
            assertEquals("78", ((TextView) again.findViewById(R.id.live_heart_rate_txt)).getText().toString());
            assertEquals("98.2", ((TextView) again.findViewById(R.id.live_temperature_txt)).getText().toString());
            assertEquals("\u00b0F", ((TextView) again.findViewById(R.id.live_temperature_unit_txt)).getText().toString());
            assertEquals("--", ((TextView) again.findViewById(R.id.avg_temperature_txt)).getText().toString());
            // the health screen's description of today shows the placeholder too
            assertTrue(again.findViewById(R.id.temperature_container).isShown());
            again.findViewById(R.id.temperature_container).performClick();
            Activity today = next(again);
            TextView heartRateToday = today.findViewById(R.id.heart_rate_txt);
            waitUntil(() -> "78".equals(heartRateToday.getText().toString()));
            assertEquals("Your latest temperature is -- \u00b0F.", ((TextView) today.findViewById(R.id.temperature_description)).getText().toString());
        } finally {
            band.stop();
            TimeZone.setDefault(zone);
        }
    }

    /** The vitals and sleep the backend keeps for the patient fill the health screen's tiles. */
    @Test
    public void healthScreenShowsTodaysVitalsAndSleep() throws Exception {
        JsonObject patient = DirectoryTest.signUpIn("patient", "Band Patient");
        follow(StartTest.logIn(patient.get("email").getAsString(), "secret1"));
        String token = patient.get("authentication_token").getAsString();
        int now = (int) (System.currentTimeMillis() / 1000);
        // The two recent records give heart rate (70 + 76) / 2 = 73, steps 100 + 50 = 150 and
        // temperature (365 + 367) / 2 = 366 tenths, shown as 36.6. The two-day-old record, with
        // far larger values, must stay out of today's tiles.
        upload(token, "vitals", vital(now - 60, 70, 365, 100), vital(now - 30, 76, 367, 50),
                vital(now - 2 * 86400, 120, 390, 9000));
        // last night's sleep, begun after midnight so that it counts as today's at any hour
        int midnight = (int) (LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
        upload(token, "sleep_vitals", sleep(midnight + 9 * 3600, 480, 1), sleep(midnight + 9 * 3600 + 60, 30, 2));

        // HealthActivity is opened directly, with no band paired or advertising in this test, so
        // its tiles can only come from the uploads.
        Activity health = open(HealthActivity.class, new Intent(ApplicationProvider.getApplicationContext(), HealthActivity.class));
        TextView heartRate = health.findViewById(R.id.heart_rate_txt);
        TextView hours = health.findViewById(R.id.hour_txt);
        // Both uploads must be reflected, the vitals in the heart rate and the sleep in the hours,
        // before the remaining tiles are read.
        waitUntil(() -> "73".equals(heartRate.getText().toString()) && "7".equals(hours.getText().toString()));
        assertEquals("150", ((TextView) health.findViewById(R.id.steps_txt)).getText().toString());
        assertEquals("36.6", ((TextView) health.findViewById(R.id.temperature_txt)).getText().toString());
        assertEquals("30", ((TextView) health.findViewById(R.id.minutes_txt)).getText().toString());
    }

    /** The band settings rows open (how to wear shows the instructions); units picked there are stored at once; removing the band forgets it. */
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
        // The shadowed adapter's device at the stored address is given the same name, so a name
        // read from Bluetooth matches the stored one.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).setName("ringmd band");

        Activity settings = open(BandSettingActivity.class, new Intent());
        // no firmware known yet: no update is offered; the setup rows open their screens
        assertEquals(View.GONE, settings.findViewById(R.id.upgrade_container).getVisibility());
        assertEquals("How to wear ringmd band Health band", ((TextView) settings.findViewById(R.id.how_to_wear_txt)).getText().toString());
        settings.findViewById(R.id.how_to_wear_container).performClick();
        Activity wear = next(settings);
        assertTrue(wear instanceof HowToWearActivity);
        assertTrue(ProfilesTest.texts(wear.findViewById(android.R.id.content)).contains(wear.getString(R.string.how_to_wear_instructions)));
        settings.findViewById(R.id.setup_instruction_container).performClick();
        assertTrue(next(settings) instanceof BandSetupInstructionsActivity);
        settings.findViewById(R.id.change_units_container).performClick();
        Activity units = next(settings);
        assertTrue(units instanceof BandUnitSettingActivity);
        units.findViewById(R.id.unit_fahrenheit).performClick();
        units.findViewById(R.id.unit_miles).performClick();
        // Both unit choices are asserted right after the clicks with no wait, so they must be
        // written synchronously; the cache reports them through getRefreshToken ("f") and
        // getDeviceToken ("mi").
        assertEquals("f", cache.getRefreshToken());
        assertEquals("mi", cache.getDeviceToken());

        // Removing must both finish the settings screen and leave WearableDeviceManager with no
        // paired device.
        settings.findViewById(R.id.remove_container).performClick();
        assertTrue(settings.isFinishing());
        assertNull(devices.getPairedDevice());
    }

    /** A firmware newer than the band's is offered, downloaded from the backend's address and handed to the DFU service. */
    @Test
    public void firmwareNewerThanTheBandsIsOffered() throws Exception {
        JsonObject patient = DirectoryTest.signUpIn("patient", "Band Updater");
        follow(StartTest.logIn(patient.get("email").getAsString(), "secret1"));
        phone(true);
        // The bytes published as version 1.3; the file handed to the DFU service must hold exactly
        // these.
        byte[] firmware = {0x50, 0x4b, 5, 6, 1, 3};
        backend.vitals.publishFirmware("1.3", firmware);
        // The band reports 1.2, older than the published 1.3, which is the case that raises the
        // prompt.
        Band band = new Band("RingMD Vital", BAND).firmware("1.2");
        // paired before, as the app keeps it
        AppCache cache = AppCache.getInstance(ApplicationProvider.getApplicationContext());
        cache.putCustom(WearableDeviceManager.TAG, "KEY_DEVICE_NAME", "RingMD Vital");
        cache.putCustom(WearableDeviceManager.TAG, "KEY_DEVICE_TYPE", "RING_VITAL");
        cache.putCustom(WearableDeviceManager.TAG, "KEY_MAC_ADDRESS", BAND);

        // the profile's second page: the band connects and reads its firmware version
        Activity profile = open(ProfileActivity.class, new Intent(ApplicationProvider.getApplicationContext(), ProfileActivity.class));
        ViewPager pager = profile.findViewById(R.id.pager);
        waitUntil(() -> pager.getAdapter() != null);
        pager.setCurrentItem(1);
        // firmwarePrompt returns null until the dialog's view exists, so the click below always
        // has a view to search.
        waitUntil(() -> firmwarePrompt(profile) != null);
        firmwarePrompt(profile).getView().findViewById(R.id.dlg_btn_positive).performClick();
        Application app = ApplicationProvider.getApplicationContext();
        // A one-element array lets the lambda store the intent, since a lambda may only capture
        // effectively final locals.
        Intent[] started = new Intent[1];
        waitUntil(() -> {
            // Every started service intent is drained; the last one for RingDFUService is kept and
            // the others are dropped.
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                if (RingDFUService.class.getName().equals(service.getComponent().getClassName())) {
                    started[0] = service;
                }
            }
            return started[0] != null;
        });
        Intent dfu = started[0];
        // The DFU intent must target the paired band and name a local file ending in 1.3.zip whose
        // content equals the published bytes.
        assertEquals(BAND, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        File zip = new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertTrue(zip.getName().endsWith("1.3.zip"));
        assertTrue(Arrays.equals(firmware, Files.readAllBytes(zip.toPath())));
    }

    /** Pairing state checks: with Bluetooth off the pairing screen says so; turned on, a scan finds no band. */
    @Test
    public void noBandFoundOnceBluetoothIsOn() throws Exception {
        JsonObject patient = DirectoryTest.signUpIn("patient", "Band Seeker");
        follow(StartTest.logIn(patient.get("email").getAsString(), "secret1"));
        // Bluetooth starts off, so the pairing screen must show bluetooth_off and the turn-on
        // control.
        phone(false);
        Activity devices = open(AvailableDevicesActivity.class, new Intent());
        TextView message = devices.findViewById(R.id.empty);
        waitUntil(() -> devices.getString(R.string.bluetooth_off).contentEquals(message.getText()));
        assertEquals(View.VISIBLE, devices.findViewById(R.id.turn_on_config).getVisibility());

        // The turn-on control comes before the scan. No Band is advertising in this test, so the
        // message must pass from scanning to no_devices_found.
        devices.findViewById(R.id.turn_on_config).performClick();
        devices.findViewById(R.id.scan_btn).performClick();
        waitUntil(() -> devices.getString(R.string.scanning_connected_devices).contentEquals(message.getText()));
        waitUntil(() -> devices.getString(R.string.no_devices_found).contentEquals(message.getText()));
    }

    /** From the home screen's drawer, the band page pairs the band advertising; gives the profile it shows on. */
    static Activity pairFromDrawer(Activity home) throws Exception {
        drawer(home).findViewById(R.id.avatar).performClick();
        Activity profile = next(home);
        ViewPager pager = profile.findViewById(R.id.pager);
        // The band page is the pager's second item; ViewPager ignores setCurrentItem while its
        // adapter is null, hence the wait.
        waitUntil(() -> pager.getAdapter() != null);
        pager.setCurrentItem(1);
        profile.findViewById(R.id.pair_setting_txt).performClick();
        Activity devices = next(profile);
        assertTrue(devices instanceof AvailableDevicesActivity);
        ListView list = devices.findViewById(R.id.devices_list);
        // Exactly one row is expected: the band the calling test set advertising.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The row is built from the adapter directly, so the check does not depend on the ListView
        // having laid out its children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("RingMD Vital (" + BAND + ")", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        // Allowing access must finish the pairing screen at once; its result is then handed back
        // to the profile by returnResult.
        row.findViewById(R.id.allow_access_btn).performClick();
        assertTrue(devices.isFinishing());
        returnResult(profile, devices);
        return profile;
    }

    /** The test's phone: BLE, location on and allowed, Bluetooth on or off; it binds the app's GATT service as its manifest declares. */
    static void phone(boolean bluetoothOn) {
        Application app = ApplicationProvider.getApplicationContext();
        // Each line sets one device condition: the BLE feature, the location and Bluetooth-admin
        // permissions, the GPS provider and the adapter state.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // Robolectric.setupService creates the real BluetoothLeService. Registering its binder for
        // that component makes the app's bindService calls for it connect to this instance.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    private static int lastTime(String path) {
        try {
            JsonObject answer = request("GET", path, null).getAsJsonObject();
            // A JSON null time is read as 0, which never equals the positive times the callers
            // wait for.
            return answer.get("time").isJsonNull() ? 0 : answer.get("time").getAsInt();
        } catch (Exception e) {
            // Failures become an unchecked AssertionError, so lastTime needs no throws clause and
            // can be called inside the wait conditions.
            throw new AssertionError(e);
        }
    }

    /** The texts the chart draws. */
    private static List<String> drawn(View chart) {
        List<String> texts = new ArrayList<>();
        // Only the drawText(String, float, float, Paint) overload is overridden, so texts drawn
        // through other overloads are not captured; the list keeps drawing order. createBitmap
        // rejects a zero size, so the chart must already be laid out.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** The firmware update prompt of the wearable page, once shown. */
    private static BaseRingDialog firmwarePrompt(Activity profile) {
        // Only the first WearableFragment found is searched, and a prompt whose view does not
        // exist yet counts as not shown.
        for (Fragment page : ((FragmentActivity) profile).getSupportFragmentManager().getFragments()) {
            if (page instanceof WearableFragment) {
                Fragment prompt = page.getChildFragmentManager().findFragmentByTag("BaseRingDialog_fw");
                return prompt != null && prompt.getView() != null ? (BaseRingDialog) prompt : null;
            }
        }
        return null;
    }

    /**
     * One vitals record with an epoch-second time. As the health test's numbers show, tp is in
     * tenths of a degree Celsius: 365 and 367 average to 36.6.
     */
    static JsonObject vital(int time, int hr, int tp, int st) {
        JsonObject vital = new JsonObject();
        vital.addProperty("time", time);
        vital.addProperty("hr", hr);
        vital.addProperty("tp", tp);
        vital.addProperty("st", st);
        return vital;
    }

    /**
     * One sleep segment, given by its end time, its length in minutes and its type.
     */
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
        // The records go under the key kind, which is also the path segment, so "vitals" and
        // "sleep_vitals" match the last_timestamp paths that lastTime reads.
        JsonObject body = new JsonObject();
        body.addProperty("user_token", token);
        body.add(kind, list);
        request("POST", "/api/v5/patient/" + kind + ".json", body);
    }
}
