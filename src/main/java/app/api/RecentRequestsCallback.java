/*
 * Performs the network half of a recent-requests load: on requestExecutor it fetches the loader's
 * page and count through RequestService.fetchRecentRequests, stores the outcome in the loader's
 * callback as a final result, and posts that callback to the main thread.
 */
package app.api;

import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.Result;

import java.util.List;

class RecentRequestsCallback implements Runnable {
    final RecentRequestsLoader loader;

    RecentRequestsCallback(RecentRequestsLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        RecentRequestsLoader recentRequestsLoader = loader;
        Result<List<Request>> result = RequestService.fetchRecentRequests(recentRequestsLoader.page, recentRequestsLoader.count);
        loader.callback.setRequestResult(result.success, result.data, result.content, true);
        RequestManager.mainHandler.post(loader.callback);
    }
}
