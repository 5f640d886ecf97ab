package app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.listener.RealtimeEventManager;

import com.google.gson.JsonObject;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.evideodoc.R;

import org.junit.Test;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectionTest extends AppTestSupport {

    @Test
    public void lostConnectionShowsTheNetworkMessage() throws Exception {
        Activity roles = launch();
        roles.findViewById(R.id.log_in_btn).performClick();
        Activity signIn = next(roles);
        ((EditText) signIn.findViewById(R.id.account_input)).setText("lost@example.com");
        ((EditText) signIn.findViewById(R.id.password_input)).setText("secret1");
        backend.stop();
        try {
            signIn.findViewById(R.id.start_btn).performClick();
            TextView description = signIn.findViewById(R.id.description_txt);
            waitUntil(() -> description.getText().length() > 0);
            assertEquals(signIn.getString(R.string.error_network_issue), description.getText().toString());
        } finally {
            backend.start(URI.create(backend.baseUrl()).getPort());
        }
    }

    @Test
    public void realtimeMessageReachesTheSignedInUser() throws Exception {
        signUp("patient", "live@example.com", "secret1");
        follow(StartTest.logIn("live@example.com", "secret1"));
        Context context = ApplicationProvider.getApplicationContext();
        long userId = SessionManager.getInstance(context).getUser().getId();
        waitUntil(() -> backend.accounts.byId(userId).online);

        AtomicReference<Message> received = new AtomicReference<>();
        RealtimeEventManager.getInstance(context).addMessageListener(received::set);
        JsonObject message = new JsonObject();
        message.addProperty("id", 7);
        JsonObject sender = new JsonObject();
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
}
