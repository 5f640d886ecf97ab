/*
 * Checks how the app reacts to its connection, in three scenarios run under Robolectric. A sign-in
 * made while the backend is stopped must show the network error text. An event pushed over the
 * backend's realtime channel must reach a listener registered with RealtimeEventManager. Switching
 * the shadowed active network from Wi-Fi to mobile must start and then stop
 * DownloadResourceService. All three use the backend field and the waitUntil polling from
 * AppTestSupport, and the first test restarts that backend so later tests can still reach it.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.listener.RealtimeEventManager;

import com.google.gson.JsonObject;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.service.DownloadResourceService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectionTest extends AppTestSupport {

    @Test
    public void lostConnectionShowsTheNetworkMessage() throws Exception {
        // The test walks the real screens: the role screen opens first, and its log-in button
        // leads to the sign-in screen that next returns.
        Activity roles = launch();
        roles.findViewById(R.id.log_in_btn).performClick();
        Activity signIn = next(roles);
        ((EditText) signIn.findViewById(R.id.account_input)).setText("lost@example.com");
        ((EditText) signIn.findViewById(R.id.password_input)).setText("secret1");
        // The backend is stopped only after the fields are filled, so the click on start sends the
        // first request that meets a closed port.
        backend.stop();
        try {
            signIn.findViewById(R.id.start_btn).performClick();
            TextView description = signIn.findViewById(R.id.description_txt);
            // The description starts empty, so any text means the failed request has reported
            // back; only then is the exact text compared.
            waitUntil(() -> description.getText().length() > 0);
            assertEquals(signIn.getString(R.string.error_network_issue), description.getText().toString());
        } finally {
            // The backend restarts on the port read back from baseUrl, inside finally, so later
            // tests find it at the address the app already uses even when an assertion fails.
            backend.start(URI.create(backend.baseUrl()).getPort());
        }
    }

    @Test
    public void realtimeMessageReachesTheSignedInUser() throws Exception {
        signUp("patient", "live@example.com", "secret1");
        follow(StartTest.logIn("live@example.com", "secret1"));
        Context context = ApplicationProvider.getApplicationContext();
        long userId = SessionManager.getInstance(context).getUser().getId();
        // Events are emitted only once the backend marks the account online, meaning its realtime
        // connection is up.
        waitUntil(() -> backend.accounts.byId(userId).online);

        AtomicReference<Message> received = new AtomicReference<>();
        // received::set keeps the delivered Message, so the poll below ends on the first delivery.
        RealtimeEventManager.getInstance(context).addMessageListener(received::set);
        JsonObject message = new JsonObject();
        message.addProperty("id", 7);
        JsonObject sender = new JsonObject();
        // The sender id is the user's id plus 1000, so it is always a different user; for example,
        // user 5 hears from 1005.
        sender.addProperty("id", userId + 1000);
        sender.addProperty("full_name", "The clinic");
        message.add("sender", sender);
        message.addProperty("sender_id", userId + 1000);
        message.addProperty("receiver_id", userId);
        message.addProperty("content", "Hello from the clinic");
        backend.realtime.emit(userId, "new_message", message);
        waitUntil(() -> received.get() != null);
        assertEquals("Hello from the clinic", received.get().getContent());
    }

    @Test
    public void wifiFetchesTheMissingVitalsVideosAndLeavingItStops() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The shadow ConnectivityManager now reports a connected Wi-Fi network, and the broadcast
        // tells the app's receivers that connectivity changed.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the receivers before the started-service queue is read.
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadResourceService.class.getName(), download.getComponent().getClassName());
        assertTrue(download.getStringExtra("X_URL").endsWith(".mp4"));

        // Moving to a mobile network and broadcasting again must stop the same download service.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(DownloadResourceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
