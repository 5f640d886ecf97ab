/*
 * Loads, creates and changes package requests and packages through the API, and delivers each
 * outcome by filling a RequestCallback and posting it to mainHandler. Paged request lists go
 * through PackageRequestListLoader on the background executor, which may answer from AppCache
 * first and then pass a FetchAndPostRunnable to the request executor for the network call. That
 * call, fetchPackageRequests, parses the page, rewrites the cached list for the status and caches
 * the other users it names. Single-item calls run straight on the request executor and parse with
 * the shared gson; package responses all go through deliverPackageResult.
 */
package app.api;

import app.cache.AppCache;
import app.util.NetworkMonitor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.doctor.Package;

import java.util.ArrayList;
import java.util.List;

public class PackageRepository extends RequestManager {

    /**
     * Decides per status and page whether cached requests are enough, whether the server must be
     * asked, or both. It runs on backgroundExecutor, and any server fetch is moved to
     * requestExecutor. The callback can therefore be posted twice: once with cached data and once
     * with the server result.
     */
    static final class PackageRequestListLoader implements Runnable {
        final String status;
        final boolean forceRefresh;
        final int page;
        final int pageSize;
        final RequestCallback<List<PackageRequest>> callback;

        PackageRequestListLoader(String status, boolean forceRefresh, int page, int pageSize, RequestCallback<List<PackageRequest>> callback) {
            this.status = status;
            this.forceRefresh = forceRefresh;
            this.page = page;
            this.pageSize = pageSize;
            this.callback = callback;
        }

        @Override
        public void run() {
            AppCache cache = AppCache.getInstance(appContext);
            // cache refresh key and server path for each status
            int cacheAction;
            String path;
            // Only "finished" and "requested" have their own path; "accepted" and any other status
            // share the upcoming path and key 42. A null status makes this string switch throw
            // NullPointerException.
            switch (status) {
                case "finished":
                    cacheAction = 43;
                    path = "completed";
                    break;
                case "requested":
                    cacheAction = 44;
                    path = "unfinished_packages";
                    break;
                case "accepted":
                default:
                    cacheAction = 42;
                    path = "upcoming";
                    break;
            }

            // A forced refresh skips the cache entirely, so the callback is posted only once, with
            // server data.
            boolean fetchFromServer = forceRefresh;
            if (!forceRefresh) {
                List<PackageRequest> requests;
                requests = cache.getPackageRequests(status, page, pageSize);
                // Page 1 and an empty cached page always go to the server. For example, page 2
                // with 10 cached entries is served from cache alone, unless the cache reports the
                // key stale and the device is online.
                if (page == 1 || requests.isEmpty()) {
                    fetchFromServer = true;
                } else if (cache.needsRefresh(cacheAction) && NetworkMonitor.isOnline(appContext)) {
                    fetchFromServer = true;
                }
                // The last argument is true only when no server fetch follows, so the receiver can
                // tell whether more data is still coming.
                if (!requests.isEmpty()) {
                    callback.setRequestResult(true, requests, null, !fetchFromServer);
                    mainHandler.post(callback);
                }
            }

            if (fetchFromServer) {
                final String state = path;
                // The network call runs on the request executor, so this background thread stays
                // free for cache reads.
                requestExecutor.execute(new FetchAndPostRunnable(this, state));
            }
        }

        /**
         * Keeps a reference to the loader so it can reuse its status, page, page size and
         * callback. state holds the server path chosen in the switch.
         */
        static class FetchAndPostRunnable implements Runnable {
            final PackageRequestListLoader loader;
            final String state;

            FetchAndPostRunnable(PackageRequestListLoader loader, String state) {
                this.loader = loader;
                this.state = state;
            }

            @Override
            public void run() {
                // The status is passed as the cache key and state as the URL path; the two differ,
                // as with "finished" and "completed".
                Result<List<PackageRequest>> result = fetchPackageRequests(loader.status, state, loader.page, loader.pageSize);
                // Server results are always marked final, whether the call succeeded or failed.
                loader.callback.setRequestResult(result.success, result.data, result.content, true);
                mainHandler.post(loader.callback);
            }
        }
    }

    /**
     * Returns the call's Result with data replaced by the parsed list. On success, content is
     * nulled. A null parse or a JsonParseException becomes success false with parsingErrorMsg. A
     * failed call is returned unchanged, with the server's content as the message. The cache is
     * only touched when parsing yields a list.
     */
    static Result<List<PackageRequest>> fetchPackageRequests(String status, String state, int page, int pageSize) {
        Result result;
        result = ApiClient.call(ApiEndpoints.packageRequestsPageUrl(state, page, pageSize), "GET");
        if (result.success) {
            try {
                List<PackageRequest> requests;
                requests = gson.fromJson(result.content, new TypeToken<ArrayList<PackageRequest>>() {}.getType());
                if (requests != null) {
                    AppCache cache = AppCache.getInstance(appContext);
                    // Dropping the status entry on page 1 means that entries which vanished on the
                    // server don't survive the refresh; later pages are saved without clearing.
                    if (page == 1) {//clear cache
                        cache.deleteEntry(status);
                    }

                    cache.savePackageRequests(requests, status);
                    // A current user must be cached here; its id keeps the signed-in user from
                    // being overwritten by the copies embedded in requests.
                    long curUserId = cache.getCurrentUser().getId();
                    for (PackageRequest request : requests) {
                        if (request.getUser() != null && request.getUser().getId() != curUserId)
                            cache.cacheUser(request.getUser());
                    }

                    result.data = requests;
                    result.content = null;
                } else {
                    result.success = false;
                    result.content = parsingErrorMsg;
                }
            } catch (JsonParseException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }
        return result;
    }

    /**
     * Posts the cached request first. That post is marked final only when offline, because online
     * a second post follows with the server result. If nothing is cached and the device is
     * offline, the callback is never posted.
     */
    public static void fetchPackageRequest(final long requestId, final RequestCallback<PackageRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);
                PackageRequest packageRequest;
                packageRequest = cache.getPackageRequest(requestId);
                boolean isOnline = NetworkMonitor.isOnline(appContext);
                if (packageRequest != null) {
                    callback.setRequestResult(true, packageRequest, null, !isOnline);
                    mainHandler.post(callback);
                }

                if (isOnline) {
                    Result<String> result;
                    result = ApiClient.call(ApiEndpoints.packageRequestUrl(requestId), "GET");
                    if (result.success) {
                        try {
                            packageRequest = gson.fromJson(result.content, PackageRequest.class);
                            if (packageRequest != null) {
                                // The result is filled in before the user and request are cached;
                                // it is posted only at the end, after those cache writes.
                                callback.setRequestResult(true, packageRequest, null, true);
                                long userId = cache.getCurrentUser().getId();
                                if (packageRequest.getUser() != null && packageRequest.getUser().getId() != userId) {
                                    cache.cacheUser(packageRequest.getUser());
                                }
                                cache.savePackageRequest(packageRequest);
                            } else {
                                callback.setRequestResult(false, null, parsingErrorMsg, true);
                            }
                        } catch (JsonParseException e) {
                            callback.setRequestResult(false, null, parsingErrorMsg, true);
                        }
                    } else {
                        callback.setRequestResult(false, null, result.content, true);
                    }
                    mainHandler.post(callback);
                }
            }
        });
    }

    /**
     * Reads the package's requests from the server only. Nothing is read from or written to the
     * cache, and every outcome is posted as final.
     */
    public static void fetchRequestsForPackage(final long packageId, final RequestCallback<List<PackageRequest>> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<String> result;
                result = ApiClient.call(ApiEndpoints.unfinishedPackagesPatientUrl(packageId), "GET");
                if (result.success) {
                    try {
                        List<PackageRequest> requests;
                        requests = gson.fromJson(result.content, new TypeToken<ArrayList<PackageRequest>>() {}.getType());
                        if (requests != null) {
                            callback.setRequestResult(true, requests, null, true);
                        } else {
                            callback.setRequestResult(false, null, parsingErrorMsg, true);
                        }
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

    /**
     * Sends the auth token at the top level and the package and receiver ids nested under
     * package_request. Only the parsed server copy reaches the callback, and it is not cached.
     */
    public static void createPackageRequest(final long packageId, final long receiverId, final RequestCallback<PackageRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject root = new JsonObject();
                root.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());

                JsonObject requestJson = new JsonObject();
                requestJson.addProperty("package_id", packageId);
                requestJson.addProperty("receiver_id", receiverId);
                root.add("package_request", requestJson);

                Result<String> result;
                result = ApiClient.call(ApiEndpoints.packageRequestsUrl(), "POST", root.toString());
                if (result.success) {
                    try {
                        PackageRequest request;
                        request = gson.fromJson(result.content, PackageRequest.class);
                        if (request != null) {
                            callback.setRequestResult(true, request, null, true);
                        } else {
                            callback.setRequestResult(false, null, parsingErrorMsg, true);
                        }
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

    /**
     * Entry point for paged request lists; the loader decides between cache and server.
     */
    public static void loadPackageRequests(boolean forceRefresh, String status, int page, int pageSize, RequestCallback<List<PackageRequest>> callback) {
        backgroundExecutor.execute(new PackageRequestListLoader(status, forceRefresh, page, pageSize, callback));
    }

    /**
     * Always sends price and currency, unlike updatePackage, which leaves them out for free
     * packages.
     */
    public static void createPackage(final Package pkg, final RequestCallback<Package> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject pkgJson = new JsonObject();
                pkgJson.addProperty("name", pkg.getName());
                pkgJson.addProperty("description", pkg.getDescription());
                pkgJson.addProperty("number_of_sessions", pkg.getNumberOfSessions());
                pkgJson.addProperty("duration_per_session", pkg.getDurationPerSession());
                pkgJson.addProperty("price", pkg.getPrice());
                pkgJson.addProperty("currency", pkg.getCurrency());

                JsonObject rootJson = new JsonObject();
                rootJson.add("package", pkgJson);

                Result<String> result;
                result = ApiClient.call(ApiEndpoints.packagesUrl(), "POST", rootJson.toString());
                deliverPackageResult(result, callback);
            }
        });
    }

    /**
     * POST with no body; the package returned by the server is delivered through
     * deliverPackageResult.
     */
    public static void activatePackage(final long pkgId, final RequestCallback<Package> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<String> result;
                result = ApiClient.call(ApiEndpoints.enablePackageUrl(pkgId), "POST", null);
                deliverPackageResult(result, callback);
            }
        });
    }

    /**
     * The rejection reason travels nested under package_request. The updated request from the
     * server is passed to the callback without being cached.
     */
    public static void rejectPackageRequest(final long requestId, final String reason, final RequestCallback<PackageRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject packageRequest = new JsonObject();
                packageRequest.addProperty("reject_reason", reason);

                JsonObject rootJson = new JsonObject();
                rootJson.add("package_request", packageRequest);

                Result<String> result;
                result = ApiClient.call(ApiEndpoints.rejectPackageRequestUrl(requestId), "POST", rootJson.toString());
                if (result.success) {
                    try {
                        PackageRequest request;
                        request = gson.fromJson(result.content, PackageRequest.class);
                        if (request != null) {
                            callback.setRequestResult(true, request, null, true);
                        } else {
                            callback.setRequestResult(false, null, parsingErrorMsg, true);
                        }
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

    public static void updatePackage(final Package pkg, final RequestCallback<Package> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject rootJson = new JsonObject();
                JsonObject pkgJson = new JsonObject();
                rootJson.add("package", pkgJson);

                pkgJson.addProperty("name", pkg.getName());
                pkgJson.addProperty("description", pkg.getDescription());
                pkgJson.addProperty("number_of_sessions", pkg.getNumberOfSessions());
                pkgJson.addProperty("duration_per_session", pkg.getDurationPerSession());
                // Free packages send neither price nor currency, so those fields are not part of
                // this update.
                if (!pkg.isFree()) {
                    pkgJson.addProperty("price", pkg.getPrice());
                    pkgJson.addProperty("currency", pkg.getCurrency());
                }

                Result<String> result;
                result = ApiClient.call(ApiEndpoints.packageUrl(pkg.getId()), "PUT", rootJson.toString());
                deliverPackageResult(result, callback);
            }
        });
    }

    /**
     * POST to the disable endpoint with no body; the server's copy of the package is what the
     * caller receives.
     */
    public static void archivePackage(final long pkgId, final RequestCallback<Package> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<String> result;
                result = ApiClient.call(ApiEndpoints.packageDisableUrl(pkgId), "POST", null);
                deliverPackageResult(result, callback);
            }
        });
    }

    /**
     * Shared by all the package calls. A parsed package means success; a null parse or a
     * JsonParseException yields parsingErrorMsg; a failed call passes the server's content
     * through. Every branch is marked final and posted exactly once.
     */
    private static void deliverPackageResult(Result<String> result, RequestCallback<Package> callback) {
        if (result.success) {
            try {
                Package pkg;
                pkg = gson.fromJson(result.content, Package.class);
                if (pkg != null) {
                    callback.setRequestResult(true, pkg, null, true);
                } else {
                    callback.setRequestResult(false, null, parsingErrorMsg, true);
                }
            } catch (JsonParseException e) {
                callback.setRequestResult(false, null, parsingErrorMsg, true);
            }
        } else {
            callback.setRequestResult(false, null, result.content, true);
        }
        mainHandler.post(callback);
    }
}
