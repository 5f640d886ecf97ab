/*
 * Performs settings requests on RequestManager's requestExecutor and posts each outcome to the
 * main thread: NTP time sync, a language update, and reading and updating notification settings.
 * syncTime keeps one shared ReliableTime that getReliableTime hands out as new instances. The
 * language and notification requests send the cached auth token in a JSON body and parse the
 * server's JSON reply. Parse errors are reported with parsingErrorMsg and request failures with
 * the response content. Like the other request classes, it needs RequestManager.init first for
 * appContext and the error strings.
 */
package app.api;

import app.cache.AppCache;
import app.util.ViewUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velnevio.ringmd.datamodel.model.NotificationSettings;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.datetime.SntpClient;
import com.velnevio.ringmd.datamodel.model.user.User;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsRequests extends RequestManager {

    /**
     * Created lazily by syncTime and updated when an NTP server answers; null until syncTime runs.
     */
    private static ReliableTime cachedTime;
    // the setting ringmd.ntp.hosts (comma-separated) replaces the public pool
    private static final String[] ntpServers = System.getProperty("ringmd.ntp.hosts",
            "3.pool.ntp.org,2.pool.ntp.org,1.pool.ntp.org,0.pool.ntp.org").split(",");

    public static ReliableTime getReliableTime() {
        // Before any sync, a fresh ReliableTime is returned; afterwards, a new one built from the
        // cached time, so each caller receives a separate instance.
        if (cachedTime == null) {
            return new ReliableTime();
        }
        return new ReliableTime(cachedTime);
    }

    public static void syncTime(final RequestCallback<ReliableTime> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (cachedTime == null) {
                    cachedTime = new ReliableTime();
                }
                // Only one thread at a time queries the NTP servers
                synchronized (ntpServers) {
                    // The server query is skipped when cachedTime already reports an NTP origin.
                    if (!cachedTime.isFromNtp()) {
                        SntpClient client = new SntpClient();
                        for (String key : ntpServers) {
                            // Hosts are tried in list order with 5000 as the timeout, stopping at
                            // the first answer; the list comes from splitting on commas without
                            // trimming, so any spaces around a host stay in its name.
                            if (client.requestTime(key, 5000)) {
                                cachedTime.updateTime(client);
                                break;
                            }
                        }
                    }
                }
                // The callback is optional here; success is reported even when every server
                // failed, carrying a ReliableTime built from the non-NTP cached time.
                if (callback != null) {
                    callback.setRequestResult(true, new ReliableTime(cachedTime), null, true);
                    mainHandler.post(callback);
                }
            }
        });
    }

    public static void updateLanguage(final String language, final RequestCallback<Boolean> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);
                // The converted code goes to the server, while the code as passed in is what gets
                // stored locally.
                String apiLang = ViewUtils.toServerLanguageCode(appContext, language);
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty("user_token", cache.getAuthToken());
                jsonObj.addProperty("lang", apiLang);
                Result<String> result = ApiClient.request(ApiEndpoints.updateLanguageUrl(), "PUT", jsonObj.toString());
                if (result.success) {
                    try {
                        JSONObject response = new JSONObject(result.content);
                        // The local language and the cached user change only after the server
                        // confirms success; a missing success or messages key raises
                        // JSONException, which is reported as parsingErrorMsg.
                        if (response.getBoolean("success")) {
                            cache.setLanguage(language);
                            User user = cache.getCurrentUser();
                            user.setCurrentLanguage(language);
                            cache.saveUser(user);
                            callback.setRequestResult(true, true, null, true);
                        } else {
                            String msg = response.getString("messages");
                            callback.setRequestResult(false, null, msg, true);
                        }
                    } catch (JSONException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }

    public static void fetchNotificationSettings(final RequestCallback<NotificationSettings> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<String> result = ApiClient.request(ApiEndpoints.settingsUrl(), "GET");
                if (result.success) {
                    try {
                        Map<String, NotificationSettings.SettingDetails> settings = gson.fromJson(result.content,
                                new TypeToken<Map<String, NotificationSettings.SettingDetails>>() {}.getType());
                        // The privacy entry is dropped before wrapping, in both the fetch and the
                        // update path.
                        settings.remove("privacy");
                        NotificationSettings notificationSettings = new NotificationSettings(settings);
                        callback.setRequestResult(true, notificationSettings, null, true);
                    } catch (JsonParseException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }

    public static void updateNotificationSettings(final NotificationSettings notificationSettings,
                                                  final RequestCallback<NotificationSettings> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty("user_token", cache.getAuthToken());
                // Settings go through Gson to a JSON string and back through a JsonParser, so they
                // are embedded under user_settings as a JSON element rather than as an escaped
                // string.
                jsonObj.add("user_settings", new JsonParser().parse(gson.toJson(notificationSettings.getAllSettings())));
                Result<String> result = ApiClient.request(ApiEndpoints.settingsForUserUrl(), "PUT", jsonObj.toString());
                if (result.success) {
                    try {
                        Map<String, NotificationSettings.SettingDetails> settings = gson.fromJson(result.content,
                                new TypeToken<Map<String, NotificationSettings.SettingDetails>>() {}.getType());
                        settings.remove("privacy");
                        NotificationSettings updatedSettings = new NotificationSettings(settings);
                        // The server's reply, not the submitted object, becomes the callback's
                        // result.
                        callback.setRequestResult(true, updatedSettings, null, true);
                    } catch (JsonParseException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }

}
