/*
 * Serves page 1 of recent requests from AppCache before the network: a non-empty cached list is
 * trimmed to count and posted to the main thread as a non-final result. For example, 25 cached
 * requests with count 10 post the first 10. Whatever the page or the cache state, run then queues
 * a RecentRequestsCallback on requestExecutor for the network fetch.
 */
package app.api;

import app.cache.AppCache;

import com.velnevio.ringmd.datamodel.model.Request;

import java.util.List;

final class RecentRequestsLoader implements Runnable {
    final int page;
    final int count;
    final RequestCallback callback;

    RecentRequestsLoader(int page, int count, RequestCallback callback) {
        this.page = page;
        this.count = count;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (page == 1) {
            AppCache appCache = AppCache.getInstance(RequestManager.appContext);

            List<Request> cachedRequests = appCache.getRequests();
            if (!cachedRequests.isEmpty()) {
                if (cachedRequests.size() > count) {
                    cachedRequests = cachedRequests.subList(0, count);
                }
                callback.setRequestResult(true, cachedRequests, null, false);
                RequestManager.mainHandler.post(callback);
            }
        }
        RequestManager.requestExecutor.execute(new RecentRequestsCallback(this));
    }
}
