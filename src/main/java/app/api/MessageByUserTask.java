/*
 * Serves a page of chat messages with one user from the cache on a background thread, then queues
 * a server fetch through MessageByUserRetryTask when the cache is empty or the device is online.
 * The callback can therefore be posted twice, first with cached data marked not final and then
 * with the server result.
 */
package app.api;

import app.cache.AppCache;
import app.util.NetworkMonitor;

import com.velnevio.ringmd.datamodel.model.Message;

import java.util.List;

final class MessageByUserTask implements Runnable {
    final String key;
    final long anchorId;
    final int limit;
    final RequestCallback callback;

    MessageByUserTask(String key, long anchorId, int limit, RequestCallback callback) {
        this.key = key;
        this.anchorId = anchorId;
        this.limit = limit;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean needRefresh = true;
        AppCache cache = AppCache.getInstance(RequestManager.appContext);

        long userId;
        try {
            userId = Long.parseLong(key);
        } catch (NumberFormatException x) {
            // A non-numeric key gives 0, which skips the cache and always fetches.
            userId = 0;
        }

        if (userId > 0) {
            List<Message> messages = cache.getMessagesBetween(userId, anchorId, limit);
            needRefresh = (messages.isEmpty() || NetworkMonitor.isOnline(RequestManager.appContext));
            if (!messages.isEmpty()) {
                if (messages.size() > limit) {
                    messages = messages.subList(0, limit);
                }
                // Final only when no fetch follows.
                callback.setRequestResult(true, messages, null, !needRefresh);
                RequestManager.mainHandler.post(callback);
            }
        }

        if (needRefresh) {
            RequestManager.requestExecutor.execute(new MessageByUserRetryTask(this));
        } // else We are done!
    }
}
