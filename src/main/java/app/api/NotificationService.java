package app.api;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.cache.AppCache;
import app.util.NetworkMonitor;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.RingNotification;
import com.velnevio.ringmd.notification.NotificationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification list, unread-id sync and push registration. The cache is read on
 * backgroundExecutor; network calls go through requestExecutor.
 */
public class NotificationService extends RequestManager {

    /**
     * Lets only one updatePoolSize run at a time; a call that overlaps a running one is dropped,
     * not queued.
     */
    private static final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Set by registerForNotifications and cleared only by resetRegistrationGuard, so registration
     * runs at most once until reset.
     */
    private static final AtomicBoolean registering = new AtomicBoolean(false);

    /**
     * The callback can be posted twice: first with the cached page, last argument false when a
     * fetch follows, then with the network result.
     */
    public static void getNotifications(final int page, final int pageSize, final RequestCallback<List<RingNotification>> callback) {
        backgroundExecutor.execute(() -> {
            AppCache appCache = AppCache.getInstance(appContext);

            List<RingNotification> notifications = appCache.getNotificationsPage(page, pageSize);

            boolean fetch = notifications.isEmpty();
            // An empty cached page is fetched even when offline; a non-empty page is fetched only
            // when needsRefresh(28) holds and the device is online.
            if (notifications.isEmpty() || (appCache.needsRefresh(28) && NetworkMonitor.isOnline(appContext))) {
                fetch = true;
            }

            if (!notifications.isEmpty()) {
                // The cache can return more than pageSize entries, so the list is trimmed before
                // delivery.
                if (notifications.size() > pageSize) {
                    notifications = notifications.subList(0, pageSize);
                }

                callback.setRequestResult(true, notifications, null, !fetch);
                mainHandler.post(callback);
            }

            if (fetch) {
                requestExecutor.execute(() -> {
                    Result fetchResult = ApiClient.execute(ApiEndpoints.notificationsPageUrl(page, pageSize), "GET");

                    if (fetchResult.success) {
                        try {
                            final JsonParser parser = new JsonParser();

                            final JsonArray jsonArray = parser.parse(fetchResult.content).getAsJsonArray();
                            final List<RingNotification> notifications1 = new ArrayList<>(jsonArray.size());

                            for (JsonElement jsonElement : jsonArray) {
                                notifications1.add(
                                        RingNotification.fromJSON(appContext, jsonElement.getAsJsonObject()));
                            }

                            // Saved before the callback is set so a later cache read matches what
                            // was delivered.
                            appCache.saveNotifications(notifications1);

                            callback.setRequestResult(true, notifications1, null, true);
                        } catch (JsonParseException e) {
                            callback.setRequestResult(false, null, parsingErrorMsg, true);
                        }
                    } else {
                        // Unlike parse errors, a failed call reports a null message;
                        // result.content is not passed on.
                        callback.setRequestResult(false, null, null, true);
                    }

                    mainHandler.post(callback);
                });
            }
        });
    }

    /**
     * A missing key becomes an empty array, so both extras are always non-null long arrays. The
     * broadcast is local to the app.
     */
    private static void updateUnreadCounts(String json) {
        final JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(json).getAsJsonObject();

        JsonElement convoObject = jsonObject.get("conversations");
        long[] convoIds = convoObject != null ?
                gson.fromJson(convoObject, long[].class) :
                new long[0];

        JsonElement notificationsObject = jsonObject.get("notifications");
        long[] notificationIds = notificationsObject != null ?
                gson.fromJson(notificationsObject, long[].class) :
                new long[0];

        Intent intent = new Intent("com.velnevio.ringmd.ACTION_UNREAD_UPDATED");
        intent.putExtra("X_CONVO_IDS", convoIds);
        intent.putExtra("X_NOTIFICATION_IDS", notificationIds);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * A non-negative id removes its first match; a negative id clears the whole list for that key.
     * A missing or empty list returns without writing, marking or broadcasting.
     */
    public static void removeNotification(final int type, final long id) {
        backgroundExecutor.execute(() -> {
            AppCache appCache = AppCache.getInstance(appContext);

            String notificationsJson = appCache.getNotificationsJson();

            JsonParser parser = new JsonParser();

            JsonObject parentJSONObj = parser.parse(notificationsJson).getAsJsonObject();

            // type 17 keeps its ids under "conversations", every other type under "notifications"
            String idsKey = type == 17 ?
                    "conversations" :
                    "notifications";

            JsonArray idsJSONArray = parentJSONObj.getAsJsonArray(idsKey);

            if (idsJSONArray == null || idsJSONArray.size() == 0) {
                return;
            }

            if (id >= 0) {
                int size = idsJSONArray.size();
                for (int i = 0; i < size; ++i) {
                    if (idsJSONArray.get(i).getAsLong() == id) {
                        // The break is needed because size was read before the loop and removal
                        // shifts the later entries.
                        idsJSONArray.remove(i);
                        break;
                    }
                }
            } else {
                parentJSONObj.add(idsKey, new JsonArray());
            }

            String newJSON = parentJSONObj.toString();

            appCache.setNotificationsJson(newJSON);

            // Key 12 is the one updatePoolSize checks before fetching from the server.
            appCache.markRefreshed(12);

            updateUnreadCounts(newJSON);
        });
    }

    /**
     * Returns the stored id only if the stored appVersion parses to 7, the value
     * storeRegistrationId writes; otherwise it returns null and a new token is fetched. A
     * non-numeric appVersion throws NumberFormatException.
     */
    private static String getStoredRegistrationId() {
        AppCache appCache = AppCache.getInstance(appContext);
        String registrationId = appCache.getCustom("NotificationRequests", "reg_id");
        if (registrationId == null) {
            return registrationId;
        }
        String registeredVersion = appCache.getCustom("NotificationRequests", "appVersion");
        return registeredVersion != null && Integer.parseInt(registeredVersion) == 7 ? registrationId : null;
    }

    public static void resetRegistrationGuard() {
        registering.set(false);
    }

    /**
     * Only runs with a logged-in user. On success, device_access_token replaces the auth token in
     * both AppCache and the session user before the registration id is stored. On any failure the
     * id is not stored.
     */
    private static void subscribeDevice(String registrationId) {
        AppCache appCache = AppCache.getInstance(appContext);
        JsonObject requestObject = new JsonObject();
        requestObject.addProperty("user_token", appCache.getAuthToken());
        requestObject.addProperty("device_token", registrationId);
        requestObject.addProperty("device_type", "AndroidDevice");
        requestObject.addProperty("app_name", "VIDEODOC_GP");

        if (appCache.getCurrentUser() != null) {
            Result result = ApiClient.execute(ApiEndpoints.snsSubscribeUrl(), "POST", requestObject.toString());

            if (result.success) {
                try {
                    JSONObject jsonObject = new JSONObject(result.content);
                    String accessToken = jsonObject.getString("device_access_token");

                    appCache.setAuthToken(accessToken);
                    SessionManager.getInstance(appContext).getUser().setAuthToken(accessToken);

                    storeRegistrationId(registrationId);
                } catch (JSONException e) {
                    Log.e("NotificationRequests", "subscribeRegistrationId error :" + e.getMessage());
                }
            } else {
                Log.e("NotificationRequests", "subscribeRegistrationId error :" + result.content);
            }
        } else {
            Log.e("NotificationRequests", "subscribeRegistrationId error : not logged in");
        }
    }

    static String fetchFcmToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Runs on the calling thread; cancelNotificationAsync moves it to backgroundExecutor. A type
     * code that codeToType does not map leaves the cache untouched.
     */
    public static void cancelNotification(final int notificationType, final long id) {
        AppCache appCache = AppCache.getInstance(appContext);

        String type = NotificationHandler.codeToType(notificationType);
        NotificationManager systemService = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (id >= 0) {
            // Cancels the entry tagged with the id as a decimal string under the type code, then
            // cancels the untagged one too once getIdFor(type) reaches 0.
            systemService.cancel(Long.toString(id), notificationType);
            if (type != null) {
                appCache.updateField(id, type);

                if (appCache.getIdFor(type) == 0) {
                    systemService.cancel(notificationType);
                }
            }
        } else {
            systemService.cancel(notificationType);
            if (type != null) {
                appCache.removeEntries(type);
            }
        }
    }

    /**
     * Always rebroadcasts the cached counts first. The server is asked only when needsRefresh(12)
     * holds and a user is logged in. A failed fetch keeps the cached JSON.
     */
    public static void updatePoolSize() {
        requestExecutor.execute(() -> {
            if (syncing.compareAndSet(false, true)) {
                try {
                    AppCache appCache = AppCache.getInstance(appContext);
                    String notificationsJson = appCache.getNotificationsJson();

                    updateUnreadCounts(notificationsJson);

                    boolean refresh = appCache.needsRefresh(12);
                    if (!refresh || appCache.getCurrentUser() == null) {
                        return;
                    }

                    Result result = ApiClient.execute(ApiEndpoints.currentUnreadNotificationsUrl(), "GET");

                    if (result.success) {
                        notificationsJson = result.content;
                        appCache.setNotificationsJson(notificationsJson);
                        updateUnreadCounts(notificationsJson);
                    }
                } finally {
                    // This runs on the early return too, so the guard is always released.
                    syncing.set(false);
                }
            }
        });
    }

    public static void cancelNotificationAsync(final int notificationType, final long id) {
        backgroundExecutor.execute(() -> cancelNotification(notificationType, id));
    }

    /**
     * The local key is deleted before the request and is not restored if the call fails. The
     * callback must not be null.
     */
    public static void dismissNotification(final int notificationType, final RequestCallback<Boolean> callback) {
        requestExecutor.execute(() -> {
            AppCache appCache = AppCache.getInstance(appContext);
            JsonObject requestObject = new JsonObject();
            requestObject.addProperty("user_token", appCache.getAuthToken());

            String type = NotificationHandler.codeToType(notificationType);
            if (type != null) {
                appCache.removeEntries(type);
            }
            Result result = ApiClient.execute(ApiEndpoints.markAllNotificationsReadUrl(), "POST", requestObject.toString());

            if (result.success) {
                callback.setRequestResult(true, Boolean.TRUE, null, true);
                // Key 12 is marked refreshed before updatePoolSize, which checks needsRefresh(12)
                // before any network fetch.
                appCache.markRefreshed(12);
                updatePoolSize();
            } else {
                callback.setRequestResult(false, null, result.content, true);
            }

            mainHandler.post(callback);
        });
    }

    /**
     * The "7" written here is the value getStoredRegistrationId requires; both must change
     * together.
     */
    private static void storeRegistrationId(String registrationId) {
        AppCache appCache = AppCache.getInstance(appContext);
        appCache.putCustom("NotificationRequests", "reg_id", registrationId);
        appCache.putCustom("NotificationRequests", "appVersion", Integer.toString(7));
    }

    public static void updateNotification(final long id, final RequestCallback<Boolean> callback) {
        requestExecutor.execute(() -> {
            AppCache appCache = AppCache.getInstance(appContext);
            JsonObject requestObject = new JsonObject();
            requestObject.addProperty("user_token", appCache.getAuthToken());

            // Removed from the cache before the PUT and not restored on failure. The callback must
            // not be null.
            appCache.removeById(id);

            Result result = ApiClient.execute(ApiEndpoints.markNotificationReadUrl(id), "PUT", requestObject.toString());

            if (result.success) {
                callback.setRequestResult(true, Boolean.TRUE, null, true);
                appCache.markRefreshed(12);
                updatePoolSize();
            } else {
                callback.setRequestResult(false, null, result.content, true);
            }

            mainHandler.post(callback);
        });
    }

    /**
     * Adds a notification id to the cached unread ids, unless it is already there,
     * and broadcasts the updated unread ids.
     */
    public static void addNotificationId(final int notificationType, final long id) {
        backgroundExecutor.execute(() -> {
            AppCache appCache = AppCache.getInstance(appContext);

            String notificationsJson = appCache.getNotificationsJson();

            final JsonParser parser = new JsonParser();
            JsonObject parentJSONObj = parser.parse(notificationsJson).getAsJsonObject();

            String idsKey = notificationType == 17 ?
                    "conversations" :
                    "notifications";

            JsonArray idsJSONArray = parentJSONObj.getAsJsonArray(idsKey);
            // A missing array is created here and stored in the parent.
            if (idsJSONArray == null) {
                idsJSONArray = new JsonArray();
                parentJSONObj.add(idsKey, idsJSONArray);
            }

            for (JsonElement jsonElement : idsJSONArray) {
                if (jsonElement.getAsLong() == id) {
                    // A duplicate id returns without writing, marking or broadcasting.
                    return;
                }
            }

            idsJSONArray.add(id);

            String idsJSON = parentJSONObj.toString();

            appCache.setNotificationsJson(idsJSON);

            appCache.markRefreshed(12);

            updateUnreadCounts(idsJSON);
        });
    }

    /**
     * Later calls do nothing until resetRegistrationGuard, even when Play Services are missing or
     * no token comes back. With forceRegistration set, a stored id is ignored and a new token is
     * fetched.
     */
    public static void registerForNotifications(boolean forceRegistration, final Activity activity) {
        requestExecutor.execute(() -> {
            String registrationId;
            if (registering.compareAndSet(false, true)) {
                if (checkPlayServices(activity)) {
                    registrationId = getStoredRegistrationId();
                    if (!forceRegistration && registrationId != null) {
                        return;
                    }
                    // The token can be null; then nothing is subscribed.
                    registrationId = fetchFcmToken();
                    if (registrationId != null) {
                        subscribeDevice(registrationId);
                        return;
                    }
                    return;
                }
                Log.i("NotificationRequests", "No valid Google Play Services APK found.");
            }
        });
    }

    /**
     * For an error the user can resolve, shows a dialog (request code 68) only when an activity is
     * given; otherwise it just logs.
     */
    private static boolean checkPlayServices(final Activity activity) {
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(appContext);
        // 0 means Play Services are available
        if (resultCode == 0) {
            return true;
        }
        if (googleApiAvailability.isUserResolvableError(resultCode) && activity != null) {
            // Posted to mainHandler because this runs on requestExecutor and the dialog must be
            // shown on the main thread.
            mainHandler.post(() -> googleApiAvailability.getErrorDialog(activity, resultCode, 68).show());
        } else {
            Log.i("NotificationRequests", "This device does not support FCM.");
        }
        return false;
    }

}
