/*
 * Checks the app's background work on a Robolectric device against the stub backend: how the
 * device's FCM token gets registered for the signed-in user, and how a Wi-Fi connection makes the
 * app download its animations. Each push test first calls device(), so the Play services checks
 * pass and firebase finds a stored token instead of asking Play services for one. owner() reads
 * back from the backend which account that token now belongs to. The tests poll with waitUntil,
 * because registration and downloads finish on other threads.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.test.core.app.ApplicationProvider;

import app.util.ResourceHelper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.notification.RingMessagingFcmService;
import com.velnevio.ringmd.service.DownloadResourceService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.backend.Accounts;

/** The app's background work: the push registration of the device, the animations it fetches on Wi-Fi. */
public class BackgroundServicesTest extends AppTestSupport {

    /** The device's FCM token; it stays the device's whoever signs in on it. */
    private static final String FCM_TOKEN = "fcm-device-token";

    @Test
    public void homeRegistersTheDeviceAndSignsItsCallsWithTheDevicesToken() throws Exception {
        // Must come before sign-in, so the push code finds Play services usable and the stored
        // token when the home screen starts registering.
        device();
        signUp("patient", "device-home@example.com", "secret1");
        Activity signIn = StartTest.logIn("device-home@example.com", "secret1");
        waitUntil(signIn::isFinishing);
        SessionManager session = SessionManager.getInstance(signIn);
        // Kept so the wait below can tell when the session has switched to a different access
        // token.
        String signInToken = session.getAuthToken();
        next(signIn);
        // owner() answers "" while no account holds the token, so this equals() call never meets a
        // null.
        waitUntil(() -> owner().equals("device-home@example.com"));
        // the app's calls now carry the device's access token, which stands for the patient
        Accounts.Account patient = backend.accounts.deviceOwner(FCM_TOKEN);
        // Passes only once the session token has changed and the backend maps the new token to the
        // very account registered for the device.
        waitUntil(() -> !session.getAuthToken().equals(signInToken) && backend.accounts.byToken(session.getAuthToken()) == patient);
    }

    @Test
    public void aNewTokenIsRegisteredForASignedInUserOnly() throws Exception {
        device();
        // FCM tells the app of a token while no screen of it is open: first with no one signed in
        // (registering nothing, the registration stays to be done), then once the user signed in
        Robolectric.buildService(RingMessagingFcmService.class).create().get().onNewToken(FCM_TOKEN);
        signUp("patient", "device-refresh@example.com", "secret1");
        Activity signIn = StartTest.logIn("device-refresh@example.com", "secret1");
        // The sign-in screen finishing marks the session as saved, so the second onNewToken call
        // sees a signed-in user.
        waitUntil(signIn::isFinishing);
        Robolectric.buildService(RingMessagingFcmService.class).create().get().onNewToken(FCM_TOKEN);
        waitUntil(() -> owner().equals("device-refresh@example.com"));
    }

    /**
     * Returns the email of the account the backend holds for the device's token, or "" when none
     * holds it yet.
     */
    static String owner() {
        Accounts.Account owner = backend.accounts.deviceOwner(FCM_TOKEN);
        return owner == null ? "" : owner.user.get("email").getAsString();
    }

    @Test
    public void onWifiTheAppFetchesItsAnimationsFromTheMediaHost() throws Exception {
        launch();
        Application app = ApplicationProvider.getApplicationContext();
        // A connected Wi-Fi network, so the app's connectivity receiver treats the device as on
        // Wi-Fi.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receiver for the broadcast, which is where the download services get started.
        ShadowLooper.idleMainLooper();
        // the system runs the downloads the app started
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (DownloadResourceService.class.getName().equals(started.getComponent().getClassName())) {
                // handleIntent runs the download on this thread; services of other classes are
                // skipped.
                Robolectric.buildIntentService(DownloadResourceService.class, started).create().handleIntent();
            }
        }
        // Seven animations; the wait below passes only when every one of them has a cached file
        // path.
        int[] animations = {R.drawable.img_posted_success, R.drawable.heart, R.drawable.thermometer,
                R.drawable.ic_call_data_heartrate, R.drawable.ic_call_data_temperature, R.drawable.step, R.drawable.sleep};
        waitUntil(() -> {
            for (int id : animations) {
                if (ResourceHelper.getCachedVideoPath(id) == null) {
                    return false;
                }
            }
            return true;
        });
        // The cached file holds exactly the bytes the media host served for the sleep animation.
        assertEquals("placeholder video sleep.mp4", new String(Files.readAllBytes(
                Paths.get(ResourceHelper.getCachedVideoPath(R.drawable.sleep))), StandardCharsets.UTF_8));
    }

    /**
     * The device as Google's services leave it: Play services and the Play Store installed and
     * signed with Google's key (as the Play services library knows it), and the FCM token that
     * Play services issued kept where firebase-iid keeps it (its store outlives a test, so the
     * token stays one). Under Robolectric no token can be had from Play services itself.
     */
    static void device() throws Exception {
        // Reads the first key in the array held by the static field zzx of zzh, gets its bytes
        // through zze's getBytes, and signs both packages with that key, so the library's
        // signature check accepts them.
        Application app = ApplicationProvider.getApplicationContext();
        Field known = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
        known.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Uses the version code the library itself declares, so the installed Play services
            // count as new enough.
            info.versionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        android.content.Context firebase = FirebaseApp.getInstance().getApplicationContext();
        // The app's own version code, written into the token entry as its appVersion.
        String version = Integer.toString(firebase.getPackageManager().getPackageInfo(firebase.getPackageName(), 0).versionCode);
        // commit() writes synchronously, so the token entry is on disk before any push code reads
        // it.
        firebase.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*", "{\"token\":\"" + FCM_TOKEN
                        + "\",\"appVersion\":\"" + version + "\",\"timestamp\":" + System.currentTimeMillis() + "}")
                .commit();
    }
}
