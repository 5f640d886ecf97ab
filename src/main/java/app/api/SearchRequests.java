/*
 * Runs medicine, ICD and provider searches in the background and posts results to the main thread
 * through each caller's RequestCallback. Each search type records its newest term under the
 * executor's monitor, and a queued task whose term is no longer the newest exits without posting
 * anything. When cache use is on, medicine and ICD searches first post cached matches as an
 * unfinished success, pause 600 ms and recheck the term. They then query the server, cache the
 * parsed list and post it as the finished result. RequestManager.updatePoolSize calls
 * updateNetworkSettings whenever the network-speed broadcast arrives.
 */
package app.api;

import android.util.Log;

import app.cache.AppCache;
import app.util.NetworkMonitor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velnevio.ringmd.datamodel.model.ICD;
import com.velnevio.ringmd.datamodel.model.Medication;
import com.velnevio.ringmd.datamodel.model.ProviderSearchResult;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.SearchResults;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Provider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Search requests share one thread pool; each search type only runs its latest query.
 */
public class SearchRequests extends RequestManager {

    /**
     * Public so that RequestFacade.getRequestTimeout can report it; updateNetworkSettings sets it
     * to 6, 15 or 30.
     */
    public static int timeoutSeconds = 15;

    /**
     * When true, medicine and ICD searches answer from AppCache before the network call; it stays
     * false until the first network-speed update.
     */
    private static boolean useCache;
    /**
     * Newest term for each search type, written and read only while holding searchExecutor's
     * monitor.
     */
    private static String lastIcdQuery;
    private static String lastMedicineQuery;
    private static String lastProviderQuery;

    /**
     * The queue is unbounded, so searches beyond four wait; idle threads exit after 5 seconds
     * because core timeout is enabled below.
     */
    private static final ThreadPoolExecutor searchExecutor = new ThreadPoolExecutor(4, 4, 5,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);

    static {
        searchExecutor.allowCoreThreadTimeOut(true);
    }

    static void updateNetworkSettings() {
        int networkSpeed = NetworkMonitor.getNetworkSpeed();
        // Speed 0 turns on cache-first answers with a 6 second timeout, 2 turns them off with 30
        // seconds, and any other value uses 15 seconds without the cache.
        switch (networkSpeed) {
            case 0:
                useCache = true;
                timeoutSeconds = 6;
                break;
            case 2:
                useCache = false;
                timeoutSeconds = 30;
                break;
            default:
                useCache = false;
                timeoutSeconds = 15;
                break;
        }
    }

    public static void searchMedicines(String term, final RequestCallback<SearchResults<Medication.Medicine>> callback) {
        // The term is recorded before submission, so a later call replaces it even while this task
        // is still queued.
        synchronized (searchExecutor) {
            lastMedicineQuery = term;
        }
        searchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (searchExecutor) {
                    // term must be non-null, since equals is called on it; a superseded task
                    // returns without touching the callback.
                    if (!term.equals(lastMedicineQuery)) {
                        return;
                    }
                }
                AppCache cache = AppCache.getInstance(appContext);
                if (useCache) {
                    List<Medication.Medicine> medicines = cache.searchMedicines(term);
                    // Cached matches are posted with isRequestFinish false, so the caller's
                    // onSuccess runs first with these and then the callback runs again with the
                    // finished outcome.
                    if (!medicines.isEmpty()) {
                        SearchResults<Medication.Medicine> results = new SearchResults<>(term);
                        results.setResults(medicines);
                        callback.setRequestResult(true, results, null, false);
                        mainHandler.post(callback);
                        // The pause gives a newer term time to arrive; if one did, the recheck
                        // below ends the task before any network call.
                        try { Thread.sleep(600); } catch (InterruptedException e) {
                            Log.w("SearchRequests", "Thread sleep err: " + e.getMessage());
                        }
                        synchronized (searchExecutor) {
                            if (!term.equals(lastMedicineQuery)) {
                                return;
                            }
                        }
                    }
                }
                String apiEndpoint = term;
                try {
                    // If encoding fails, the unencoded term is sent as is.
                    apiEndpoint = URLEncoder.encode(apiEndpoint, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.w("SearchRequests", "searchMedicines encode term err: " + uee.getMessage());
                }
                Result result = ApiClient.request(ApiEndpoints.medicinesUrl(apiEndpoint), "GET");
                if (result.success) {
                    try {
                        List<Medication.Medicine> medicines = gson.fromJson(result.content,
                                new TypeToken<List<Medication.Medicine>>() {}.getType());
                        // Save medicines to cache
                        cache.cacheMedicines(medicines);
                        SearchResults<Medication.Medicine> results = new SearchResults<>(term);
                        results.setResults(medicines);
                        // Server results are written to AppCache before posting, so later
                        // cache-first searches can match them.
                        callback.setRequestResult(true, results, null, true);
                    } catch (JsonParseException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    // For a failed request, result.content holds the error text that onFailure
                    // receives.
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }

    public static void searchICDs(String term, final RequestCallback<SearchResults<ICD>> callback) {
        synchronized (searchExecutor) {
            lastIcdQuery = term;
        }
        searchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (searchExecutor) {
                    if (!term.equals(lastIcdQuery)) {
                        return;
                    }
                }
                AppCache cache = AppCache.getInstance(appContext);
                if (useCache) {
                    List<ICD> icds = cache.searchIcds(term);
                    if (!icds.isEmpty()) {
                        SearchResults<ICD> results = new SearchResults<>(term);
                        results.setResults(icds);
                        // Offline, cached ICD matches are marked finished and the task returns
                        // without any network request; online, they are marked unfinished, as
                        // medicine matches are.
                        boolean hasConnection = NetworkMonitor.isConnected(appContext);
                        callback.setRequestResult(true, results, null, !hasConnection);
                        mainHandler.post(callback);
                        if (hasConnection) {
                            try { Thread.sleep(600); } catch (InterruptedException e) {
                                Log.w("SearchRequests", "Thread sleep err: " + e.getMessage());
                            }
                            synchronized (searchExecutor) {
                                if (!term.equals(lastIcdQuery)) {
                                    return;
                                }
                            }
                        } else {
                            return;
                        }
                    }
                }
                String apiEndpoint = term;
                // If the term has a minus sign in its first half, only the part after it is sent
                final int minusIndex = apiEndpoint.indexOf('-');
                // Worked cases: A10-fever has the minus at 3 and length 9 > 6, so fever is sent;
                // Heart-x has it at 5 and length 7 is not > 10, so the whole term is sent; a lone
                // minus stays because length 1 is not > 1.
                if (minusIndex >= 0 && term.length() > minusIndex * 2 && term.length() > (minusIndex + 1)) {
                    apiEndpoint = term.substring(minusIndex + 1);
                }
                // Encode the term
                try {
                    apiEndpoint = URLEncoder.encode(apiEndpoint, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.w("SearchRequests", "searchICDs encode term err: " + uee.getMessage());
                }
                Result result = ApiClient.request(ApiEndpoints.icdCodesUrl(apiEndpoint), "GET");
                if (result.success) {
                    try {
                        List<ICD> icds = gson.fromJson(result.content,
                                new TypeToken<ArrayList<ICD>>() {}.getType());
                        // Save icds to cache
                        cache.cacheIcds(icds);
                        // Results are labelled with the term as typed, not the shortened string
                        // sent to the server.
                        SearchResults<ICD> results = new SearchResults<>(term);
                        results.setResults(icds);
                        callback.setRequestResult(true, results, null, true);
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
     * Runs on the calling thread, here the searchProviders task. Only a successful response is
     * parsed into doctors, practitioners and specialities; a failed request keeps its error text
     * in content.
     */
    private static Result<ProviderSearchResult> fetchProviders(String term, int page, int size) {
        Result<ProviderSearchResult> result = ApiClient.request(ApiEndpoints.generalSearchUrl(term, page, size), "GET");
        if (result.success) {
            try {
                // A body that is not valid JSON throws a JsonParseException subclass, which the
                // catch below turns into parsingErrorMsg.
                JsonObject responseObj = jsonParser.parse(result.content).getAsJsonObject();
                // 1) Parse providers
                JsonArray providersArray = responseObj.getAsJsonArray("doctors");
                List<Provider> providers = new ArrayList<>(providersArray.size());
                for (JsonElement provider : providersArray) {
                    // Doctors and practitioners both go through ProviderApi.parseProvider and
                    // differ only in the list they fill.
                    providers.add(ProviderApi.parseProvider(provider.getAsJsonObject()));
                }
                // 2) Parse practitioners
                JsonArray practitionersArray = responseObj.getAsJsonArray("practitioners");
                List<Provider> practitioners = new ArrayList<>(practitionersArray.size());
                for (JsonElement practitioner : practitionersArray) {
                    practitioners.add(ProviderApi.parseProvider(practitioner.getAsJsonObject()));
                }
                // 3) Parse specialities
                JsonArray specialitiesArray = responseObj.getAsJsonArray("specialities");
                List<Speciality> specialities = gson.fromJson(specialitiesArray,
                        new TypeToken<List<Speciality>>() {}.getType());
                result.data = new ProviderSearchResult(term, providers, practitioners, specialities);
                result.success = true;
            } catch (JsonParseException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }
        return result;
    }

    public static void searchProviders(String term, int page, int size,
                                       final RequestCallback<ProviderSearchResult> callback) {
        synchronized (searchExecutor) {
            lastProviderQuery = term;
        }
        searchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (searchExecutor) {
                    // Only the term is compared, so two queued requests for the same term but
                    // different pages both run.
                    if (!term.equals(lastProviderQuery)) {
                        return;
                    }
                }
                Result<ProviderSearchResult> result = fetchProviders(term, page, size);
                // success, data and content pass straight through; on failure, content is the
                // error text for onFailure.
                callback.setRequestResult(result.success, result.data, result.content, true);
                mainHandler.post(callback);
            }
        });
    }

}
