/*
 * Receives Firebase Cloud Messaging pushes and, only while a user is logged in, turns them into
 * app events. A payload under the key default is a JSON string whose GCM member is itself a JSON
 * string. Its data object goes to RealtimeEventManager when collapse_key is PhoneCall, and
 * otherwise to NotificationHandler.handle as a RingNotification. Pushes with title, message and
 * url keys instead become news notifications. onDestroy releases the handlers shared through
 * NotificationHandler.
 */
package com.velnevio.ringmd.notification;

import app.listener.RealtimeEventManager;
import app.util.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.RingNotification;
import com.velnevio.ringmd.service.RingInstanceIdFcmService;

import java.util.Map;

public class RingMessagingFcmService extends FirebaseMessagingService {
    private JsonParser gson = new JsonParser();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        if (data == null) {
            return;
        }
        SessionManager sessionManager = SessionManager.getInstance(this);
        // Pushes that arrive while logged out are dropped without being stored.
        if (!sessionManager.isLoggedIn()) {
            return;
        }
        String jsonData = data.get("default");
        if (jsonData != null) {
            try {
                // The "GCM" entry holds the actual message as a JSON string
                String gcm = gson.parse(jsonData).getAsJsonObject().get("GCM").getAsString();
                JsonObject gcmObject = gson.parse(gcm).getAsJsonObject();
                JsonObject dataElem = gcmObject.getAsJsonObject("data");
                // A missing collapse_key becomes an empty string, which sends the message down the
                // notification path.
                String collapseKey = gcmObject.has("collapse_key") ? gcmObject.get("collapse_key").getAsString() : "";
                if (collapseKey.equalsIgnoreCase("PhoneCall")) {
                    String msg = dataElem.has("message") ? dataElem.get("message").getAsString() : "";
                    String cause = dataElem.has("cause") ? dataElem.get("cause").getAsString() : "";
                    RealtimeEventManager eventManager = RealtimeEventManager.getInstance(this);
                    eventManager.notifyPhoneCallEvent(msg, cause);
                } else {
                    NotificationHandler.handle(this, RingNotification.fromJSON(this, dataElem));
                }
            } catch (Exception ex) {
                Logger.logDebug("RingMessagingFcmService", ex.toString());
            }
        } else {
            // All three keys must be present; otherwise the push is ignored.
            if (data.containsKey("title") && data.containsKey("message") && data.containsKey("url")) {
                RingNotification notification = new RingNotification();
                notification.setType("news");
                notification.setTitle(data.get("title"));
                notification.setContent(data.get("message"));
                notification.setUrl(data.get("url"));
                NotificationHandler.handle(this, notification);
            }
        }
    }

    /** firebase-messaging 20 reports a new token here, where firebase-iid told RingInstanceIdFcmService. */
    @Override
    public void onNewToken(String token) {
        new RingInstanceIdFcmService(this).onTokenRefresh();
    }

    @Override
    public void onDestroy() {
        // Releases the shared handlers before the service is torn down.
        NotificationHandler.releaseAll();
        super.onDestroy();
    }
}
