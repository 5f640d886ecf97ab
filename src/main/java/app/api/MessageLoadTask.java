/*
 * Loads a page of messages for an optional search query from the cache on a background thread,
 * then queues MessageLoadRetryTask for a server fetch when needed. Cached messages are posted
 * first and are marked final only if no fetch follows.
 */
package app.api;

import app.cache.AppCache;
import app.util.NetworkMonitor;

import com.velnevio.ringmd.datamodel.model.Message;

import java.util.List;

final class MessageLoadTask implements Runnable {
    final boolean skipCache;
    final String query;
    final int offset, limit;
    final RequestCallback callback;

    MessageLoadTask(boolean skipCache, String query, int offset, int limit, RequestCallback callback) {
        this.skipCache = skipCache;
        this.query = query;
        this.offset = offset;
        this.limit = limit;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean needRefresh = true;
        AppCache cache = AppCache.getInstance(RequestManager.appContext);
        // With skipCache set, needRefresh stays true and the task goes straight to the server.
        if (!skipCache) {
            List<Message> messages = cache.getMessages(query, offset, limit);
            // Refresh when nothing is cached, or when a refresh is due and the device is online
            needRefresh = !(!messages.isEmpty() &&
                    (!cache.needsRefresh(17) || !NetworkMonitor.isOnline(RequestManager.appContext)));

            // With 5 cached messages, a due refresh and no network, needRefresh is false, so the
            // cached page is the final result.
            if (!messages.isEmpty()) {
                if (messages.size() > limit) {
                    messages = messages.subList(0, limit);
                }

                callback.setRequestResult(true, messages, null, !needRefresh);
                RequestManager.mainHandler.post(callback);
            }
        }

        if (needRefresh) {
            RequestManager.requestExecutor.execute(new MessageLoadRetryTask(this));
        } // else We are done!
    }
}
