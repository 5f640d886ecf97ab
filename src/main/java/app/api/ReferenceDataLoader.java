/*
 * Loads reference data for the app (server configuration, countries, country code, currencies,
 * firmware version, hospitals, languages, medical schools, search options and specialities),
 * answering from AppCache first and refreshing from the server when needed. Most load methods run
 * on backgroundExecutor: they read the cache and post any usable cached value to the callback
 * through mainHandler. When a refresh is due, they hand a fetch method to requestExecutor; the
 * fetch parses the response, saves it to the cache and posts a second result. The last flag to
 * setRequestResult is !refreshRequired for cached data and true for fetched data, so it is false
 * only when a second delivery follows. Server configuration results also pass through
 * enforceRequiredVersions, which can broadcast a force-update or sign-in-again intent.
 */
package app.api;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.cache.AppCache;
import app.util.HtmlUtils;
import app.util.NetworkMonitor;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.ApiInformation;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.SearchOption;
import com.velnevio.ringmd.datamodel.model.doctor.Hospital;
import com.velnevio.ringmd.datamodel.model.doctor.MedicalSchool;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Country;
import com.velnevio.ringmd.datamodel.model.user.Currency;
import com.velnevio.ringmd.datamodel.model.user.Language;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.wearable.FirmwareVersion;
import com.velnevio.ringmd.evideodoc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and shares the inherited executors, main-thread handler, application
 * context, gson instance and parsing error text. Several loaders take a key with acquireKey on
 * their request URL or the countries lock name. They release it on every path, either right away
 * when no fetch is needed or inside the fetch task once the network result is in.
 */
@SuppressWarnings("unchecked")
public class ReferenceDataLoader extends RequestManager {

    //////////////////////////////// CONSTANTS ////////////////////////////////

    private static final String COUNTRIES_LOCK = "countries";

    //////////////////////////////// PUBLIC METHODS ////////////////////////////////

    public static void loadApiInformation(final RequestCallback<ApiInformation> callback) {
        // The callback may be null here, unlike in the other loaders, so the version checks still
        // run for callers that only want them. The URL key is taken before the cache read and
        // stays held until the background fetch ends.
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                final String requestUrl = ApiEndpoints.serverConfigsUrl();
                acquireKey(requestUrl);
                AppCache cache = AppCache.getInstance(appContext);

                final ApiInformation cachedData = cache.getApiInformation();
                // A missing cached value does not force a fetch here. If needsRefresh(33) is
                // false, or the device is offline, and nothing is cached, the method posts no
                // callback and simply releases the key.
                final boolean refreshRequired = cache.needsRefresh(33) && NetworkMonitor.isOnline(appContext);

                // Cached data is posted first, before any network work, so the UI can show it at
                // once. The final flag is false when a fetch will follow.
                if (cachedData != null && callback != null) {
                    callback.setRequestResult(true, cachedData, null, !refreshRequired);
                    mainHandler.post(callback);
                }

                // The version checks run on the cached configuration even when no refresh happens,
                // so a required version stored earlier can still trigger a force update on the
                // next launch.
                if (cachedData != null) {
                    enforceRequiredVersions(cachedData);
                }

                if (refreshRequired) {
                    requestExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            Result<ApiInformation> requestResult = fetchApiInformation();
                            ApiInformation data = requestResult.data;

                            // The key is released before the callback is posted, so another load
                            // queued on the same URL can start while this result is being
                            // delivered.
                            releaseKey(requestUrl);

                            if (callback != null) {
                                callback.setRequestResult(requestResult.success, data, requestResult.content, true);
                                mainHandler.post(callback);
                            }

                            // data is null when the request failed or the JSON could not be
                            // parsed. In that case only the earlier cached copy, if any, has been
                            // checked.
                            if (data != null) {
                                enforceRequiredVersions(data);
                            }
                        }
                    });
                } else {
                    releaseKey(requestUrl);
                }
            }
        });
    }

    /**
     * Countries come only from the cache and are never fetched here. The result is always posted
     * once, as final, and the callback must not be null. The countries lock is held around the
     * cache read and released after posting.
     */
    public static void loadCountries(final RequestCallback<List<Country>> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                acquireKey(COUNTRIES_LOCK);

                List<Country> countries = AppCache.getInstance(appContext).getCountries();

                callback.setRequestResult(true, countries, null, true);
                mainHandler.post(callback);

                releaseKey(COUNTRIES_LOCK);
            }
        });
    }

    /**
     * The country code is keyed on its lookup URL for the whole cache read and any fetch that
     * follows.
     */
    public static void loadCountryCode(final RequestCallback<String> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                final String requestUrl = ApiEndpoints.countryFromIpUrl();
                acquireKey(requestUrl);
                AppCache cache = AppCache.getInstance(appContext);

                final String cachedData = cache.getLocation();
                // An empty or null cached code forces a fetch even when offline, because the first
                // operand short-circuits the online check. For example, if the cache holds "" and
                // the device is offline, refreshRequired is true and a request is attempted
                // anyway.
                final boolean refreshRequired = TextUtils.isEmpty(cachedData) ||
                        (cache.needsRefresh(34) && NetworkMonitor.isOnline(appContext));

                if (!TextUtils.isEmpty(cachedData)) {
                    callback.setRequestResult(true, cachedData, null, !refreshRequired);
                    mainHandler.post(callback);
                }

                if (refreshRequired) {
                    requestExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            Result<String> requestResult = fetchCountryCode();
                            // The result is set on the callback before the key is released, but
                            // posted after.
                            callback.setRequestResult(requestResult.success, requestResult.data, requestResult.content, true);
                            releaseKey(requestUrl);
                            mainHandler.post(callback);
                        }
                    });
                } else {
                    releaseKey(requestUrl);
                }
            }
        });
    }

    /**
     * Currencies are served only from the cache with no key and no refresh, and are posted as
     * final.
     */
    public static void loadCurrencies(final RequestCallback<List<Currency>> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                List<Currency> currencies = AppCache.getInstance(appContext).getCurrencies();
                callback.setRequestResult(true, currencies, null, true);
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Firmware follows the same cache-then-refresh pattern as the server configuration. The
     * difference is that a missing cached version does not force a fetch and no version checks
     * run.
     */
    public static void loadFirmwareVersion(final RequestCallback<FirmwareVersion> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                final String requestUrl = ApiEndpoints.latestFirmwareUrl();
                acquireKey(requestUrl);
                AppCache cache = AppCache.getInstance(appContext);

                final FirmwareVersion cachedData = cache.getFirmwareVersion();
                // With no cached firmware version and needsRefresh(39) false, nothing is posted
                // and the key is simply released.
                final boolean refreshRequired = cache.needsRefresh(39) && NetworkMonitor.isOnline(appContext);

                if (cachedData != null) {
                    callback.setRequestResult(true, cachedData, null, !refreshRequired);
                    mainHandler.post(callback);
                }

                if (refreshRequired) {
                    requestExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            Result<FirmwareVersion> requestResult = fetchFirmwareVersion();
                            FirmwareVersion data = requestResult.data;

                            callback.setRequestResult(requestResult.success, data, requestResult.content, true);
                            releaseKey(requestUrl);
                            mainHandler.post(callback);
                        }
                    });
                } else {
                    releaseKey(requestUrl);
                }
            }
        });
    }

    /**
     * Hospitals take no key, so concurrent calls can each start a fetch. The cached list must be
     * non-null, because isEmpty is called on it directly.
     */
    public static void loadHospitals(final RequestCallback<List<Hospital>> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);

                List<Hospital> cachedData = cache.getHospitals();
                // An empty cache forces a fetch regardless of connectivity. A non-empty cache
                // refreshes only when needsRefresh(5) holds and the device is online.
                final boolean refreshRequired = cachedData.isEmpty() || (cache.needsRefresh(5) && NetworkMonitor.isOnline(appContext));

                if (!cachedData.isEmpty()) {
                    callback.setRequestResult(true, cachedData, null, !refreshRequired);
                    mainHandler.post(callback);
                }

                if (refreshRequired) {
                    requestExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            Result<List<Hospital>> requestResult = fetchHospitals();
                            callback.setRequestResult(requestResult.success, requestResult.data, requestResult.content, true);
                            mainHandler.post(callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * Languages use the URL key, the same empty-forces-fetch rule as hospitals and refresh
     * interval 40.
     */
    public static void loadLanguages(final RequestCallback<List<Language>> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                final String requestUrl = ApiEndpoints.languagesUrl();
                acquireKey(requestUrl);
                AppCache cache = AppCache.getInstance(appContext);

                final List<Language> cachedData = cache.getLanguages();
                final boolean refreshRequired = cachedData.isEmpty() || (cache.needsRefresh(40) && NetworkMonitor.isOnline(appContext));

                if (!cachedData.isEmpty()) {
                    callback.setRequestResult(true, cachedData, null, !refreshRequired);
                    mainHandler.post(callback);
                }

                if (refreshRequired) {
                    requestExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            Result<List<Language>> requestResult = fetchLanguages();

                            callback.setRequestResult(requestResult.success, requestResult.data, requestResult.content, true);
                            mainHandler.post(callback);

                            // Here the key is released only after the callback has been posted,
                            // the reverse of the order in the configuration and country-code
                            // loaders.
                            releaseKey(requestUrl);
                        }
                    });
                } else {
                    releaseKey(requestUrl);
                }
            }
        });
    }

    /**
     * Medical schools follow the hospital pattern (no key, empty forces a fetch) with refresh
     * interval 6.
     */
    public static void loadMedicalSchools(final RequestCallback<List<MedicalSchool>> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);

                List<MedicalSchool> cachedData = cache.getMedicalSchools();
                final boolean refreshRequired = cachedData.isEmpty() || (cache.needsRefresh(6) && NetworkMonitor.isOnline(appContext));

                if (!cachedData.isEmpty()) {
                    callback.setRequestResult(true, cachedData, null, !refreshRequired);
                    mainHandler.post(callback);
                }

                if (refreshRequired) {
                    requestExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            Result<List<MedicalSchool>> requestResult = fetchMedicalSchools();
                            callback.setRequestResult(requestResult.success, requestResult.data, requestResult.content, true);
                            mainHandler.post(callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * The search option is loaded without a key. A cached object that reports dataMissing() is
     * treated as absent, both for delivery and for deciding to fetch.
     */
    public static void loadSearchOption(final RequestCallback<SearchOption> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);

                SearchOption cachedData = cache.getSearchOption();
                // Either null or incomplete cached data forces a fetch even offline. Complete data
                // refreshes only when needsRefresh(16) holds and the device is online.
                final boolean refreshRequired = cachedData == null || cachedData.dataMissing() || (cache.needsRefresh(16) && NetworkMonitor.isOnline(appContext));

                if (cachedData != null && !cachedData.dataMissing()) {
                    callback.setRequestResult(true, cachedData, null, !refreshRequired);
                    mainHandler.post(callback);
                }

                if (refreshRequired) {
                    requestExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            Result<SearchOption> requestResult = fetchSearchOption();
                            callback.setRequestResult(requestResult.success, requestResult.data, requestResult.content, true);
                            mainHandler.post(callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * specialityFilter selects both the cached subset and the fetch URL. forceRefresh skips the
     * cached delivery completely.
     */
    public static void loadSpecialities(final boolean forceRefresh, final String specialityFilter, final RequestCallback<List<Speciality>> callback) {
        backgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);

                List<Speciality> cachedData = cache.getSpecialities(specialityFilter);
                // For example, with forceRefresh true and a non-empty cache, refreshRequired is
                // true and the cached block below is skipped, so the caller gets exactly one final
                // callback, holding the fetched list.
                final boolean refreshRequired = forceRefresh || cachedData.isEmpty() || (cache.needsRefresh(11) && NetworkMonitor.isOnline(appContext));

                if (!forceRefresh && !cachedData.isEmpty()) {
                    // The cached list is sorted in place by display name before posting. Fetched
                    // lists are passed on in server order without sorting.
                    Collections.sort(cachedData, specialityOrder);
                    callback.setRequestResult(true, cachedData, null, !refreshRequired);
                    mainHandler.post(callback);
                }

                if (refreshRequired) {
                    requestExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            Result<List<Speciality>> requestResult = fetchSpecialities(specialityFilter);
                            callback.setRequestResult(requestResult.success, requestResult.data, requestResult.content, true);
                            mainHandler.post(callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * Filtered specialities skip the cache and the keys and go straight to requestExecutor.
     * Results are neither cached nor sorted, and exactly one final callback is posted.
     */
    public static void loadFilteredSpecialities(final int type, final int paging, final int numberPerPage, final List<String> locations, final RequestCallback<List<Speciality>> callback) {
        requestExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // A practitioner searching with a type other than 1 and no locations gets an
                // empty, successful list with no request made. For example, a practitioner with
                // type 2 and an empty locations list receives []. locations is only checked for
                // emptiness when the user is a practitioner and type is not 1.
                if (Provider.isPractitioner(SessionManager.getInstance(appContext).getUser()) && type != 1 && locations.isEmpty()) {
                    callback.setRequestResult(true, new ArrayList<>(), null, true);
                } else {
                    Result<List<Speciality>> requestResult = ApiClient.request(ApiEndpoints.specialitiesSearchUrl(type, paging, numberPerPage, locations), "GET");

                    if (requestResult.success) {
                        try {
                            // On a parse failure, success is turned off and content is replaced
                            // with the shared parsing error text, so callers see one error message
                            // for all bad payloads.
                            List<Speciality> parsedList = gson.fromJson(requestResult.content, new TypeToken<ArrayList<Speciality>>() {}.getType());
                            requestResult.data = parsedList;
                            requestResult.content = null;
                        } catch (JsonParseException jpe) {
                            requestResult.success = false;
                            requestResult.content = parsingErrorMsg;
                        }
                    }

                    callback.setRequestResult(requestResult.success, requestResult.data, requestResult.content, true);
                }

                // The callback is posted in both branches, once its result has been set.
                mainHandler.post(callback);
            }
        });
    }

    //////////////////////////////// PRIVATE METHODS ////////////////////////////////

    private static Result<ApiInformation> fetchApiInformation() {
        // This method runs on requestExecutor and saves the parsed configuration to the cache
        // before returning, so later loads deliver it as cached data.
        Result<ApiInformation> requestResult = ApiClient.request(ApiEndpoints.serverConfigsUrl(), "GET");

        if (requestResult.success) {
            try {
                ApiInformation apiInfo = gson.fromJson(requestResult.content, ApiInformation.class);
                AppCache.getInstance(appContext).saveApiInformation(apiInfo);
                requestResult.data = apiInfo;
                requestResult.content = null;
            } catch (JsonParseException jpe) {
                requestResult.success = false;
                requestResult.content = parsingErrorMsg;
            }
        } else {
            // Unlike most fetch methods, a failed request also has its content overwritten with
            // the parsing error text, so the server's own error body is not passed on.
            requestResult.content = parsingErrorMsg;
        }

        return requestResult;
    }

    private static Result<String> fetchCountryCode() {
        // This lookup calls the three-argument request with a null third argument, unlike the
        // other fetches.
        Result<String> requestResult = ApiClient.request(ApiEndpoints.countryFromIpUrl(), "GET", null);

        if (requestResult.success) {
            try {
                JSONObject json = new JSONObject(requestResult.content);
                // The response must hold a country_code2 field: org.json's getString throws
                // JSONException when the key is missing, which is reported as a parse failure. The
                // code is cached only after it has been read.
                String parsedValue = json.getString("country_code2");
                AppCache.getInstance(appContext).setLocation(parsedValue);
                requestResult.data = parsedValue;
                requestResult.content = null;
            } catch (JSONException jsone) {
                requestResult.success = false;
                requestResult.content = parsingErrorMsg;
            }
        }

        return requestResult;
    }

    /**
     * Same shape as fetchApiInformation: the parsed firmware version is cached on success, and
     * every failure, network or parse, ends with the parsing error text as content.
     */
    private static Result<FirmwareVersion> fetchFirmwareVersion() {
        Result<FirmwareVersion> requestResult = ApiClient.request(ApiEndpoints.latestFirmwareUrl(), "GET");

        if (requestResult.success) {
            try {
                FirmwareVersion firmwareVersion = gson.fromJson(requestResult.content, FirmwareVersion.class);
                AppCache.getInstance(appContext).saveFirmwareVersion(firmwareVersion);
                requestResult.data = firmwareVersion;
                requestResult.content = null;
            } catch (JsonParseException jpe) {
                requestResult.success = false;
                requestResult.content = parsingErrorMsg;
            }
        } else {
            requestResult.content = parsingErrorMsg;
        }

        return requestResult;
    }

    /**
     * On request failure the content from ApiClient is returned unchanged. Only a parse failure
     * replaces it.
     */
    private static Result<List<Hospital>> fetchHospitals() {
        Result<List<Hospital>> requestResult = ApiClient.request(ApiEndpoints.hospitalsUrl(), "GET");

        if (requestResult.success) {
            try {
                List<Hospital> parsedList = gson.fromJson(requestResult.content, new TypeToken<ArrayList<Hospital>>() {}.getType());
                AppCache.getInstance(appContext).saveHospitals(parsedList);
                requestResult.data = parsedList;
                requestResult.content = null;
            } catch (JsonParseException jpe) {
                requestResult.success = false;
                requestResult.content = parsingErrorMsg;
            }
        }

        return requestResult;
    }

    /**
     * This method is package-private rather than private, so other classes in this package can
     * fetch and cache languages directly, outside the keyed loadLanguages flow.
     */
    static Result<List<Language>> fetchLanguages() {
        Result<List<Language>> requestResult = ApiClient.request(ApiEndpoints.languagesUrl(), "GET");

        if (requestResult.success) {
            try {
                List<Language> parsedList = gson.fromJson(requestResult.content, new TypeToken<ArrayList<Language>>() {}.getType());
                AppCache.getInstance(appContext).saveLanguages(parsedList);
                requestResult.data = parsedList;
                requestResult.content = null;
            } catch (JsonParseException jpe) {
                requestResult.success = false;
                requestResult.content = parsingErrorMsg;
            }
        }

        return requestResult;
    }

    /**
     * The parsed medical school list is saved to the cache before it is returned, matching the
     * hospital fetch.
     */
    private static Result<List<MedicalSchool>> fetchMedicalSchools() {
        Result<List<MedicalSchool>> requestResult = ApiClient.request(ApiEndpoints.medicalSchoolsUrl(), "GET");

        if (requestResult.success) {
            try {
                List<MedicalSchool> parsedList = gson.fromJson(requestResult.content, new TypeToken<ArrayList<MedicalSchool>>() {}.getType());
                AppCache.getInstance(appContext).saveMedicalSchools(parsedList);
                requestResult.data = parsedList;
                requestResult.content = null;
            } catch (JsonParseException jpe) {
                requestResult.success = false;
                requestResult.content = parsingErrorMsg;
            }
        }

        return requestResult;
    }

    /**
     * The saved search option is what loadSearchOption later checks with dataMissing() to decide
     * whether the cache is usable.
     */
    private static Result<SearchOption> fetchSearchOption() {
        Result<SearchOption> requestResult = ApiClient.request(ApiEndpoints.doctorSearchOptionsUrl(), "GET");

        if (requestResult.success) {
            try {
                SearchOption searchOption = gson.fromJson(requestResult.content, SearchOption.class);
                AppCache.getInstance(appContext).saveSearchOption(searchOption);
                requestResult.data = searchOption;
                requestResult.content = null;
            } catch (JsonParseException jpe) {
                requestResult.success = false;
                requestResult.content = parsingErrorMsg;
            }
        }

        return requestResult;
    }

    /**
     * Whatever the filter, the fetched list is saved with saveSpecialities, and the filter is not
     * passed to the save.
     */
    private static Result<List<Speciality>> fetchSpecialities(String specialityFilter) {
        Result<List<Speciality>> requestResult = ApiClient.request(ApiEndpoints.specialitiesUrl(specialityFilter), "GET");

        if (requestResult.success) {
            try {
                List<Speciality> parsedList = gson.fromJson(requestResult.content, new TypeToken<ArrayList<Speciality>>() {}.getType());
                AppCache.getInstance(appContext).saveSpecialities(parsedList);
                requestResult.data = parsedList;
                requestResult.content = null;
            } catch (JsonParseException jpe) {
                requestResult.success = false;
                requestResult.content = parsingErrorMsg;
            }
        }

        return requestResult;
    }

    /**
     * This comparator orders specialities by the natural compareTo of their display names.
     * loadSpecialities applies it only to cached lists.
     */
    private static Comparator<Speciality> specialityOrder = new Comparator<Speciality>() {

        @Override
        public int compare(Speciality lhs, Speciality rhs) {
            return lhs.getDisplayName().compareTo(rhs.getDisplayName());
        }
    };

    private static void enforceRequiredVersions(ApiInformation serverConfigs) {
        String thisAppVersion = "1.0.0.6";
        String requiredAppVersion = serverConfigs.android_required_version;
        int compareResult = HtmlUtils.compareVersions(thisAppVersion, requiredAppVersion);

        if (compareResult < 0) {
            Intent intent = new Intent("com.velnevio.ringmd.ACTION_FORCE_UPDATE");
            intent.putExtra("X_MESSAGE", appContext.getString(R.string.msg_must_upgrade));
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        } else {
            AppCache appCache = AppCache.getInstance(appContext);

            if (appCache.getAuthToken() != null) {
                String requiredRegistrationId = serverConfigs.android_required_login_version;
                String registrationId = appCache.getRegistrationId();

                // A null registration id never triggers sign-in-again. It falls through to the
                // else branch and is overwritten with the required value.
                if (registrationId != null && HtmlUtils.compareVersions(registrationId, requiredRegistrationId) < 0) {
                    Intent intent = new Intent("com.velnevio.ringmd.ACTION_SIGN_IN_AGAIN");
                    intent.putExtra("X_MESSAGE", appContext.getString(R.string.error_must_logout));
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                } else {
                    // Storing the required value means later checks pass until the server raises
                    // android_required_login_version above it. At that point a logged-in user is
                    // told to sign in again.
                    appCache.setRegistrationId(requiredRegistrationId);
                }
            }
        }
    }

}
