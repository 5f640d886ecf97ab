/*
 * Wraps the provider-related server endpoints: profile fetch and update, search, patient lists,
 * open requests, packages, balance histories, contract documents and favorite relationships.
 * Public loaders hand their work to backgroundExecutor or requestExecutor, call ApiClient.execute,
 * and parse the body with Gson. They report through RequestCallback.setRequestResult and then post
 * the callback through mainHandler. The private fetch helpers return a Result: on success data
 * holds the parsed value and content is cleared, and when the body cannot be parsed content is
 * replaced by parsingErrorMsg. Several paths also write to AppCache or send local broadcasts after
 * a change.
 */
package app.api;

import android.content.Intent;
import android.text.TextUtils;

import app.cache.AppCache;
import app.util.FileUtils;
import app.util.NetworkMonitor;
import app.util.NumberUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.doctor.Document;
import com.velnevio.ringmd.datamodel.model.doctor.Fellowship;
import com.velnevio.ringmd.datamodel.model.doctor.MedicalSchool;
import com.velnevio.ringmd.datamodel.model.doctor.Package;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.doctor.Residency;
import com.velnevio.ringmd.datamodel.model.payment.BalanceHistories;
import com.velnevio.ringmd.datamodel.model.user.Language;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProviderApi extends RequestManager {

    /**
     * Downloads one doctor profile and turns it into a Provider through parseProvider. Every
     * fetched provider goes into the user cache. Only when its id equals the signed-in user's id
     * is it also saved as the current user and pushed into SessionManager. A null parse result, or
     * a body that is not a JSON object, turns the Result into a failure carrying parsingErrorMsg.
     */
    private static Result<Provider> fetchUser(String doctorId) {
        String requestUrl = ApiEndpoints.doctorProfileUrl(doctorId);
        Result<Provider> result = ApiClient.execute(requestUrl, "GET");
        if (result.success) {
            try {
                AppCache cache = AppCache.getInstance(appContext);
                User currentUser = cache.getCurrentUser();
                JsonObject responseObject = jsonParser.parse(result.content).getAsJsonObject();
                Provider role = parseProvider(responseObject);
                if (role != null) {
                    cache.cacheUser(role);
                    if (currentUser != null && currentUser.getId() == role.getId()) {
                        cache.saveUser(role);
                        SessionManager.getInstance(appContext).setUser(role);
                    }
                    result.data = role;
                    // Clearing content on success keeps one rule for every caller: content holds
                    // an error message only when success is false, and callers pass it straight to
                    // setRequestResult.
                    result.content = null;
                } else {
                    result.success = false;
                    result.content = parsingErrorMsg;
                }
            } catch (JsonParseException | IllegalStateException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }
        return result;
    }

    /**
     * Expects a JSON array of doctor-profile objects and maps each one through parseProvider,
     * keeping the order. An empty array yields an empty list. A top-level object or a non-object
     * element makes getAsJsonArray or getAsJsonObject throw IllegalStateException.
     */
    private static List<Provider> parseProviders(String json) {
        List<Provider> providers = new ArrayList<>();
        JsonArray userJsonArray = jsonParser.parse(json).getAsJsonArray();
        Iterator<JsonElement> iterator = userJsonArray.iterator();
        while (iterator.hasNext()) {
            JsonObject userJson = iterator.next().getAsJsonObject();
            Provider doctor = parseProvider(userJson);
            providers.add(doctor);
        }
        return providers;
    }

    /**
     * Fetches the client list, then caches each patient and runs it through
     * UserRequests.applyUserUpdate before returning the list. A body that Gson maps to null, such
     * as an empty string, is reported as a parse failure rather than as an empty list.
     */
    private static Result<List<Patient>> fetchPatientsSync() {
        AppCache cache = AppCache.getInstance(appContext);
        Result<List<Patient>> result = ApiClient.execute(ApiEndpoints.clientsUrl(), "GET");
        if (result.success) {
            try {
                List<Patient> patients = gson.fromJson(result.content, new TypeToken<ArrayList<Patient>>() {}.getType());
                if(patients != null){
                    for (Patient patient : patients) {
                        cache.cacheUser(patient);
                        UserRequests.applyUserUpdate(patient);
                    }
                    result.data = patients;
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
     * Runs one search page against the server and stores the providers in AppCache together with
     * the two bound values. isOfflineRequest picks the cache section: the page number when true,
     * -1 when false. For example, page 3 of a continuous search is saved under section 3, while
     * page 3 of a keyword search is saved under -1. ProviderSearchFallback computes that flag
     * before calling this method.
     */
    static Result<List<Provider>> searchProvidersSync(final int page, final int perPage, final String matchBy,
                                                      final String keywords, final String sortBy,
                                                      final int downValue, final int upValue, final int[] specialityIds,
                                                      final boolean isOfflineRequest, String type) {
        String requestUrl = ApiEndpoints.doctorProfilesSearchUrl(page, perPage, matchBy, keywords, sortBy,
                downValue,upValue,specialityIds, type);
        Result<List<Provider>> result = ApiClient.execute(requestUrl, "GET");
        if (result.success) {
            try {
                List<Provider> providers = parseProviders(result.content);
                if(providers != null){
                    AppCache cache = AppCache.getInstance(appContext);
                    int cacheSection = isOfflineRequest ? page: -1;
                    cache.saveProviders(providers, downValue, upValue, cacheSection);
                    result.data = providers;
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
     * Hops from backgroundExecutor to requestExecutor before calling fetchPatientsSync. The
     * callback is then posted once, with isRequestFinish true whether the fetch succeeded or not;
     * on failure content carries the error message.
     */
    public static void loadPatients(final RequestCallback<List<Patient>> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                requestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        Result<List<Patient>> response = fetchPatientsSync();
                        callback.setRequestResult(response.success, response.data, response.content, true);
                        mainHandler.post(callback);
                    }
                });
            }
        });
    }



    /**
     * Wraps the arguments in a ProviderSearchTask, with value0 and value1 becoming its downValue
     * and upValue, and runs the task on backgroundExecutor. The task chooses between cached pages
     * and a network fetch. It may deliver to the callback twice: first from the cache with
     * isRequestFinish false, then from the network.
     */
    public static void searchProviders(final int page, final int perPage, final String matchBy, final String query,
                                       final String sortBy, final int value0, final int value1,
                                       final int[] specialities, final String type,
                                       final RequestCallback<List<Provider>> callback) {
        backgroundExecutor.execute(new ProviderSearchTask(matchBy, callback, page, perPage, query, sortBy,
                value0, value1, specialities, type));
    }

    /**
     * Returns the server's available flag for one doctor and runs synchronously on the calling
     * thread. A failed request and a body that fails to parse both give false as well.
     */
    static boolean isProviderAvailable(long id) {
        String requestUrl = ApiEndpoints.doctorAvailabilityUrl(id);
        Result<Object> result = ApiClient.execute(requestUrl, "GET");
        if(result.success){
            try {
                JsonObject responseObject = new JsonParser().parse(result.content).getAsJsonObject();
                return responseObject.get("available").getAsBoolean();
            } catch (JsonParseException e) {
            }
        }
        return false;
    }

    /**
     * Converts the numeric id to its decimal string and delegates. For example, 42 becomes "42",
     * which passes the positive-integer check in loadProviderById and so may be served from the
     * cache.
     */
    public static void loadProvider(final boolean isNetworkRequest, final long userId,
                                    final RequestCallback<Provider> callback) {
        loadProviderById(isNetworkRequest, String.valueOf(userId), callback);
    }


    /**
     * Unless isNetworkRequest forces a fetch, a positive-integer id is first looked up in the user
     * cache. A cache hit is posted at once. When offline it is marked finished and the network is
     * skipped. When online it is marked unfinished and a fetchUser call follows, so the same
     * callback runs twice. A missing cache entry, or an id that is not a positive integer, always
     * goes to the network.
     */
    public static void loadProviderById(final boolean isNetworkRequest, final String userId,
                                        final RequestCallback<Provider> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                boolean requestNetwork = true;
                Provider cachedProvider;
                AppCache cache = AppCache.getInstance(appContext);
                if (!isNetworkRequest && NumberUtils.isPositiveInteger(userId)) {
                    long id = Long.parseLong(userId);
                    cachedProvider = (Provider) cache.getCachedUser(id);
                    // Being offline with a cached copy is the only case that skips the network.
                    // For example: cached and online gives true, cached and offline gives false,
                    // and not cached gives true.
                    requestNetwork = cachedProvider == null || NetworkMonitor.isOnline(appContext);
                    if (cachedProvider != null) {
                        callback.setRequestResult(true, cachedProvider, null, !requestNetwork);
                        mainHandler.post(callback);
                    }
                }
                if (requestNetwork) {
                    requestExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            Result<Provider> response = fetchUser(userId);
                            callback.setRequestResult(response.success, response.data, response.content, true);
                            mainHandler.post(callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * Flattens a doctor-profile object whose user data sits under a nested user key. The profile's
     * own id is kept apart as profileId, the nested user's keys, including its id, are copied to
     * the top level, and Gson then maps the flat object onto Provider. For example, {id: 5, user:
     * {id: 42, full_name: ...}, price: ...} is built from id 42 and price, with profileId 5. The
     * passed JsonObject is changed in place, and both the id and user keys must be present.
     */
    public static Provider parseProvider(JsonObject jsonObject) {
        long profileId = jsonObject.remove("id").getAsLong();
        JsonObject userJson = jsonObject.remove("user").getAsJsonObject();
        // merge this object with main object
        for (Map.Entry<String, JsonElement> entry : userJson.entrySet()) {
            // JsonObject.add replaces an existing key, so a user key with the same name as a
            // remaining profile key overwrites the profile's value.
            jsonObject.add(entry.getKey(), entry.getValue());
        }
        Provider doctor = gson.fromJson(jsonObject, Provider.class);
        doctor.setProfileId(profileId);
        return doctor;
    }



    /**
     * Builds the PUT body from the Provider and an optional upload, then sends it on
     * requestExecutor. The body holds user_token plus two nested objects. user carries contact,
     * name, location, language and title fields. doctor_profile carries education, addresses,
     * awards, affiliations, specialities, links, price and license data. The response is parsed as
     * a Provider and passed to UserRequests.applyUserUpdate, and the user-info-updated broadcast
     * is sent only when that call returns true.
     */
    public static void updateProfile(final Provider user, final FileUploader.FileLoadInfo item,
                                     final RequestCallback<Provider> callback) {
        requestExecutor.execute(new Runnable() {

            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);
                JsonObject userJson = new JsonObject();
                userJson.addProperty("user_token", cache.getAuthToken());
                JsonObject newUserJson = new JsonObject();
                newUserJson.addProperty("phone_code", user.getPhoneCode());
                newUserJson.addProperty("phone_raw_number", user.getPhoneRawNumber());
                newUserJson.addProperty("full_name", user.getName());
                if (item != null) {
                    // avatar upload
                    if (item.contentType == 19) {
                        // Only content type 19 reaches this line, and the value sent is the
                        // upload's statusText, not its local uri.
                        newUserJson.addProperty("remote_avatar_tmp_url", item.statusText);
                    }
                }
                JsonArray languageIds = new JsonArray();
                // getLanguages must not return null. An empty list sends an empty language_ids
                // array.
                for (Language language : user.getLanguages()) {
                    languageIds.add(language.getId());
                }
                // Address info(Country and State)
                if (user.getCountry() != null)
                    newUserJson.addProperty("country_id",user.getCountry().getId());
                // As with the country above, a null state leaves its key out of the body instead
                // of sending null.
                if (user.getState() != null)
                    newUserJson.addProperty("country_state_id",user.getState().getId());
                newUserJson.add("language_ids", languageIds);
                newUserJson.addProperty("title", user.getTitle());
                newUserJson.addProperty("suffix", user.getSuffix());
                userJson.add("user", newUserJson);
                JsonObject profileJson = new JsonObject();
                profileJson.addProperty("introduction", user.getIntroduction());
                // education tree
                profileJson.add("medical_schools", gson.toJsonTree(user.getMedicalSchools(), new TypeToken<ArrayList<MedicalSchool>>() {}.getType()));
                profileJson.add("fellowships", gson.toJsonTree(user.getFellowships(), new TypeToken<ArrayList<Fellowship>>() {}.getType()));
                profileJson.add("residencies", gson.toJsonTree(user.getResidencies(), new TypeToken<ArrayList<Residency>>() {}.getType()));
                // addresses without a valid id are sent without one
                JsonArray addresses = new JsonArray();
                for (PracticeAddress address : user.getPracticeAddresses()) {
                    JsonElement addressJson = gson.toJsonTree(address);
                    // An id of 0 or below marks an address that is not yet saved. For example, an
                    // address with id 0 is sent without an id, while one with id 12 keeps it.
                    if (address.getId() <= 0) addressJson.getAsJsonObject().remove("id");
                    addresses.add(addressJson);
                }
                // With no addresses the key is left out entirely, rather than sent as an empty
                // array.
                if (addresses.size() > 0) profileJson.add("practice_addresses", addresses);
                profileJson.add("awards", gson.toJsonTree(user.getAwards(), new TypeToken<ArrayList<String>>() {}.getType()));
                profileJson.add("affiliations", gson.toJsonTree(user.getAffiliations(), new TypeToken<ArrayList<String>>() {}.getType()));
                profileJson.add("speciality_ids", gson.toJsonTree(user.getSpecialityIds(), int[].class));
                profileJson.addProperty("video_url", user.getVideoUrl());
                profileJson.addProperty("link", user.getLink());
                profileJson.addProperty("currency", user.getCurrency());
                profileJson.addProperty("price", user.getPrice());
                profileJson.addProperty("license_number", user.getLicenseNumber());

                // attached document metadata
                if (item != null) {
                    // The File is built from the upload's uri only to read its size for file_size;
                    // File.length returns 0 when the path does not exist.
                    File file = new File(item.uri);
                    JsonObject attachmentMetaDataJson;
                    // Content types 21 and 20 build the same metadata object and differ only in
                    // its key, passport or license. side is added only when extra is non-empty.
                    // Any other type, including the avatar type 19, attaches no document.
                    if (item.contentType == 21) {
                        attachmentMetaDataJson = new JsonObject();
                        attachmentMetaDataJson.addProperty("remote_path_tmp_url", item.statusText);
                        attachmentMetaDataJson.addProperty("content_type", FileUtils.getMimeType(item.uri, appContext));
                        attachmentMetaDataJson.addProperty("file_size", file.length());
                        if(!TextUtils.isEmpty(item.extra))
                            attachmentMetaDataJson.addProperty("side", item.extra);
                        profileJson.add("passport", attachmentMetaDataJson);
                    } else if (item.contentType == 20){
                        attachmentMetaDataJson = new JsonObject();
                        attachmentMetaDataJson.addProperty("remote_path_tmp_url", item.statusText);
                        attachmentMetaDataJson.addProperty("content_type", FileUtils.getMimeType(item.uri, appContext));
                        attachmentMetaDataJson.addProperty("file_size", file.length());
                        if(!TextUtils.isEmpty(item.extra))
                            attachmentMetaDataJson.addProperty("side", item.extra);
                        profileJson.add("license", attachmentMetaDataJson);
                    }
                }
                userJson.add("doctor_profile", profileJson);
                String requestContent = userJson.toString();
                // The role goes into the URL only when Provider.isProvider(user) holds; otherwise
                // null is passed and ApiEndpoints chooses the URL.
                String requestUrl = ApiEndpoints.doctorProfileUrlForRole(Provider.isProvider(user) ? user.getRole() : null, user.getId());
                Result<String> result = ApiClient.execute(requestUrl, "PUT", requestContent);
                if (result.success) {
                    try {
                        Provider updatedUser = gson.fromJson(result.content, Provider.class);
                        // The broadcast depends on what applyUserUpdate returns, while the
                        // callback receives the parsed provider either way.
                        if (UserRequests.applyUserUpdate(updatedUser)) {
                            Intent intent=new Intent("com.velnevio.ringmd.ACTION_USER_INFO_UPDATED");
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                        }
                        callback.setRequestResult(true, updatedUser, null, true);
                    } catch (JsonParseException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                // Success, parse failure and request failure all fall through to this line, so
                // each of the three outcomes posts the callback once.
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Fetches the patient's unfinished requests. As in fetchPatientsSync, a null Gson result
     * counts as a parse failure.
     */
    private static Result<List<Request>> fetchRequests(long patientId) {
        Result<List<Request>> result = ApiClient.execute(ApiEndpoints.unfinishedRequestPatientUrl(patientId), "GET");
        if (result.success) {
            try {
                List<Request> requests = gson.fromJson(result.content, new TypeToken<ArrayList<Request>>() {}.getType());
                if(requests != null){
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
     * Deletes the favorite relationship for providerId and, on HTTP 200, reports the server's
     * message. It then calls deleteBetween(userId, 0) on the cache and broadcasts the relationship
     * update with X_USER_ID set to userId and X_CONTENT set to 0; addFavorite sends the new
     * relation id in that slot instead.
     */
    public static void removeProvider(final long userId, final long providerId,
                                   final RequestCallback<String> callback) {
        requestExecutor.execute(new Runnable() {

            @Override
            public void run() {
                String requestUrl = ApiEndpoints.favoriteShipUrl(providerId);
                Result<String> result = ApiClient.execute(requestUrl, "DELETE");
                // A successful result with any status other than 200 is treated as a failure, and
                // its content is passed on as the error message.
                if (result.success && result.statusCode == 200) {
                    try {
                        JsonObject responseObject = jsonParser.parse(result.content).getAsJsonObject();
                        String message = responseObject.get("message").getAsString();
                        // Update result
                        callback.setRequestResult(true, message, null, true);
                        // Remove the cache
                        AppCache cache = AppCache.getInstance(appContext);
                        cache.deleteBetween(userId, 0);
                        Intent intent = new Intent("com.velnevio.ringmd.ACTION_PROVIDER_RELATIONSHIP_UPDATED");
                        intent.putExtra("X_USER_ID", userId);
                        // The cast selects the long overload of putExtra, so X_CONTENT is stored
                        // as a long here, just as addFavorite's relation id is.
                        intent.putExtra("X_CONTENT", (long) 0);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                    } catch (JsonParseException e) {
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                // The callback's result was set before the cache and broadcast work, but it is
                // only posted here, after both have run.
                mainHandler.post(callback);
            }
        });
    }

    /**
     * inFilterTree picks the packages of one doctor; otherwise all packages are loaded and
     * providerId plays no part. A null Gson result is reported as success with null data.
     */
    public static void loadPackages(final long providerId, final boolean inFilterTree,
                                    final RequestCallback<List<Package>> loadCallback) {
        // Delegate to network source
        requestExecutor.execute(new Runnable() {

            @Override
            public void run() {
                String requestUrl = inFilterTree ?
                        ApiEndpoints.doctorPackagesUrl(providerId) : ApiEndpoints.allPackagesUrl();
                Result<List<Package>> result = ApiClient.execute(requestUrl, "GET", null);
                if (result.success) {
                    try {
                        List<Package> packages = gson.fromJson(result.content, new TypeToken<ArrayList<Package>>() {}.getType());
                        loadCallback.setRequestResult(true, packages, null, true);
                    } catch (JsonParseException e) {
                        loadCallback.setRequestResult(false, null, parsingErrorMsg, true);
                    }
                } else {
                    loadCallback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(loadCallback);
            }
        });
    }

    /**
     * Makes the same two-executor hop as loadPatients and delivers the result of fetchRequests
     * once, marked finished.
     */
    public static void loadRequests(final long patientId, final RequestCallback<List<Request>> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                requestExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        Result<List<Request>> response = fetchRequests(patientId);
                        callback.setRequestResult(response.success, response.data, response.content, true);
                        mainHandler.post(callback);
                    }
                });
            }
        });
    }

    /**
     * The -1 pair selects the all-histories endpoint in loadBalanceHistoriesFor.
     */
    public static void loadBalanceHistories(final RequestCallback<BalanceHistories> callback) {
        loadBalanceHistoriesFor(-1, -1, callback);
    }

    /**
     * A -1 in either year or month picks the all-histories URL, so a valid year with month -1
     * still loads everything. month is expected to be 1-based, as loadCurrentBalanceHistories
     * passes it.
     */
    public static void loadBalanceHistoriesFor(final int year, final int month, final RequestCallback<BalanceHistories> callback) {
        requestExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Select histories API
                String requestUrl;
                if ((year == -1) || (month == -1)) requestUrl = ApiEndpoints.balanceHistoriesUrl();
                else requestUrl = ApiEndpoints.balanceHistoriesMonthlyUrl(year, month);
                Result<String> result = ApiClient.execute(requestUrl, "GET", null);
                if (result.success) {
                    try {
                        BalanceHistories balanceHistories = gson.fromJson(result.content, BalanceHistories.class);
                        if(balanceHistories != null)
                            callback.setRequestResult(true, balanceHistories, null, true);
                        else
                            callback.setRequestResult(false, null, parsingErrorMsg, true);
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
     * When online, fetches this month's histories, stores their credit total in the cache as the
     * monthly revenue, then reports it. When offline, reports the last cached value from
     * backgroundExecutor without any request. Either way the outer callback is posted through
     * mainHandler with isRequestFinish true, and a fetch failure passes its error message through.
     */
    public static void loadCredit(boolean online, final RequestCallback<String> callback) {
        final AppCache cache = AppCache.getInstance(appContext);
        if (online) {
            loadCurrentBalanceHistories(new RequestCallback<BalanceHistories>() {

                @Override
                public void onSuccess(BalanceHistories result, boolean isRequestFinish) {
                    String credit = result.getCreditTotal();
                    cache.setMonthlyRevenue(credit);
                    callback.setRequestResult(true, credit, null, true);
                    mainHandler.post(callback);
                }

                @Override
                public void onFailure(String errorMessage) {
                    callback.setRequestResult(false, null, errorMessage, true);
                    mainHandler.post(callback);
                }
            });
        } else {
            backgroundExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    String credit = cache.getMonthlyRevenue();
                    callback.setRequestResult(true, credit, null, true);
                    mainHandler.post(callback);
                }
            });
        }
    }

    /**
     * The month comes from the reliable (NTP-synced) time, read in the device's default time zone.
     */
    public static void loadCurrentBalanceHistories(final RequestCallback<BalanceHistories> callback) {
        long currentTime = SettingsRequests.getReliableTime().getTimeNow();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, hence month + 1. For example, a time in March reads as 2,
        // and the request asks for month 3.
        loadBalanceHistoriesFor(year, month + 1, callback);
    }

    /**
     * Loads one page of contract documents on requestExecutor and posts the single, finished
     * result.
     */
    public static void loadDocuments(final int page, final int perPage,
                                     final RequestCallback<List<Document>> callback) {
        requestExecutor.execute(new Runnable() {

            @Override
            public void run() {
                Result<List<Document>> result = fetchDocuments(page, perPage);
                callback.setRequestResult(result.success, result.data, result.content, true);
                mainHandler.post(callback);
            }
        });
    }

    /**
     * No null check follows the parse here, so an empty body yields success with null data.
     */
    private static Result<List<Document>> fetchDocuments(int page, int perPage) {
        Result<List<Document>> result = ApiClient.execute(ApiEndpoints.contractDocumentsPageUrl(page, perPage), "GET");
        if (result.success) {
            try {
                List<Document> documents = gson.fromJson(result.content, new TypeToken<ArrayList<Document>>() {}.getType());
                result.data = documents;
                result.content = null;
            } catch (JsonParseException e) {
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }
        return result;
    }

    /**
     * Loads all contract documents of one user in a single request with no paging; userId can be
     * captured by the Runnable because it is effectively final.
     */
    public static void loadDocumentsByUser(long userId, final RequestCallback<List<Document>> callback) {
        requestExecutor.execute(new Runnable() {

            @Override
            public void run() {
                Result<List<Document>> result = ApiClient.execute(ApiEndpoints.contractDocumentsUrl(userId), "GET", null);
                if (result.success) {
                    try {
                        List<Document> documents = gson.fromJson(result.content, new TypeToken<ArrayList<Document>>() {}.getType());
                        callback.setRequestResult(true, documents, null, true);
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
     * Creates a favorite relationship with providerId and sends the auth token in the body. On
     * HTTP 200 the relation id from the response goes to the callback and to
     * cache.deleteBetween(providerId, relationId). It is then broadcast as X_CONTENT, with
     * X_USER_ID set to providerId.
     */
    public static void addFavorite(final long providerId,
                                   final RequestCallback<Long> callback) {
        requestExecutor.execute(new Runnable() {

            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);
                JsonObject requestJson = new JsonObject();
                requestJson.addProperty("user_token", cache.getAuthToken());
                requestJson.addProperty("favorite_user_id", providerId);
                String content = requestJson.toString();
                String requestUrl = ApiEndpoints.favoriteShipsUrl();
                Result<String> result = ApiClient.execute(requestUrl, "POST", content);
                if (result.success && result.statusCode == 200) {
                    try {
                        JsonObject responseJson = jsonParser.parse(result.content).getAsJsonObject();
                        Long relationId = responseJson.get("id").getAsLong();
                        callback.setRequestResult(true, relationId, null, true);
                        cache.deleteBetween(providerId, relationId);
                        Intent intent = new Intent("com.velnevio.ringmd.ACTION_PROVIDER_RELATIONSHIP_UPDATED");
                        intent.putExtra("X_USER_ID", providerId);
                        intent.putExtra("X_CONTENT", relationId);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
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
}
