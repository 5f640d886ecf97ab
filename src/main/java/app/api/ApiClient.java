/*
 * Sends one HTTP request per call over HttpURLConnection and turns the reply into a Result holding
 * the status code, a success flag and text. Each open connection sits in a shared set while it
 * runs, so clearPendingRequests on another thread can disconnect it. The aborted request then
 * fails with an IOException and reports the network error. A failed reply is reduced to a message
 * and, for 401 or 403 with a stored token, announced by local broadcast.
 */
package app.api;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cache.AppCache;

import com.google.gson.JsonObject;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.evideodoc.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Blocking JSON calls to the REST API, run on the request threads. request, execute, send and
 * call are one call under the names the request classes use. A 2xx answer succeeds with the body
 * as content; otherwise content is the server's message, or a network error text when the server
 * can't be reached. The user token travels in the URL or the body, never in a header.
 */
public class ApiClient extends RequestManager {

    /**
     * Synchronized so request threads can add and remove connections while clearPendingRequests
     * iterates under the same lock.
     */
    private static final Set<HttpURLConnection> pending = Collections.synchronizedSet(new HashSet<>());

    public static Result request(String url, String method) {
        return request(url, method, null);
    }

    public static Result request(String url, String method, String body) {
        Result result = new Result();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Registered before any network work, so an abort also reaches a connection that is
            // still connecting.
            pending.add(connection);
            connection.setRequestMethod(method);
            // getRequestTimeout is taken as seconds, so a value of 30 becomes 30000 ms. The same
            // limit applies to connecting and to each read.
            connection.setConnectTimeout(RequestFacade.getRequestTimeout() * 1000);
            connection.setReadTimeout(RequestFacade.getRequestTimeout() * 1000);
            connection.setRequestProperty("Accept", "application/json");
            // A null body sends no payload and no Content-Type; the two-argument overloads always
            // pass null.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream os = connection.getOutputStream()) {
                    // Encoded as UTF-8 to match the charset declared in Content-Type.
                    os.write(body.getBytes("UTF-8"));
                }
            }
            result.statusCode = connection.getResponseCode();
            // Integer division picks the status class: 204 / 100 = 2 succeeds, while 302 / 100 = 3
            // and 404 / 100 = 4 fail.
            result.success = result.statusCode / 100 == 2;
            // getErrorStream can return null when a failed reply has no body, and that gives empty
            // content.
            InputStream is = result.success ? connection.getInputStream() : connection.getErrorStream();
            result.content = is != null ? readStream(is, "UTF-8") : "";
            if (!result.success) {
                // The raw body is replaced by its message before the broadcast, so receivers get
                // that text.
                result.content = errorMessage(result.content);
                broadcastAuthError(result);
            }
        } catch (IOException e) {
            result.success = false;
            result.content = appContext.getString(R.string.error_network_issue);
        } finally {
            if (connection != null) {
                // Removed before disconnecting so that finished connections never stay in the set.
                pending.remove(connection);
                connection.disconnect();
            }
        }
        return result;
    }

    public static Result execute(String url, String method) {
        return request(url, method, null);
    }

    public static Result execute(String url, String method, String body) {
        return request(url, method, body);
    }

    public static Result send(String url, String method) {
        return request(url, method, null);
    }

    public static Result send(String url, String method, String body) {
        return request(url, method, body);
    }

    public static Result call(String url, String method) {
        return request(url, method, null);
    }

    public static Result call(String url, String method, String body) {
        return request(url, method, body);
    }

    /**
     * Aborts the calls in flight; each of them returns the network error.
     */
    public static void clearPendingRequests() {
        // A synchronizedSet must be iterated while holding its own lock; request threads block on
        // add and remove until the loop ends.
        synchronized (pending) {
            for (HttpURLConnection connection : pending) {
                connection.disconnect();
            }
            pending.clear();
        }
    }

    public static void cleanUp() {
        clearPendingRequests();
    }

    /**
     * The "message" of a JSON error body, else the body itself.
     */
    private static String errorMessage(String body) {
        try {
            // Example: {"message":"Bad code"} gives Bad code. An empty body, a JSON array, plain
            // text or a non-primitive message throws and falls through.
            JsonObject json = jsonParser.parse(body).getAsJsonObject();
            if (json.has("message")) {
                return json.get("message").getAsString();
            }
        } catch (RuntimeException e) {
            // not a JSON object: the body is the message
        }
        // An empty body, as from a missing error stream, becomes the generic unknown-error text.
        return TextUtils.isEmpty(body) ? appContext.getString(R.string.error_unknown) : body;
    }

    /**
     * With a token held, 401 means the token is no longer accepted (sign in again) and 403 that
     * the account must pass two-factor authentication first.
     */
    private static void broadcastAuthError(Result result) {
        // Without a stored token, a 401 or 403 is only returned to the caller and nothing is
        // broadcast.
        if ((result.statusCode == 401 || result.statusCode == 403)
                && AppCache.getInstance(appContext).getAuthToken() != null) {
            Intent intent = new Intent(result.statusCode == 401 ? "com.velnevio.ringmd.ACTION_SIGN_IN_AGAIN" :
                    "com.velnevio.ringmd.ACTION_2FA_REQUIRED");
            // X_MESSAGE carries the text produced by errorMessage.
            intent.putExtra("X_MESSAGE", result.content);
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }
}
