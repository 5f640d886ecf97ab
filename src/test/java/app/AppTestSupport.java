package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import app.api.RequestCallback;
import app.api.UserRequests;
import app.cache.AppCache;
import app.listener.RealtimeEventManager;

import com.google.firebase.FirebaseApp;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.datamodel.model.wearable.RingVital;
import com.velnevio.ringmd.datamodel.model.wearable.WearableDeviceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubs.backend.Backend;

/**
 * Runs the app under Robolectric against the backend replacement on 127.0.0.1 (one per class
 * loader: the app reads the setting when ApiEndpoints loads).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static Backend backend;
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) {
            backend = new Backend();
            System.setProperty("ringmd.api.base", backend.start(0));
            System.setProperty("ringmd.realtime.base", backend.realtimeUrl());
            System.setProperty("ringmd.media.base", backend.baseUrl());
            // no time server runs here: the app keeps the device clock
            System.setProperty("ringmd.ntp.hosts", "127.0.0.1");
        }
    }

    /**
     * Each test, a rerun too, starts as on a new device: on an empty backend at the same addresses,
     * with the app's process-wide state begun anew (the session, cache, realtime connection and
     * band singletons, the band scan's Bluetooth adapter, the file provider's roots).
     */
    @Before
    public void freshStart() throws ReflectiveOperationException {
        backend = backend.renew();
        Object[][] statics = {{SessionManager.class, "instance"}, {AppCache.class, "instance"},
                {RealtimeEventManager.class, "instance"}, {WearableDeviceManager.class, "instance"},
                {WearableDeviceManager.class, "pairedDevice"}, {RingVital.class, "mBluetoothAdapter"},
                {RingVital.class, "leScanCallback"}, {FileProvider.class, "sCache"}};
        for (Object[] field : statics) {
            java.lang.reflect.Field state = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            state.setAccessible(true);
            if (state.get(null) instanceof java.util.Map) {
                ((java.util.Map<?, ?>) state.get(null)).clear();
            } else {
                state.set(null, null);
            }
        }
    }

    /** What the system does from the manifest's FirebaseInitProvider, which Robolectric doesn't create. */
    @Before
    public void setUpDevice() {
        // the device's media stack plays the app's sounds (MediaPlayer.create)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Context context = ApplicationProvider.getApplicationContext();
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
    }

    /** The app keeps its session in static singletons, which outlive a test: log out as the app does. */
    @After
    public void logOut() throws InterruptedException {
        // the screens a test opened close first, unregistering their listeners from the app's
        // singletons as they do on a device
        for (ActivityController<? extends Activity> controller : opened) {
            if (!controller.get().isDestroyed()) {
                (shown.contains(controller) ? controller.pause().stop() : controller).destroy();
            }
        }
        opened.clear();
        shown.clear();
        Context context = ApplicationProvider.getApplicationContext();
        AtomicBoolean done = new AtomicBoolean();
        UserRequests.logoutUser(new RequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result, boolean cached) {
                done.set(true);
            }

            @Override
            public void onFailure(String error) {
                done.set(true);
            }
        });
        waitUntil(done::get);
        SessionManager.getInstance(context).signOut(context, null);
    }

    /** Runs the main looper while the app's background requests finish, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Opens the home's drawer with the toolbar's button, as a user does, and answers it once shown. */
    protected static View drawer(Activity home) throws InterruptedException {
        androidx.appcompat.widget.Toolbar bar = home.findViewById(R.id.toolbar);
        for (View button : bar.getTouchables()) {
            if (bar.getNavigationContentDescription().equals(button.getContentDescription())) {
                button.performClick();
            }
        }
        View drawer = home.findViewById(R.id.drawer);
        // the drawer slides open as frames are drawn: the clock runs on and each frame's scroll is taken
        waitUntil(() -> {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            home.findViewById(R.id.drawer_layout).computeScroll();
            return drawer.isShown();
        });
        return drawer;
    }

    /** Opens the screen that the given one started, as the system would. */
    protected static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Creates the screen and, unless it finished in onCreate (the system then goes no further), shows it. */
    protected static Activity open(Class<? extends Activity> screen, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
        opened.add(controller);
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            shown.add(controller);
        }
        return controller.get();
    }

    /** The user switches to another app: the shown screen pauses, saves its state and stops. */
    protected static void leave(Activity screen) {
        for (ActivityController<? extends Activity> controller : shown) {
            if (controller.get() == screen) {
                controller.pause().saveInstanceState(new android.os.Bundle()).stop();
                shown.remove(controller);
                return;
            }
        }
    }

    /** Hands the finished screen's result to the screen that started it. */
    protected static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Waits for the screen to start another one, and opens it. */
    protected static Activity follow(Activity from) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    /** Opens the app from its launcher and follows it to the first screen that stays. */
    protected static Activity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Opens the app's launcher screen with the given intent (a deep link, a notification). */
    protected static Activity launch(Intent intent) throws Exception {
        Activity screen = open(com.velnevio.ringmd.screens.MainActivity.class, intent);
        waitUntil(screen::isFinishing);
        return follow(screen);
    }

    /** Creates an account on the backend, as the sign-up of another device would. */
    protected static void signUp(String role, String email, String password) throws Exception {
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("role", role);
        user.addProperty("full_name", "Test " + role);
        user.addProperty("agree_on_terms", true);
        JsonObject root = new JsonObject();
        root.add("user", user);
        request("POST", "/api/v5.1/public/users.json", root);
    }

    /** A call to the backend, as another device or the provider's own app makes it. */
    protected static JsonElement request(String method, String path, JsonObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(path, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
