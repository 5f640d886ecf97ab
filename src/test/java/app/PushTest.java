/*
 * Drives the app's messaging service with JSON payloads and checks what becomes visible: a posted
 * notification, the activity the service starts, and what that activity does next. Each test first
 * signs up a doctor and a patient and logs the patient in, so the payload's user object matches an
 * account the backend knows. push wraps the payload in a nested envelope, builds a fresh service,
 * delivers one message and destroys it. videoCallPush adds call metadata, can empty the session's
 * foreground screens before pushing, and returns the next activity the application was asked to
 * start.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.MainActivity;
import com.velnevio.ringmd.screens.StaticPageActivity;
import com.velnevio.ringmd.notification.RingMessagingFcmService;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;
import com.velnevio.ringmd.screens.instantcall.IncomingDirectCallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Pushes as FCM hands them to the app's messaging service, and what the app makes of them. */
public class PushTest extends AppTestSupport {

    @Test
    public void messagePushIsPostedAsNotification() throws Exception {
        // The doctor JSON becomes the payload's user, so the notification title can be compared
        // with that doctor's full_name below.
        JsonObject doctor = signedInPatientAndDoctor("push-msg");
        JsonObject data = new JsonObject();
        data.addProperty("id", 7);
        data.addProperty("object_type", "Message");
        data.addProperty("action_object_id", 70);
        data.addProperty("message", "Your results are in");
        data.add("user", doctor);
        push(data);

        NotificationManager manager = (NotificationManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under a fixed id, so a notification posted under any other
        // id fails the assertNotNull.
        Notification posted = shadowOf(manager).getNotification(17);
        assertNotNull(posted);
        assertEquals("Your results are in", shadowOf(posted).getContentText().toString());
        assertEquals(doctor.get("full_name").getAsString(), shadowOf(posted).getContentTitle().toString());
    }

    @Test
    public void videoCallPushRingsAndPickingUpOpensTheCall() throws Exception {
        // With a patient screen in the foreground, the service starts the ringing screen directly.
        Intent ring = videoCallPush("push-call", false);
        assertEquals(IncomingDirectCallActivity.class.getName(), ring.getComponent().getClassName());
        Activity ringing = open(IncomingDirectCallActivity.class, ring);
        // Picking up must start the call screen with both ids from the push (55 from
        // action_object_id and 56 from meta_data's video_request_id) and finish the ringing
        // screen.
        ringing.findViewById(R.id.btn_pickup).performClick();
        Intent call = shadowOf(ringing).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(55, call.getLongExtra("X_VIDEO_CALL_ID", 0));
        assertEquals(56, call.getLongExtra("X_REQUEST_ID", 0));
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void callPushedWhileInBackgroundRingsThroughTheLauncherAndCanBeDeclined() throws Exception {
        Intent incoming = videoCallPush("push-decline", true);
        // In the background the push goes through MainActivity with an incoming-call action, and
        // MainActivity then hands off to the ringing screen.
        assertEquals(MainActivity.class.getName(), incoming.getComponent().getClassName());
        assertEquals("com.velnevio.ringmd.ACTION_INCOMING_CALL", incoming.getAction());
        Activity launcher = open(MainActivity.class, incoming);
        Activity ringing = follow(launcher);
        assertTrue(ringing instanceof IncomingDirectCallActivity);
        // the startup loads that finish after it open no second ringing screen
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of idling with 50 ms sleeps give about a second for loads started at
            // launch to finish and post their callbacks before the check below.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Nothing more may have been started from the launcher after the ringing screen.
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
        // Cleared so that the check after the hang-up click sees only starts caused by that click.
        shadowOf(ringing).clearNextStartedActivities();
        ringing.findViewById(R.id.btn_hangup).performClick();
        assertTrue(ringing.isFinishing());
        // Declining finishes the ringing screen without opening any call screen.
        assertEquals(null, shadowOf(ringing).getNextStartedActivity());
    }

    @Test
    public void newsPushOpensItsPageFromTheNotification() throws Exception {
        signedInPatientAndDoctor("push-news");
        JsonObject data = new JsonObject();
        data.addProperty("id", 9);
        data.addProperty("object_type", "news");
        data.addProperty("title", "Flu season");
        data.addProperty("message", "Get your shot");
        data.addProperty("url", "https://app.telehealth.example/news/1");
        push(data);

        NotificationManager manager = (NotificationManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is a PendingIntent. Its saved Intent is launched as if
        // the notification were tapped, and it must open a page whose WebView loads the payload's
        // url.
        Activity page = launch(shadowOf(shadowOf(manager).getNotification(47).contentIntent).getSavedIntent());
        assertTrue(page instanceof StaticPageActivity);
        assertEquals("https://app.telehealth.example/news/1", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Signs a patient in on this device; gives a doctor's account as the backend shows it. */
    private static JsonObject signedInPatientAndDoctor(String name) throws Exception {
        // The doctor signs in only to learn the account id. The patient signs up and logs in last,
        // so the device's session belongs to the patient.
        signUp("doctor", name + "-doctor@example.com", "secret1");
        long doctorId = AppointmentsTest.signIn(name + "-doctor@example.com").get("id").getAsLong();
        signUp("patient", name + "-patient@example.com", "secret1");
        follow(StartTest.logIn(name + "-patient@example.com", "secret1"));
        return backend.accounts.view(backend.accounts.byId(doctorId));
    }

    /** A doctor's video call pushed to the signed-in patient; gives the screen the app starts. */
    private static Intent videoCallPush(String name, boolean inBackground) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("id", 8);
        data.addProperty("object_type", "VideoCall");
        data.addProperty("action_object_id", 55);
        data.addProperty("message", "Dr. calling");
        data.add("user", signedInPatientAndDoctor(name));
        if (inBackground) {
            // the app's last screen left the foreground
            SessionManager session = SessionManager.getInstance(ApplicationProvider.getApplicationContext());
            // Registering and then unregistering a throwaway activity leaves no registered screen
            // in the session.
            Activity top = Robolectric.setupActivity(Activity.class);
            session.registerActivity(top, null);
            session.unregisterActivity(top);
        }
        // meta_data carries the request id that the call screen receives as X_REQUEST_ID.
        JsonObject meta = new JsonObject();
        meta.addProperty("video_request_id", 56);
        data.add("meta_data", meta);
        push(data);
        // The started intent is read from the application's shadow, which records activities
        // started through the application context. The assertion fails the test if no screen was
        // started.
        Intent started = shadowOf((android.app.Application) ApplicationProvider.getApplicationContext())
                .getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    /** The envelope the push service wraps a notification in: "default" → "GCM" → data. */
    private static void push(JsonObject data) {
        // The data object is serialized to a string under GCM, and that object is serialized again
        // under default. The payload therefore reaches the service as a string nested inside a
        // string.
        JsonObject gcm = new JsonObject();
        gcm.add("data", data);
        JsonObject envelope = new JsonObject();
        envelope.addProperty("GCM", gcm.toString());
        ServiceController<RingMessagingFcmService> service = Robolectric.buildService(RingMessagingFcmService.class).create();
        service.get().onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("default", envelope.toString()).build());
        // Destroying the service after its single message means each push runs on a fresh
        // instance.
        service.destroy();
    }
}
