/*
 * Maintains one Socket.IO connection for the signed-in user and turns server events into state
 * changes and main-thread callbacks for registered listeners. connect() creates the socket on
 * first use and attaches handlers chosen by the user's role: patients, doctors, and approved
 * doctors each get a different set. disconnect() detaches them by event name and resets local
 * state. The socket handlers share three pieces of state: connectionState with its retry
 * countdown, subscriptionStatus, and the pendingRequests list of incoming call requests. They
 * update that state, then post listener notifications through a Handler bound to the main looper.
 * Callers get the instance from getInstance and must call connect() before the emit methods that
 * use socket without a null check.
 */
package app.listener;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.cache.AppCache;
import app.api.ApiEndpoints;
import app.api.NotificationService;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.api.RequestService2;
import app.util.IntentUtils;
import app.util.Logger;
import app.util.NetworkMonitor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.socket.emitter.Emitter;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.screens.callrequest.InputAppointmentResultActivity;
import com.velnevio.ringmd.screens.conversation.ConversationDetailActivity;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallCallerActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallDoctorActivity;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ring.vital.SampleHistory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeEventManager
{
    /**
     * Holds only the application context taken in the constructor, so the static reference does
     * not keep an Activity alive; it is created lazily under lock in getInstance.
     */
    @SuppressLint ("StaticFieldLeak")
    private static RealtimeEventManager instance;
    /**
     * Guards instance creation, connect(), disconnect() and getConnectionState(); the socket
     * handlers write shared fields without taking it.
     */
    private final static Object lock = new Object();

    /**
     * Created once in connect() and never set back to null by disconnect(), so a later connect()
     * reuses the same socket and attaches the handlers again.
     */
    private Socket socket;

    /**
     * Obtained from RequestFacade.getGson() and used to turn socket JSON payloads, converted with
     * toString(), into model objects.
     */
    private Gson gson;
    private Context context;
    /**
     * Bound to the main looper, so every listener fan-out, the retry countdown and the
     * subscription timeout run on the main thread.
     */
    private Handler handler;

    /**
     * Receives subscriptionStatus values through onProgress whenever notifyStatusChanged runs, and
     * once immediately when added.
     */
    private List<ProgressListener> networkListeners = new ArrayList<>();

    /**
     * Told about assignments (onRequestAssigned) and removals (onProgressUpdate with a type code
     * and id); implementations of InstantRequestListener also get new, bulk and updated requests.
     */
    private List<RequestListener> instantRequestListeners = new ArrayList<>();
    /**
     * Incoming call requests for an approved doctor, kept free of duplicates by indexOf/equals
     * checks before insertion; the socket handlers and removeRequest synchronize on this list's
     * own monitor.
     */
    private final ArrayList<InstantRequest> pendingRequests = new ArrayList<>();

    private List<MessageListener> messageListeners = new ArrayList<>();

    private List<TimeListener> videoCallListeners = new ArrayList<>();

    private List<StatusListener> phoneCallListeners = new ArrayList<>();

    /**
     * Set by setCurrentRequest; requestStatusListener acts on it, forwarding it on an accepted
     * status and removing it by id on a cancelled one.
     */
    private InstantRequest currentRequest;

    // Subscription status: 1 unsubscribed, 2 subscribed, 4 idle / unsubscribing, 5 subscribing
    private int subscriptionStatus = 4;
    /**
     * Value restored by subscriptionTimeout when a subscribe or unsubscribe emitted by
     * updateSubscription gets no reply within 10 seconds; it starts as 1.
     */
    private int previousSubscriptionStatus = 1;

    // Network state: 0 idle, 1 connected, 2 disconnected, 3 connecting, 4 reconnecting
    private volatile int connectionState = 0;
    /**
     * Milliseconds of the current retry wait. errorListener sets it to 1000 and then doubles it up
     * to 5000, giving 1000, 2000, 4000, 5000, 5000 for successive errors. A successful connect
     * resets it to 0.
     */
    private volatile int retryDelay;
    /**
     * Milliseconds of retryDelay already counted down by reconnectRunnable; getSecondsUntilRetry
     * reports the remainder.
     */
    private volatile int retryElapsed;
    /**
     * Carries the network-state broadcast to outside receivers and to this class's own
     * networkReceiver, which connect() registers.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Vital
    private VitalListener sensorListener;

    /**
     * Runs on every connect, including reconnects, and sends the session user's JWT as an
     * "authenticate" event; the server's "authenticated" reply then drives subscription. The state
     * change, broadcast, backoff reset and countdown stop happen only when the state was not
     * already 1.
     */
    private Emitter.Listener connectListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            JSONObject data = new JSONObject();
            // Read fresh on each connect, so a reconnect sends the token of the user in session at
            // that moment.
            String token = SessionManager.getInstance(context).getUser().getJwtToken();
            try {
                data.put("token", token);
                socket.emit("authenticate", data);

                // connect() may already have set 1 for a socket that was connected, in which case
                // nothing is rebroadcast.
                if (connectionState != 1) {
                    connectionState = 1;
                    broadcastNetworkState();
                    // Zeroing the delay makes the next connection error restart the backoff at
                    // 1000 ms instead of continuing to double.
                    retryDelay = 0;
                    // Remove progress handler
                    handler.removeCallbacks(reconnectRunnable);
                }

            } catch (JSONException e) {
                Logger.logDebug("RealtimeEventManager", "send authenticate failed: " + e.getMessage());
            }
        }
    };

    /**
     * Attached to both connect_error and connect_timeout. It grows retryDelay, marks the state as
     * 2 (disconnected), and restarts the one-second countdown from zero elapsed.
     */
    private Emitter.Listener errorListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            Logger.logDebug("RealtimeEventManager", "Connection error");

            if (retryDelay == 0) {
                retryDelay = 1000;
            } else {
                // Exponential backoff =  MIN(retryDelay * 2, 5000)
                retryDelay *= 2;
                // From 4000 the doubling gives 8000, which is cut to 5000; this matches
                // options.reconnectionDelayMax set in connect().
                if (retryDelay > 5000) {
                    retryDelay = 5000;
                }
            }
            retryElapsed = 0;
            connectionState = 2;
            // Broadcast network state
            broadcastNetworkState();
            // Handle progress
            handler.removeCallbacks(reconnectRunnable);
            // The first tick comes one second later; reconnectRunnable then keeps reposting itself
            // while retryElapsed is below retryDelay.
            handler.postDelayed(reconnectRunnable, 1000);
        }
    };

    /**
     * Listens for the network-state action that this class broadcasts itself. Each
     * connection-state change therefore re-checks NetworkMonitor and drops every pending request
     * while the device is offline.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NetworkMonitor.isOnline(context)) {
                cancelAllRequests();
            }
        }
    };

    /**
     * On reconnect_attempt it sets retryElapsed equal to retryDelay, so getSecondsUntilRetry
     * reports 0. It marks the state as 4 and stops the countdown, because the attempt is already
     * running.
     */
    private Emitter.Listener reconnectingListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            Logger.logDebug("RealtimeEventManager", "Attempt reconnecting");

            retryElapsed = retryDelay;
            connectionState = 4;

            // Broadcast network state
            broadcastNetworkState();

            // Remove progress handler
            handler.removeCallbacks(reconnectRunnable);
        }
    };

    /**
     * Treats a disconnect as losing the subscription (status 4) and all pending requests, then
     * starts a fresh 1000 ms countdown. Listeners learn of the subscription change through
     * notifyStatusChanged and of the connection change through the broadcast.
     */
    private Emitter.Listener disconnectListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            Logger.logDebug("RealtimeEventManager", "Disconnected");

            // While the status is 4, updateSubscription ignores calls until a later authenticated,
            // subscribed or subscription_succeeded event sets another value.
            subscriptionStatus = 4;
            connectionState = 2;

            // Start ticking retry triggers
            retryDelay = 1000;
            retryElapsed = 0;

            // Cancel pending requests
            cancelAllRequests();

            // Notify subscription status
            notifyStatusChanged();

            // Broadcast network state
            broadcastNetworkState();

            // Remove progress handler
            handler.removeCallbacks(reconnectRunnable);
            // Start progress handler
            handler.postDelayed(reconnectRunnable, 1000);
        }
    };

    /**
     * One-second countdown ticker. Each run adds 1000 ms to retryElapsed, broadcasts so screens
     * can redraw getSecondsUntilRetry, and reposts itself. For a 2000 ms delay, the runs raise
     * elapsed to 1000 and then 2000; the third run finds 2000 not below 2000 and stops.
     */
    private Runnable reconnectRunnable = new Runnable()
    {
        @Override
        public void run() {
            // Tick progress
            if (retryDelay > retryElapsed) {
                retryElapsed += 1000;

                // Broadcast network state
                broadcastNetworkState();

                // Tick again
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Only patients subscribe automatically after authenticating. The status becomes 2 as soon as
     * the event is emitted, without waiting for "subscribed", and no listener is notified here.
     */
    private Emitter.Listener authenticatedListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            User user = SessionManager.getInstance(context).getUser();
            if (Patient.isPatient(user)) {
                // Subscribe processing
                socket.emit("subscribe");
                subscriptionStatus = 2;
            }
        }
    };

    /**
     * Posted 10 s after updateSubscription emits. If the status is still transitional (4 or 5), it
     * rolls back to previousSubscriptionStatus and notifies. notifyStatusChanged removes this
     * runnable, so a server reply arriving in time cancels the rollback.
     */
    private Runnable subscriptionTimeout = () -> {
        if (subscriptionStatus == 4 || subscriptionStatus == 5) {
            subscriptionStatus = previousSubscriptionStatus;
            // Notify subscription status
            notifyStatusChanged();
        }
    };

    /**
     * Server confirmation of a subscribe; the notification also cancels any pending
     * subscriptionTimeout.
     */
    private Emitter.Listener subscribedListener = args -> {
        subscriptionStatus = 2;

        // Notify subscription status
        notifyStatusChanged();
    };

    /**
     * Becoming unsubscribed drops all pending requests, and each one is reported to request
     * listeners as type 2.
     */
    private Emitter.Listener unsubscribedListener = args -> {
        subscriptionStatus = 1;

        // Cancel pending requests
        cancelAllRequests();

        // Notify subscription status
        notifyStatusChanged();
    };

    /**
     * The payload is an object whose values are JSON-encoded users; only the entry whose id equals
     * the session user's id is used. If its status differs from the local one, the local status
     * takes it over and the client emits unsubscribe for 1 or subscribe for any other value.
     * Listeners are notified for the matching entry either way.
     */
    private Emitter.Listener subscriptionSucceededListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            if (args.length == 0) {
                return;
            }

            JSONObject jsonObject = (JSONObject) args[0];
            Iterator<String> iterator = jsonObject.keys();
            User currentUser = SessionManager.getInstance(context).getUser();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    String value = jsonObject.getString(key);

                    // Each value is a JSON string that Gson parses independently, so one
                    // unreadable entry is logged by the catch only if it raises JSONException.
                    User user = gson.fromJson(value, User.class);
                    if (user.getId() == currentUser.getId()) {
                        if (subscriptionStatus != user.getStatus()) {
                            subscriptionStatus = user.getStatus();
                            if (subscriptionStatus != 1) {
                                socket.emit("subscribe");
                            } else {
                                socket.emit("unsubscribe");
                            }
                        }
                        // Notify subscription status
                        notifyStatusChanged();
                    }
                } catch (JSONException e) {
                    Logger.logDebug("RealtimeEventManager", "onSubscriptionSucceeded error: " + e.getMessage());
                }
            }
        }
    };

    /**
     * Caches every incoming message and raises a notification only for messages from someone else
     * that are not from the chat shown on screen. It then passes the message to message listeners
     * on the main thread.
     */
    private Emitter.Listener newMessageListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            if (args.length == 0) {
                return;
            }

            JSONObject data = (JSONObject) args[0];
            final Message message = gson.fromJson(data.toString(), Message.class);

            // Cache message in AppCache
            AppCache.getInstance(context).cacheMessage(message);

            // Process notifications
            User currentUser = SessionManager.getInstance(context).getUser();
            SessionManager sessionManager = SessionManager.getInstance(context);
            String currentActivity = sessionManager.getActivityName();
            // The activity extra is read as the open conversation partner's id. It is unboxed as
            // Long only when the current screen is the conversation screen, because of the
            // short-circuiting && below.
            Object extraData = sessionManager.getActivityExtra();

            // Message status of current user
            boolean isMessageOfCurrentUser = message.getSenderId() == currentUser.getId();

            // Message status of opposite user (only checked for messages of others)
            boolean isMessageOfVisibleChatRoom = !isMessageOfCurrentUser
                    && ConversationDetailActivity.class.getName().equals(currentActivity)
                    && message.getSenderId() == (Long) extraData;

            // Show notification if not in chat opponent's chat room
            if (!isMessageOfCurrentUser && !isMessageOfVisibleChatRoom) {
                NotificationService.addNotificationId(17, message.getSenderId());
            }

            // The emptiness check happens when the event arrives, but the loop runs later on the
            // main thread, so it notifies whichever listeners are registered at that point.
            if (!messageListeners.isEmpty()) {
                handler.post(() -> {
                    for (MessageListener messageListener : messageListeners) {
                        messageListener.onMessage(message);
                    }
                });
            }
        }
    };

    /**
     * Shared by the startSession and finishSession events. The payload's "message" text, "started"
     * or "finished", selects which callback receives video_call_id; any other text returns before
     * the id is read.
     */
    private Emitter.Listener sessionListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            if (args == null || args.length == 0) {
                return;
            }

            JSONObject object = (JSONObject) args[0];

            try {
                String event = object.getString("message");
                int type = 0;
                switch (event) {
                    case "started":
                        type = 1;
                        break;

                    case "finished":
                        type = 2;
                        break;
                }
                // Type 0 means the message text matched neither case.
                if (type == 0) {
                    return;
                }

                long id = object.getLong("video_call_id");
                // type is reassigned inside the switch, so the lambda needs this effectively final
                // copy.
                int finalType = type;
                handler.post(() -> {
                    for (TimeListener listener : videoCallListeners) {
                        switch (finalType) {
                            case 1:
                                listener.onSessionStarted(id);
                                break;

                            case 2:
                                listener.onSessionFinished(id);
                                break;
                        }
                    }
                });
            } catch (JSONException e) {
                Logger.logDebug("RealtimeEventManager", "onVideoCallSession error: " + e.getMessage());
            }
        }
    };

    /**
     * Takes no payload; it only forwards to onPhoneCallRequired, which posts onStart to phone-call
     * listeners.
     */
    private Emitter.Listener phoneCallRequiredListener = args -> {
        onPhoneCallRequired();
    };

    /**
     * Shared by audio_call_started, audio_call_missed and audio_call_ended. A missing "message" or
     * "cause" becomes an empty string, so notifyPhoneCallEvent always gets non-null text, and an
     * empty message matches none of its cases.
     */
    private Emitter.Listener audioCallListener = args -> {
        if (args == null || args.length == 0) {
            return;
        }

        JSONObject jsonObject = (JSONObject) args[0];
        try {
            String message = jsonObject.has("message") ? jsonObject.getString("message") : "";
            String cause = jsonObject.has("cause") ? jsonObject.getString("cause") : "";
            notifyPhoneCallEvent(message, cause);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    };

    /**
     * Generic change notification. For VideoRequest or PackageRequest objects it broadcasts an
     * appointment update with the id. For an object of any type whose new_value is "accepted", it
     * replays the payload through requestAcceptedListener.
     */
    private Emitter.Listener objectChangedListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            if (args == null || args.length == 0) {
                return;
            }

            JSONObject jsonObject = (JSONObject) args[0];
            try {
                long requestId = jsonObject.getLong("id");
                String type = jsonObject.getString("type");
                // Broadcast appointment updated
                if ("VideoRequest".equalsIgnoreCase(type) || "PackageRequest".equalsIgnoreCase(type)) {
                    IntentUtils.broadcastAppointmentUpdated(context, requestId);
                }
                // Handle after confirmed
                String newValue = jsonObject.optString("new_value");
                if ("accepted".equalsIgnoreCase(newValue)) {
                    // The same args array is passed on, so requestAcceptedListener reads this
                    // object as args[0] and skips it when no request listener is registered.
                    requestAcceptedListener.call(args);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the server's current request list; it is attached only for approved doctors. The
     * instantRequest array is parsed, each entry is tagged "InstantRequest", and the entries are
     * merged through handleExistingRequests. A missing array is logged, and both a missing and an
     * empty array leave pendingRequests untouched.
     */
    private Emitter.Listener allRequestsListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            if (args == null || args.length == 0) {
                return;
            }

            JSONObject jsonObject = (JSONObject) args[0];
            final ArrayList<InstantRequest> serverRequests = new ArrayList<>();
            try {
                JSONArray array = jsonObject.getJSONArray("instantRequest");
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // InstantRequest objects for the list elements.
                ArrayList<InstantRequest> requests = gson.fromJson(array.toString(), new TypeToken<ArrayList<InstantRequest>>()
                {
                }.getType());

                for (InstantRequest request : requests) {
                    request.setType("InstantRequest");
                    serverRequests.add(request);
                }

            } catch (JSONException e) {
                Logger.logDebug("RealtimeEventManager", "onReceiveExistingRequests instantRequest " + e.getMessage());
            }
            // Merged request list
            if (!serverRequests.isEmpty()) {
                handleExistingRequests(serverRequests);
            }
        }
    };

    /**
     * Tags each new open request "InstantRequest", the type string that acceptRequest and
     * setCurrentRequest branch on.
     */
    private Emitter.Listener instantRequestStartedListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                JSONObject data = (JSONObject) args[0];
                final InstantRequest request = gson.fromJson(data.toString(), InstantRequest.class);
                request.setType("InstantRequest");

                // Merge request processing
                addIncomingRequest(request);
            }
        }
    };

    /**
     * Serves both targeted and doctor-targeted started events and tags the request
     * "TargetedRequest". That tag is what releaseTargetedRequest requires and what makes
     * acceptRequest emit targeted_call_accept_request.
     */
    private Emitter.Listener targetedRequestStartedListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            if (args.length > 0) {
                JSONObject data = (JSONObject) args[0];
                final InstantRequest request = gson.fromJson(data.toString(), InstantRequest.class);
                request.setType("TargetedRequest");

                // Merge request processing
                addIncomingRequest(request);
            }
        }
    };

    /**
     * The payload is a bare status string rather than an object. Only "accepted" and "cancelled"
     * lead to an action, and both concern currentRequest. "requested" and "pending" map to types
     * whose cases are empty, and unknown strings return at type 0.
     */
    private Emitter.Listener requestStatusListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            String status = (String) args[0];
            int type = 0;
            switch (status) {
                case "requested":
                    type = 2;
                    break;

                case "accepted":
                    type = 3;
                    break;

                case "pending":
                    type = 5;
                    break;

                case "cancelled":
                    type = 6;
                    break;
            }
            if (type == 0) {
                return;
            }

            switch (type) {
                case 2:
                    break;

                case 3:
                    // Reaches listeners through notifyRequestReceiver, which first fetches the
                    // request when it has no receiver yet.
                    notifyRequestReceiver(currentRequest);
                    break;

                case 5:
                    break;

                case 6:
                    // Remove the current request as cancelled
                    removeRequestAndNotify(4, currentRequest.getId());
                    break;
            }
        }
    };

    /**
     * Shared by the accepted events of all three request kinds and by objectChangedListener.
     * Providers get the request together with its caller. Other users get it through
     * notifyRequestReceiver, where a payload with a "request" key carries the doctor separately
     * and the doctor is set as the receiver. Both JSON and Gson parse errors are only logged.
     */
    private Emitter.Listener requestAcceptedListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            // Skip processing for empty listener
            if (args.length == 0 || instantRequestListeners.isEmpty()) {
                return;
            }

            JSONObject data = (JSONObject) args[0];
            try {
                User user = SessionManager.getInstance(context).getUser();
                if (Provider.isProvider(user)) {
                    // Cases when user is a provider
                    final InstantRequest request = gson.fromJson(data.toString(), InstantRequest.class);
                    handler.post(() -> {
                        for (RequestListener requestListener : instantRequestListeners) {
                            requestListener.onRequestAssigned(request, request.getCaller());
                        }
                    });

                } else {
                    InstantRequest request;
                    if (data.has("request")) {
                        // Tele response
                        request = gson.fromJson(data.getJSONObject("request").toString(), InstantRequest.class);
                        Provider doctor = gson.fromJson(data.getJSONObject("doctor").toString(), Provider.class);
                        request.setReceiver(doctor);
                        notifyRequestReceiver(request);

                    } else {
                        // Instant response
                        request = gson.fromJson(data.toString(), InstantRequest.class);
                        notifyRequestReceiver(request);
                    }
                }

            } catch (JSONException | JsonParseException e) {
                Logger.logDebug("RealtimeEventManager", "onRequestAccepted error: " + e.getMessage());
            }
        }
    };

    /**
     * Removes the confirmed request from pendingRequests by equality and sends it as an update.
     * Unlike the released, rejected and stopped handlers, it sends no onProgressUpdate.
     */
    private Emitter.Listener requestConfirmedListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            final InstantRequest request = gson.fromJson(data.toString(), InstantRequest.class);
            // Remove request
            synchronized (pendingRequests) {
                pendingRequests.remove(request);
            }
            handler.post(() -> {
                // Only listeners that are InstantRequestListeners are told; others are skipped.
                for (RequestListener requestListener : instantRequestListeners) {
                    if (requestListener instanceof InstantRequestListener) {
                        ((InstantRequestListener) requestListener).onRequestUpdated(request);
                    }
                }
            });
        }
    };

    /**
     * Released requests are reported as progress type 2, the same code cancelAllRequests uses.
     */
    private Emitter.Listener requestReleasedListener = args -> {
        removeRequestAndNotifyFor(2, (JSONObject) args[0]);
    };

    /**
     * Rejected requests are reported as progress type 3.
     */
    private Emitter.Listener requestRejectedListener = args -> {
        removeRequestAndNotifyFor(3, (JSONObject) args[0]);
    };

    /**
     * Cancelled requests of every kind are reported as progress type 4.
     */
    private Emitter.Listener requestStoppedListener = args -> {
        removeRequestAndNotifyFor(4, (JSONObject) args[0]);
    };

    /**
     * Attached only for patients; an expired request is reported as progress type 1.
     */
    private Emitter.Listener instantRequestExpiredListener = args -> {
        removeRequestAndNotifyFor(1, (JSONObject) args[0]);
    };

    /**
     * Rebuilds a SampleHistory from a payload of the same event name that sendHealthSensorData
     * emits: order goes to baseline, skin_temperature to energy, ihealth to label, and
     * rr_intervals are appended in order. skin_temperature and heart_rate are required; if either
     * is missing the sample is dropped and logged. steps and distance default to 0.
     */
    private Emitter.Listener sensorAverageListener = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            if (args.length == 0) {
                return;
            }

            JSONObject data = (JSONObject) args[0];
            try {
                final SampleHistory sample = new SampleHistory();
                if (data.has("order")) {
                    sample.setBaseline(data.getInt("order"));
                }
                sample.setEnergy((float) data.getDouble("skin_temperature"));
                sample.setHeartRate(data.getInt("heart_rate"));
                sample.setSteps(data.optInt("steps", 0));
                sample.setDistance((float) data.optDouble("distance", 0d));
                sample.setLabel(data.optString("ihealth"));
                if (data.has("rr_intervals")) {
                    JSONArray intervals = data.getJSONArray("rr_intervals");
                    for (int i = 0, l = intervals.length(); i < l; i++) {
                        sample.addSample(intervals.getInt(i));
                    }
                }

                // Notify on main thread
                handler.post(() -> {
                    // Checked when the post runs, so a stopReceivingSensor before then means the
                    // sample is not delivered.
                    if (sensorListener != null) {
                        sensorListener.onVitalReceived(sample);
                    }
                });

            } catch (JSONException e) {
                Logger.logDebug("RealtimeEventManager", "onHealthSensorData error: " + e.getMessage());
            }
        }
    };

    /**
     * Creates no socket; connect() does that on first use.
     */
    private RealtimeEventManager(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.gson = RequestFacade.getGson();

        // Init local broadcast manager
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    // Broadcast network state
    private void broadcastNetworkState() {
        // The intent carries no extras; receivers read getConnectionState and getSecondsUntilRetry
        // themselves.
        Intent intent = new Intent("com.velnevio.ringmd.ACTION_NETWORK_STATE_CHANGED");
        localBroadcastManager.sendBroadcast(intent);
    }

    // Cancel all requests
    private void cancelAllRequests() {
        // Always removes index 0, because removeRequestAndNotify deletes every entry with that id
        // and so shrinks the list each pass. Java monitors are reentrant, so the nested
        // synchronized block on the same list does not block.
        synchronized (pendingRequests) {
            while (!pendingRequests.isEmpty()) {
                removeRequestAndNotify(2, pendingRequests.get(0).getId());
            }
        }
    }

    // Update subscription status
    private void notifyStatusChanged() {
        // Reads subscriptionStatus when the posted task runs, not when it is queued. It always
        // cancels a pending subscriptionTimeout, whether or not there are listeners.
        if (!networkListeners.isEmpty()) {
            handler.post(() -> {
                for (ProgressListener progressListener : networkListeners) {
                    progressListener.onProgress(subscriptionStatus);
                }
            });
        }
        handler.removeCallbacks(subscriptionTimeout);
    }

    public int getConnectionState() {
        synchronized (lock) {
            // The field is volatile, so writes from socket handlers made without this lock are
            // still visible here.
            return connectionState;
        }
    }

    public int getSecondsUntilRetry() {
        // With a 5000 ms delay and 2000 ms elapsed this returns 3; after reconnect_attempt elapsed
        // equals delay, so it returns 0.
        return (retryDelay - retryElapsed) / 1000;
    }

    /**
     * Public, so code outside the socket handler can also trigger onStart on phone-call listeners,
     * always through the main-thread handler.
     */
    public void onPhoneCallRequired() {
        Logger.logDebug("onPhoneCallEvent", "onPhoneCallRequired");
        if (!phoneCallListeners.isEmpty()) {
            handler.post(() -> {
                for (StatusListener listener : phoneCallListeners) {
                    listener.onStart();
                }
            });
        }
    }

    public void sendVideoCallClosed() {
        // The event is dropped, not queued, unless the state is 1 (connected).
        if (socket == null || connectionState != 1) {
            return;
        }
        socket.emit("video_call_closed", new Object[0]);
    }

    public void sendVideoCallOpened() {
        // Same guard as sendVideoCallClosed: no socket or no live connection means nothing is
        // sent.
        if (socket == null || connectionState != 1) {
            return;
        }
        socket.emit("video_call_opened", new Object[0]);
    }

    /**
     * Builds the socket once, with library reconnection from 1 s to 5 s, 0.4 randomization and a
     * 10 s timeout. Handlers are attached and connect is called only while the socket is not
     * connected; otherwise the state is just set to 1. Patients and doctors get accepted,
     * cancelled and status handlers for the instant, targeted and doctor-targeted request kinds.
     * Approved doctors also get the request feeds and sensor data. Other patients get the expiry
     * handler.
     */
    public void connect() {
        synchronized (lock) {
            if (socket == null) {
                IO.Options options = new IO.Options();
                options.reconnection = true;
                options.reconnectionDelay = 1000;
                options.reconnectionDelayMax = 5000;
                options.randomizationFactor = 0.4;
                options.timeout = 10000;
                try {
                    // On a malformed URI the method logs and returns before the receiver is
                    // registered, leaving socket null and the state unchanged.
                    socket = IO.socket(ApiEndpoints.getProductionBaseUrl(), options);

                } catch (URISyntaxException e) {
                    Logger.logDebug("RealtimeEventManager", "Init socket error: " + e.getMessage());
                    return;
                }
            }

            if (!socket.connected()) {
                // Attach listeners
                socket.on("connect", connectListener);
                socket.on("reconnect_attempt", reconnectingListener);
                socket.on("connect_error", errorListener);
                socket.on("connect_timeout", errorListener);
                socket.on("disconnect", disconnectListener);

                socket.on("authenticated", authenticatedListener);

                socket.on("subscription_succeeded", subscriptionSucceededListener);
                socket.on("subscribed", subscribedListener);
                socket.on("unsubscribed", unsubscribedListener);
                socket.on("new_message", newMessageListener);
                socket.on("startSession", sessionListener);
                socket.on("finishSession", sessionListener);
                socket.on("client_video_call_phone_call_required", phoneCallRequiredListener);
                socket.on("audio_call_started", audioCallListener);
                socket.on("audio_call_missed", audioCallListener);
                socket.on("audio_call_ended", audioCallListener);
                socket.on("client_object_changed", objectChangedListener);

                User currentUser = SessionManager.getInstance(context).getUser();

                // Both roles need the handlers for acceptance, cancellation and status of requests
                // they take part in.
                if (Patient.isPatient(currentUser) || Provider.isDoctor(currentUser)) {
                    // Tele
                    socket.on("instant_call_request_accepted", requestAcceptedListener);
                    socket.on("instant_call_request_cancelled", requestStoppedListener);
                    socket.on("instant_call_request_status", requestStatusListener);
                    // Target
                    socket.on("targeted_call_request_accepted", requestAcceptedListener);
                    socket.on("targeted_call_request_cancelled", requestStoppedListener);
                    socket.on("targeted_call_request_status", requestStatusListener);
                    // Mirror target
                    socket.on("doctor_targeted_call_request_accepted", requestAcceptedListener);
                    socket.on("doctor_targeted_call_request_cancelled", requestStoppedListener);
                    socket.on("doctor_targeted_call_request_status", requestStatusListener);
                }

                // Only approved doctors receive request feeds, so the Provider casts in
                // addIncomingRequest and handleExistingRequests run only for them.
                if (Provider.isDoctor(currentUser) && currentUser.isApproved()) {
                    socket.on("all_request_current", allRequestsListener);

                    // Tele
                    socket.on("instant_call_request_started", instantRequestStartedListener);
                    socket.on("instant_call_request_released", requestReleasedListener);
                    socket.on("instant_call_request_rejected", requestRejectedListener);
                    socket.on("instant_call_request_confirmed", requestConfirmedListener);
                    // Target
                    socket.on("targeted_call_request_started", targetedRequestStartedListener);
                    socket.on("targeted_call_request_released", requestReleasedListener);
                    socket.on("targeted_call_request_rejected", requestRejectedListener);
                    socket.on("targeted_call_request_confirmed", requestConfirmedListener);
                    // Mirror target
                    socket.on("doctor_targeted_call_request_started", targetedRequestStartedListener);
                    socket.on("doctor_targeted_call_request_released", requestReleasedListener);
                    socket.on("doctor_targeted_call_request_rejected", requestRejectedListener);
                    socket.on("doctor_targeted_call_request_confirmed", requestConfirmedListener);

                    // Sensor listener
                    socket.on("sensor_average_received", sensorAverageListener);

                } else if (Patient.isPatient(currentUser)) {
                    // Patients that are not approved doctors get expiry notices for their own
                    // instant requests.
                    socket.on("instant_call_request_expired", instantRequestExpiredListener);
                }
                // Connect
                socket.connect();

                // Connecting
                connectionState = 3;
            } else {
                // Valid connection
                connectionState = 1;
            }

            // Start running
            IntentFilter intentFilter = new IntentFilter("com.velnevio.ringmd.ACTION_NETWORK_STATE_CHANGED");
            // Registered at the end of every successful connect() call, for both the fresh-connect
            // and already-connected paths; disconnect() unregisters it.
            localBroadcastManager.registerReceiver(networkReceiver, intentFilter);
        }
    }

    /**
     * Patients are asked to unsubscribe first, matching the automatic subscribe in
     * authenticatedListener. The socket is then disconnected and handlers are removed by event
     * name regardless of role. Finally local state is reset: pending requests are cleared without
     * notifying request listeners, status 4 is notified, the countdown is stopped, the receiver is
     * unregistered, and the state is set to 0.
     */
    public void disconnect() {
        synchronized (lock) {
            if (socket != null) {
                User currentUser = SessionManager.getInstance(context).getUser();
                if (Patient.isPatient(currentUser)) {
                    socket.emit("unsubscribe");
                }

                socket.disconnect();

                socket.off("connect");
                socket.off("connect_error");
                socket.off("connect_timeout");
                socket.off("disconnect");

                socket.off("authenticated");

                // Subscriptions
                socket.off("subscription_succeeded");
                socket.off("subscribed");
                socket.off("unsubscribed");
                socket.off("new_message");
                socket.off("startSession");
                socket.off("finishSession");
                socket.off("client_video_call_phone_call_required");
                socket.off("audio_call_started");
                socket.off("audio_call_missed");
                socket.off("audio_call_ended");
                socket.off("client_object_changed");

                // Patient
                socket.off("instant_call_request_accepted");
                socket.off("instant_call_request_cancelled");
                socket.off("instant_call_request_status");
                // Target
                socket.off("targeted_call_request_accepted");
                socket.off("targeted_call_request_cancelled");
                socket.off("targeted_call_request_status");
                // Mirror Target
                socket.off("doctor_targeted_call_request_accepted");
                socket.off("doctor_targeted_call_request_cancelled");
                socket.off("doctor_targeted_call_request_status");

                // Doctor
                socket.off("all_request_current");

                // Tele
                socket.off("instant_call_request_started");
                socket.off("instant_call_request_released");
                socket.off("instant_call_request_rejected");
                socket.off("instant_call_request_confirmed");
                // Target
                socket.off("targeted_call_request_started");
                socket.off("targeted_call_request_released");
                socket.off("targeted_call_request_rejected");
                socket.off("targeted_call_request_confirmed");
                // Mirror target
                socket.off("doctor_targeted_call_request_started");
                socket.off("doctor_targeted_call_request_released");
                socket.off("doctor_targeted_call_request_rejected");
                socket.off("doctor_targeted_call_request_confirmed");

                // Expiration
                socket.off("instant_call_request_expired");

                // Sensor
                socket.off("sensor_average_received");
            }

            // Remove all
            pendingRequests.clear();
            // Status 4 makes updateSubscription ignore calls until the next connection produces a
            // subscription event.
            subscriptionStatus = 4;
            // Notify subscription status
            notifyStatusChanged();
            // Remove progress handler
            handler.removeCallbacks(reconnectRunnable);

            // Break running
            localBroadcastManager.unregisterReceiver(networkReceiver);

            // Zero makes the first error after the next connect() start the backoff at 1000 ms.
            retryDelay = 0;
            connectionState = 0;
        }
    }

    /**
     * Ignores requests the cached doctor cannot handle, then inserts the request or replaces an
     * equal one. Only a newly added request goes on to alert. During a video call or result entry
     * nothing more happens. On an instant-call screen, InstantRequestListener implementations get
     * onRequestReceived. On any other screen, InstantCallDoctorActivity starts with the request as
     * X_REQUEST.
     */
    private void addIncomingRequest(InstantRequest request) {
        Provider doctor = (Provider) AppCache.getInstance(context).getCurrentUser();
        boolean isValidExpertise = doctor.canHandleRequest(request);
        if (!isValidExpertise) {
            return;
        }
        synchronized (pendingRequests) {
            int index = pendingRequests.indexOf(request);
            if (index >= 0) {
                // A repeat of a known request refreshes its data without alerting again.
                pendingRequests.set(index, request);
                return;
            }
            pendingRequests.add(request);
        }

        String currentActivityName = SessionManager.getInstance(context).getActivityName();

        if (VideoCallActivity.class.getName().equals(currentActivityName)
                || InputAppointmentResultActivity.class.getName().equals(currentActivityName)) {
            return;
        }

        if (InstantCallCallerActivity.class.getName().equals(currentActivityName)
                || InstantCallDoctorActivity.class.getName().equals(currentActivityName)) {

            if (!instantRequestListeners.isEmpty()) {
                handler.post(() -> {
                    for (RequestListener requestListener : instantRequestListeners) {
                        if (requestListener instanceof InstantRequestListener) {
                            ((InstantRequestListener) requestListener).onRequestReceived(request);
                        }
                    }
                });
            }

        } else {
            // Patient or Doctor
            final Intent intent = new Intent(context, InstantCallDoctorActivity.class);
            intent.putExtra("X_REQUEST", request);
            // The context is the application context, and starting an activity from a non-Activity
            // context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public void removeNetworkListener(ProgressListener listener) {
        networkListeners.remove(listener);
    }

    public ArrayList<InstantRequest> getPendingRequests() {
        // Returns a snapshot; later changes to pendingRequests do not appear in it.
        return new ArrayList<>(pendingRequests);
    }

    /**
     * A null context on the first call returns null; once created, the context argument is
     * ignored.
     */
    public static RealtimeEventManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null && context != null) {
                instance = new RealtimeEventManager(context);
            }
            return instance;
        }
    }

    public void removeRequest(InstantRequest request) {
        // Removes by equality without notifying anyone, unlike removeRequestAndNotify.
        synchronized (pendingRequests) {
            pendingRequests.remove(request);
        }
    }

    /**
     * A null argument is ignored and the previous request is kept. For an "InstantRequest" the
     * server is asked for its status, and the answer arrives through requestStatusListener.
     * Targeted requests are stored without a query, and socket must already exist.
     */
    public void setCurrentRequest(InstantRequest request) {
        if (request == null) {
            return;
        }
        currentRequest = request;

        if ("InstantRequest".equals(currentRequest.getType())) {
            socket.emit("instant_call_request_status", currentRequest.getId());
        }
    }

    /**
     * When the receiver is missing, the full request is fetched by id and listeners get the
     * fetched receiver; failures are only logged. That path calls listeners directly from the
     * RequestService2 callback, not through the handler, so it runs on whatever thread that
     * callback uses.
     */
    private void notifyRequestReceiver(final InstantRequest request) {
        if (request.getReceiver() == null) {
            RequestService2.getInstantRequest(request.getId(), new RequestCallback<InstantRequest>()
            {
                @Override
                public void onSuccess(InstantRequest requestRes, boolean isRequestFinish) {
                    for (RequestListener listener : instantRequestListeners) {
                        listener.onRequestAssigned(requestRes, requestRes.getReceiver());
                    }
                }

                @Override
                public void onFailure(String error) {
                    Logger.logDebug("RealtimeEventManager", error);
                }
            });

        } else {
            handler.post(() -> {
                for (RequestListener requestListener : instantRequestListeners) {
                    requestListener.onRequestAssigned(request, request.getReceiver());
                }
            });
        }
    }

    /**
     * Ignored while a change is pending (4 or 5), when the status is unchanged, or when the socket
     * is not connected. Because the initial status is 4, nothing happens until a server event sets
     * a steady value. Example: from 2 with newStatus 1, previous becomes 2, unsubscribe is
     * emitted, requests are dropped, and the status becomes 4. If "unsubscribed" does not arrive
     * within 10 s, the status reverts to 2.
     */
    public void updateSubscription(int newStatus) {
        // Skip while a change is in progress or the status is unchanged
        if (subscriptionStatus == 4
                || subscriptionStatus == 5
                || subscriptionStatus == newStatus) {
            return;
        }

        // Connected or connecting
        if (socket != null && socket.connected()) {
            // Track previous status
            previousSubscriptionStatus = subscriptionStatus;
            if (newStatus == 1) {
                socket.emit("unsubscribe");
                // Cancel pending requests
                cancelAllRequests();
                // Update new subscription status
                subscriptionStatus = 4;
            } else {
                socket.emit("subscribe");
                // Update new subscription status
                subscriptionStatus = 5;
            }
            // Notify subscription status
            notifyStatusChanged();
            // Start processing subscription
            handler.postDelayed(subscriptionTimeout, 10000);
        }
    }

    /**
     * Deletes every entry whose id equals tag, iterating backward so that removals do not shift
     * indices not yet visited. Listeners get onProgressUpdate(type, tag) even when nothing
     * matched. Codes used by callers: 1 expired, 2 released or dropped in bulk, 3 rejected, 4
     * cancelled.
     */
    private void removeRequestAndNotify(final int type, final long tag) {
        synchronized (pendingRequests) {
            for (int i = pendingRequests.size() - 1; i >= 0; i--) {
                if (pendingRequests.get(i).getId() == tag) {
                    pendingRequests.remove(i);
                }
            }
        }

        if (!instantRequestListeners.isEmpty()) {
            // Broadcast status
            handler.post(() -> {
                for (RequestListener requestListener : instantRequestListeners) {
                    requestListener.onProgressUpdate(type, tag);
                }
            });
        }
    }

    public void removeInstantRequestListener(RequestListener listener) {
        instantRequestListeners.remove(listener);
    }

    /**
     * Duplicates are ignored. A new listener is called at once, on the caller's thread, with the
     * current status rather than through the handler.
     */
    public void addNetworkListener(ProgressListener listener) {
        if (!networkListeners.contains(listener)) {
            networkListeners.add(listener);
            // Notify current status
            listener.onProgress(subscriptionStatus);
        }
    }

    public void removeMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }

    public void removeVideoCallListener(TimeListener listener) {
        videoCallListeners.remove(listener);
    }

    public void removePhoneCallListener(StatusListener listener) {
        phoneCallListeners.remove(listener);
    }

    /**
     * Maps "started" to onCancel, "missed" to onFailure with the cause, and "ended" to onSuccess;
     * other event text reaches no callback.
     */
    public void notifyPhoneCallEvent(final String event, final String errorType) {
        Logger.logDebug("onPhoneCallEvent", "message: " + event + ", cause: " + errorType);

        if (!phoneCallListeners.isEmpty()) {
            handler.post(() -> {
                for (StatusListener listener : phoneCallListeners) {
                    switch (event) {
                        case "started":
                            listener.onCancel();
                            break;

                        case "missed":
                            listener.onFailure(errorType);
                            break;

                        case "ended":
                            listener.onSuccess();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Patients emit the patient cancel event and every other user the doctor variant; with no
     * session user nothing is sent.
     */
    public void cancelTargetedCallRequest() {
        User currentUser = SessionManager.getInstance(context).getUser();
        if (currentUser != null) {
            if (Patient.isPatient(currentUser)) {
                socket.emit("targeted_call_cancel_request");
            } else {
                socket.emit("doctor_targeted_call_cancel_request");
            }
        }
    }

    /**
     * Keeps only the requests the doctor can handle and inserts or replaces them in
     * pendingRequests. After a 300 ms pause on the calling thread, it either gives each
     * InstantRequestListener its own copy of the whole pending list or starts
     * InstantCallDoctorActivity with that list. The screen name is read before the pause.
     */
    private void handleExistingRequests(final List<InstantRequest> serverRequests) {
        // Filter valid requests
        List<InstantRequest> mergedRequests = new ArrayList<>();
        Provider doctor = (Provider) AppCache.getInstance(context).getCurrentUser();
        for (InstantRequest request : serverRequests) {
            boolean isValidExpertise = doctor.canHandleRequest(request);
            if (isValidExpertise) {
                mergedRequests.add(request);
            }
        }
        // Skip process
        if (mergedRequests.isEmpty()) {
            return;
        }
        // Add to list
        synchronized (pendingRequests) {
            for (InstantRequest request : mergedRequests) {
                int index = pendingRequests.indexOf(request);
                if (index < 0) {
                    pendingRequests.add(request);
                } else {
                    pendingRequests.set(index, request);
                }
            }
        }
        // Get current activity
        String currentActivityName = SessionManager.getInstance(context).getActivityName();

        try {
            // Blocks the thread delivering the socket event for 300 ms; an interrupt ends the wait
            // early and is otherwise ignored.
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }

        if (InstantCallCallerActivity.class.getName().equals(currentActivityName)
                || InstantCallDoctorActivity.class.getName().equals(currentActivityName)) {

            if (!instantRequestListeners.isEmpty()) {
                handler.post(() -> {
                    // Listeners that are not InstantRequestListeners are skipped.
                    for (Object listener : instantRequestListeners) {
                        if (!(listener instanceof InstantRequestListener)) {
                            continue;
                        }
                        // Pass a copy of the pending list
                        ArrayList<InstantRequest> newPendingRequests = new ArrayList<>(pendingRequests);
                        ((InstantRequestListener) listener).onRequestsReceived(newPendingRequests);
                    }
                });
            }

        } else {
            // Patient or Doctor
            final Intent intent = new Intent(context, InstantCallDoctorActivity.class);
            // The whole pending list goes to the screen, not only the requests from this event.
            intent.putParcelableArrayListExtra("requests", pendingRequests);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * A payload without an id is logged together with the type code, and nothing is removed or
     * notified.
     */
    private void removeRequestAndNotifyFor(int type, JSONObject params) {
        try {
            removeRequestAndNotify(type, params.getLong("id"));
        } catch (JSONException e) {
            Logger.logDebug("RealtimeEventManager", "handleRequestStopped -  reason " + type + " - error: " + e.getMessage());
        }
    }

    /**
     * Duplicates are ignored, so each listener is notified at most once per event.
     */
    public void addInstantRequestListener(RequestListener listener) {
        if (!instantRequestListeners.contains(listener)) {
            instantRequestListeners.add(listener);
        }
    }

    public void addMessageListener(MessageListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void addVideoCallListener(TimeListener listener) {
        if (!videoCallListeners.contains(listener)) {
            videoCallListeners.add(listener);
        }
    }

    public void addPhoneCallListener(StatusListener listener) {
        if (!phoneCallListeners.contains(listener)) {
            phoneCallListeners.add(listener);
        }
    }

    /**
     * Acts only on "TargetedRequest". The request is removed locally first without notifying
     * listeners, then the rejection goes to the server with no callback, so its outcome is not
     * observed here.
     */
    public void releaseTargetedRequest(final InstantRequest request) {
        if (request.getType().equals("TargetedRequest")) {
            // Remove on the client
            removeRequest(request);
            // Send to server
            RequestService2.rejectTargetedRequest(request, null);
        }
    }

    /**
     * Chooses the accept event by the type set when the request arrived; requests of any other
     * type send nothing.
     */
    public void acceptRequest(InstantRequest request) {
        if (request.getType().equals("InstantRequest")) {
            socket.emit("instant_call_accept_request", request.getId());

        } else if (request.getType().equals("TargetedRequest")) {
            socket.emit("targeted_call_accept_request", request.getId());
        }
    }

    /**
     * Only emits; pendingRequests and currentRequest are left unchanged.
     */
    public void cancelInstantRequest() {
        socket.emit("instant_call_cancel_request");
    }

    /**
     * Wraps the sample under "data" next to room_token, using the keys that sensorAverageListener
     * reads back. The rr_intervals array is sent only when heart rate is positive and the sample
     * window is non-null. Otherwise heart_rate is sent as 0 along with a zero rr_interval value.
     */
    public void sendHealthSensorData(String roomToken, SampleHistory sample) {
        JSONObject data = new JSONObject();
        try {
            data.put("room_token", roomToken);
            JSONObject jsonSampleObject = new JSONObject();
            jsonSampleObject.put("order", sample.getBaseline());
            jsonSampleObject.put("skin_temperature", sample.getEnergy());
            jsonSampleObject.put("steps", sample.getSteps());
            jsonSampleObject.put("distance", sample.getDistance());
            jsonSampleObject.put("ihealth", sample.getLabel());

            int heartRate = sample.getHeartRate();
            if (heartRate > 0) {
                jsonSampleObject.put("heart_rate", heartRate);
                int[] intervals = sample.getSampleWindow();
                if (intervals != null) {
                    JSONArray intervalArray = new JSONArray();
                    for (int interval : intervals) {
                        intervalArray.put(interval);
                    }
                    jsonSampleObject.put("rr_intervals", intervalArray);
                }
            } else {
                jsonSampleObject.put("heart_rate", 0);
                jsonSampleObject.put("rr_interval", 0);
            }
            data.put("data", jsonSampleObject);

            socket.emit("sensor_average_received", data);

        } catch (JSONException e) {
            Logger.logDebug("RealtimeEventManager", "sendHealthSensorData error: " + e.getMessage());
        }
    }

    /**
     * Only one sensor listener is kept, so a second call replaces the first; samples arrive
     * through sensorAverageListener.
     */
    public void startReceivingSensor(String macAddress, VitalListener listener) {
        socket.emit("start_receive_sensor", macAddress);
        sensorListener = listener;
    }

    public void stopReceivingSensor(String macAddress) {
        // Clearing the listener also drops samples already posted but not yet run, because of the
        // null check in sensorAverageListener.
        socket.emit("finish_receive_sensor", macAddress);
        sensorListener = null;
    }
}
