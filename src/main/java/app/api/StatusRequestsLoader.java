/*
 * Decides on backgroundExecutor whether a status-filtered page comes from AppCache, the network,
 * or both. It maps the UI status to a server filter and a cache type. It posts a non-empty cached
 * page to the main thread, with a final flag that is true only when no fetch follows. When a fetch
 * is needed, it queues a StatusRequestsCallback on requestExecutor.
 */
package app.api;

import app.cache.AppCache;
import app.util.NetworkMonitor;

import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;

import java.util.List;

final class StatusRequestsLoader implements Runnable {
    final String status;
    final boolean forceNetwork;
    final int page;
    final int pageSize;
    final RequestCallback callback;

    StatusRequestsLoader(String status, boolean forceNetwork, int page, int pageSize, RequestCallback callback) {
        this.status = status;
        this.forceNetwork = forceNetwork;
        this.page = page;
        this.pageSize = pageSize;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean needsFetch;
        AppCache appCache = AppCache.getInstance(RequestManager.appContext);

        User currentUser = appCache.getCurrentUser();
        String apiStatus = "finished";
        int cacheType;
        boolean shouldFetch;
        // Mapping: "finished" keeps "finished". "accepted" becomes "upcoming_without_pending" for
        // doctors and "upcoming" for others. Every other status becomes "pending". Each case also
        // picks the cacheType used for the refresh check.
        switch (status) {
            case "finished":
                cacheType = 31;
                break;
            case "accepted":
                apiStatus = Provider.isDoctor(currentUser) ? "upcoming_without_pending" : "upcoming";
                cacheType = 15;
                break;
            default:
                // "requested" and any other status
                cacheType = 44;
                apiStatus = "pending";
                break;
        }
        // forceNetwork skips the cache read entirely, so nothing cached is posted and the network
        // is always queried.
        if (forceNetwork) {
            shouldFetch = true;
        } else {
            boolean firstPageOrEmpty;
            // Page 1 always fetches. Later pages fetch when the cache has nothing for them.
            // Otherwise the fetch happens only if the cache type needs refresh and the device is
            // online, so stale data offline is served as-is.
            List<Request> cachedRequests = appCache.getRequestsByType(status, null, page, pageSize);
            if (page != 1) {
                firstPageOrEmpty = cachedRequests.isEmpty();
            } else {
                firstPageOrEmpty = true;
            }
            if (firstPageOrEmpty) {
                needsFetch = true;
            } else if (!appCache.needsRefresh(cacheType)) {
                needsFetch = false;
            } else if (NetworkMonitor.isOnline(RequestManager.appContext)) {
                needsFetch = true;
            } else {
                needsFetch = false;
            }
            shouldFetch = needsFetch;
            // An empty cached page is never posted. If no fetch follows either, the callback is
            // never called for this load.
            if (!cachedRequests.isEmpty()) {
                callback.setRequestResult(true, cachedRequests, null, !shouldFetch);
                RequestManager.mainHandler.post(callback);
            }
        }
        if (shouldFetch) {
            RequestManager.requestExecutor.execute(new StatusRequestsCallback(this, apiStatus));
        }
    }
}
