/*
 * Holds the arguments of one provider search and decides how to answer it when run on
 * backgroundExecutor. A favorite search by a user with the public role gets an empty list at once,
 * with no request. Otherwise cached results may be delivered first, and ProviderSearchFallback is
 * queued on requestExecutor when a network fetch is still needed.
 */
package app.api;

import app.cache.AppCache;
import app.util.NetworkMonitor;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.user.Provider;

import java.util.ArrayList;
import java.util.List;

final class ProviderSearchTask implements Runnable {

    /**
     * A raw type, so setRequestResult accepts any data; searchProviders passes a
     * RequestCallback<List<Provider>>.
     */
    final RequestCallback callback;
    final int page;
    final int perPage;
    final String sortBy;
    final String keywords;
    final String matchBy;
    final int downValue;
    final int upValue;
    final int specialities[];
    final String type;

    ProviderSearchTask(String matchBy, RequestCallback callback, int page, int perPage,
                       String keywords, String sortBy, int downValue, int upValue,
                       int[] specialities, String type) {
        this.matchBy = matchBy;
        this.callback = callback;
        this.page = page;
        this.perPage = perPage;
        this.sortBy = sortBy;
        this.keywords = keywords;
        this.downValue = downValue;
        this.upValue = upValue;
        this.specialities = specialities;
        this.type = type;
    }

    @Override
    public void run() {
        SessionManager session = SessionManager.getInstance(RequestManager.appContext);
        if("favorite".equals(matchBy) && session.getUser() != null
                && "public".equals(session.getUser().getRole())) {
            callback.setRequestResult(true, new ArrayList<Provider>(), null, true);
            RequestManager.mainHandler.post(callback);
        } else {
            boolean refresh = true;
            // A later page while online goes straight to the network without reading the cache.
            // Page 1, or any page while offline, checks the cache first.
            if (page != 1 && NetworkMonitor.isOnline(RequestManager.appContext)){
                refresh = true;
            }
            else {
                AppCache cache = AppCache.getInstance(RequestManager.appContext);
                List<Provider> cachedProviders = cache.getProviders(page, perPage, matchBy,
                        keywords, sortBy, downValue, upValue, specialities, type);
                // The network is skipped only when the cache has providers and the device is
                // offline. For example, with 35 cached, offline and perPage 20, the first 20 are
                // delivered as finished and no fetch follows. An empty cache always queues the
                // fetch, even when offline.
                boolean result = cachedProviders.isEmpty() || NetworkMonitor.isOnline(RequestManager.appContext);
                if (!cachedProviders.isEmpty()) {
                    List<Provider> data = cachedProviders.size() > perPage ? cachedProviders.subList(0, perPage) : cachedProviders;
                    callback.setRequestResult(true, data, null, !result);
                    RequestManager.mainHandler.post(callback);
                }
                refresh = result;
            }
            if (refresh) {
                RequestManager.requestExecutor.execute(new ProviderSearchFallback(this));
            }
        }
    }
}
