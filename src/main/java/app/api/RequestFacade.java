/*
 * Public entry points for the request layer: a guarded one-time init, plus accessors for the
 * shared Gson, the background pool, the search timeout and the concurrency limit.
 */
package app.api;

import android.content.Context;

import com.google.gson.Gson;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class RequestFacade {

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static void init(Context context) {
        // compareAndSet lets only the first caller run RequestManager.init, even when several
        // callers arrive at once.
        if (initialized.compareAndSet(false, true)) {
            RequestManager.init(context);
        }
    }

    public static Gson getGson() {
        return RequestManager.gson;
    }

    public static ThreadPoolExecutor getExecutor() {
        return RequestManager.backgroundExecutor;
    }

    public static int getRequestTimeout() {
        return SearchRequests.timeoutSeconds;
    }

    /**
     * Cleans up ApiClient state, then drops the per-key queues that no thread currently holds.
     */
    public static void clearAll() {
        ApiClient.cleanUp();
        RequestManager.removeEmptyQueues();
    }

    public static int getPoolLimit() {
        return RequestManager.getMaxConcurrency();
    }

}
