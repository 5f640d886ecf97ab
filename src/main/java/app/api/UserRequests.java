/*
 * Runs the user-account API calls off the calling thread: external auth linking, two-factor
 * verification, sign-up, password and email changes, logout, profile reload and user lookup. Each
 * call builds a JSON body with Gson, sends it through ApiClient, stores the outcome on a
 * RequestCallback with setRequestResult, and most then post that callback to mainHandler. Sign-up
 * responses go through handleLoginResult, which persists the user and calls applyUserUpdate. That
 * method may start updateUserInfo, which reloads the user through ProviderApi or PatientRepository
 * while holding a named key and sends a local broadcast when it finishes. AppCache is the shared
 * state that the request builders read: the session token, current user, location, countries and
 * languages.
 */
package app.api;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import app.cache.AppCache;
import app.util.AnalyticsTracker;
import app.util.ViewUtils;

import com.google.gson.JsonParseException;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.coachmark.CoachMarkManager;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.payment.PaymentHistory;
import com.velnevio.ringmd.datamodel.model.user.Country;
import com.velnevio.ringmd.datamodel.model.user.Language;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods; the executors, handler, context, Gson instance and parse-error text
 * they use come from RequestManager.
 */
public class UserRequests extends RequestManager {

    /**
     * Sends the given token together with an external_auth object that names the external source.
     * No result reaches the caller, and a failed request is dropped silently.
     */
    public static void linkGlobetrekker(final String token) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject rootObj = new JsonObject();
                rootObj.addProperty("token", token);

                JsonObject externalAuthObj = new JsonObject();
                externalAuthObj.addProperty("external_source", "globetrekker");

                rootObj.add("external_auth", externalAuthObj);
                // The body has the shape {"token": token, "external_auth": {"external_source":
                // ...}}.
                Result result = ApiClient.send(ApiEndpoints.externalAuthsUrl(), "POST", rootObj.toString());

                if (result.success) {
                    // force true skips the needsRefresh check. With a null callback, the broadcast
                    // from updateUserInfo is the only sign that the reload finished.
                    updateUserInfo(true, SessionManager.getInstance(appContext).getUser(), null);
                }
            }
        });

    }

    /**
     * Pairs the code with the cached auth token and posts both to the two-factor endpoint. The
     * callback never gets a User object: on success and on failure alike the data is null and the
     * raw response body goes in the error slot.
     */
    public static void submitVerificationCode(final String code, final RequestCallback<User> callback) {
        requestExecutor.execute(() -> {
            JsonObject rootObj = new JsonObject();
            rootObj.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());
            rootObj.addProperty("code", code);

            Result result = ApiClient.send(ApiEndpoints.authenticate2faUrl(), "POST", rootObj.toString());
            callback.setRequestResult(result.success, null, result.content, true);
            mainHandler.post(callback);
        });
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get it. In this class
     * it is sent only when an updateUserInfo server reload completes successfully.
     */
    private static void broadcastUserInfoUpdated() {
        final Intent intent = new Intent("com.velnevio.ringmd.ACTION_USER_INFO_UPDATED");

        // broad cast the completion
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * A null or empty token adds no "token" key at all, so the server never receives an empty
     * token value.
     */
    private static void putOptionalToken(JsonObject rootObj, String token) {
        if (!TextUtils.isEmpty(token)) {
            rootObj.addProperty("token", token);
        }
    }

    /**
     * Gson target for each element of the address-lookup array. Only the "value" field is read.
     */
    private static class StringItem {
        public String value;
    }

    /**
     * Looks up the address and reports the "value" of the first array element. An empty array or a
     * JSON null still counts as success, with null data. A body that cannot be parsed reports
     * parsingErrorMsg.
     */
    public static void fetchFirstItem(final String address, final RequestCallback<String> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = ApiClient.send(ApiEndpoints.addressLookupUrl(address), "GET");
                if (result.success) {
                    try {
                        // The anonymous TypeToken subclass keeps the generic element type, so Gson
                        // builds StringItem objects rather than untyped maps.
                        java.lang.reflect.Type listType = new com.google.gson.reflect.TypeToken<ArrayList<StringItem>>() {
                        }.getType();
                        List<StringItem> data = gson.fromJson(result.content, listType);
                        // For example, [{"value":"a"},{"value":"b"}] yields "a", and [] yields
                        // success with null.
                        if (data != null && !data.isEmpty()) {
                            callback.setRequestResult(true, data.get(0).value, null, true);
                        } else {
                            callback.setRequestResult(true, null, null, true);
                        }
                    } catch (JsonParseException pe) {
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
     * Sends the account confirmation e-mail again; the server's message is passed on.
     */
    public static void resendConfirmation(final String email, final RequestCallback<String> callback) {
        requestExecutor.execute(() -> {
            JsonObject rootObj = new JsonObject();
            rootObj.addProperty("email", email);

            Result result = ApiClient.send(ApiEndpoints.usersConfirmationsUrl(), "POST", rootObj.toString());
            if (result.success) {
                try {
                    // A success response without a "message" key throws JSONException and is
                    // reported as a parse failure.
                    callback.setRequestResult(true, new JSONObject(result.content).getString("message"), null, true);
                } catch (JSONException jpe) {
                    callback.setRequestResult(false, null, parsingErrorMsg, true);
                }
            } else {
                callback.setRequestResult(false, null, result.content, true);
            }
            mainHandler.post(callback);
        });
    }

    /**
     * Posts the e-mail to the password endpoint. On success the callback gets the server's
     * "message" string; on failure it gets the raw body.
     */
    public static void requestPasswordReset(final String email, final RequestCallback<String> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject rootObj = new JsonObject();
                rootObj.addProperty("email", email);

                Result result = ApiClient.send(ApiEndpoints.passwordUrl(), "POST", rootObj.toString());

                if (result.success) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.content);
                        // A missing "message" key lands in the catch block below and becomes
                        // parsingErrorMsg.
                        String message = jsonObject.getString("message");
                        callback.setRequestResult(true, message, null, true);
                    } catch (JSONException jpe) {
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
     * Sends the new password and the reset token under "user" with PUT. On success it returns the
     * login identifier that matches the user's auth_method, so the caller can prefill sign-in.
     */
    public static void resetPassword(final String pwd, final String resetToken, final RequestCallback<String> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject rootObj = new JsonObject();
                JsonObject userObj = new JsonObject();
                userObj.addProperty("password", pwd);
                userObj.addProperty("reset_password_token", resetToken);

                rootObj.add("user", userObj);

                Result result = ApiClient.send(ApiEndpoints.passwordUrl(), "PUT", rootObj.toString());

                if (result.success) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.content);
                        JSONObject userObject = jsonObject.getJSONObject("user");
                        String authMethod = userObject.getString("auth_method");
                        // Stays empty for any auth_method other than "email" or "phone_number".
                        // That case is still reported as success, with an empty string.
                        String loginToken = "";
                        if ("email".equals(authMethod)) {
                            loginToken = userObject.getString("email");
                        } else if ("phone_number".equals(authMethod)) {
                            loginToken = userObject.getString("phone_number");
                        }
                        callback.setRequestResult(true, loginToken, null, true);
                    } catch (JSONException jpe) {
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
     * Fills a "user" object on rootObj. Email, password and agree_on_terms are always set. Name,
     * time zone, phone, country, state and language fields are added only when role is non-empty.
     * The two consent flags are added only when they are non-null. This method can fetch languages
     * synchronously, so it must run on a worker thread.
     */
    private static void putSignUpFields(JsonObject rootObj,
                                        String email, String pwd, String role, String fullName,
                                        String phoneCode, String phoneNumber, Country country, Country.State state,
                                        Boolean agreeShareSgMoh, Boolean agreeNewsletter) {

        JsonObject userObj = new JsonObject();
        userObj.addProperty("email", email);
        userObj.addProperty("password", pwd);

        if (!TextUtils.isEmpty(role)) {

            userObj.addProperty("role", role);
            userObj.addProperty("full_name", fullName);
            // Uses the device's default time-zone ID, such as "Asia/Singapore".
            userObj.addProperty("time_zone", TimeZone.getDefault().getID());

            // phone code & number
            if (!TextUtils.isEmpty(phoneCode) && !TextUtils.isEmpty(phoneNumber)) {
                // Phone code and number are sent only as a pair; if either one is empty, neither
                // is sent.
                userObj.addProperty("phone_code", phoneCode);
                userObj.addProperty("phone_raw_number", phoneNumber);
            }

            // country id
            final AppCache appCache = AppCache.getInstance(appContext);
            // With no country given, the cached location code is matched case-insensitively
            // against the cached country list, and the first match supplies country_id and its
            // first state's id. For example, a location of "sg" matches code "SG". When nothing
            // matches, country_id is left out.
            if (country == null) {
                String countryCode = appCache.getLocation();
                List<Country> countries = appCache.getCountries();
                for (Country country1 : countries) {
                    if (countryCode.equalsIgnoreCase(country1.getCode())) {
                        userObj.addProperty("country_id", country1.getId());

                        // The first state is a default pick for countries that have states;
                        // countries without states send no country_state_id.
                        if (country1.getStates() != null && country1.getStates().length > 0) {
                            userObj.addProperty("country_state_id", country1.getStates()[0].getId());
                        }

                        break;
                    }
                }
            } else {

                userObj.addProperty("country_id", country.getId());

                // An explicit state takes priority; otherwise the given country's first state is
                // used, if it has any.
                if (state != null) {
                    userObj.addProperty("country_state_id", state.getId());
                } else if (country.getStates() != null && country.getStates().length > 0) {
                    userObj.addProperty("country_state_id", country.getStates()[0].getId());
                }

            }

            // current language
            String value = ViewUtils.toServerLanguageCode(appContext, appCache.getLanguage2());
            // Converted to the server's language code, which the language_ids filter below also
            // compares against.
            userObj.addProperty("current_language", value);

            // language ids
            List<Language> languages = appCache.getLanguages();
            // When the cache has no languages, they are fetched inline on this worker thread. On
            // failure languages stays null or empty, and the cast relies on result.data holding a
            // Language list.
            if (languages == null || languages.isEmpty()) {
                final Result result = ReferenceDataLoader.fetchLanguages();
                if (result.success) {
                    languages = (List<Language>) result.data;
                }
            }
            // When languages is still null, language_ids is left out. A non-null list with no
            // matching locale sends an empty array.
            if (languages != null) {
                JsonArray jsonArray = new JsonArray();
                for (Language language : languages) {
                    // Keeps only languages whose locale equals the current server language code,
                    // so usually one id at most is sent.
                    if (language.getLocale().equals(value)) {
                        jsonArray.add(language.getId());
                    }
                }
                userObj.add("language_ids", jsonArray);
            }
        }

        // Always true; sign-up is never sent with agree_on_terms false.
        userObj.addProperty("agree_on_terms", true);

        // A null Boolean leaves the key out, while false is sent explicitly.
        if (agreeShareSgMoh != null) {
            userObj.addProperty("agree_sharing_data_with_sg_moh", agreeShareSgMoh);
        }

        if (agreeNewsletter != null) {
            userObj.addProperty("agree_on_newsletter", agreeNewsletter);
        }

        rootObj.add("user", userObj);
    }

    /**
     * Sends the token, email, password and device block to the sign-in endpoint. The response is
     * then handled like a login.
     */
    public static void signUpBasic(final String token, final String email, final String pwd,
                                   final RequestCallback<User> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {

                JsonObject rootObj = new JsonObject();
                putOptionalToken(rootObj, token);
                // Role and every profile argument are null, so only email, password and
                // agree_on_terms (plus no consent flags) go into "user".
                putSignUpFields(rootObj, email, pwd, null, null, null, null, null, null, null, null);
                putDeviceInfo(rootObj);

                Result result = ApiClient.send(ApiEndpoints.signInUrl(), "POST", rootObj.toString());
                handleLoginResult(result, callback);

            }
        });
    }

    /**
     * Sends a full profile to the users endpoint and handles the response like a login.
     */
    public static void signUpFull(final String token, final String email, final String pwd,
                                  final String fullName, final String role,
                                  final String phoneCode, final String phoneNumber,
                                  final Country country, final Country.State state,
                                  final Boolean agreeShareSgMoh, final Boolean agreeNewsletter,
                                  final RequestCallback<User> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject rootObj = new JsonObject();
                putOptionalToken(rootObj, token);
                putSignUpFields(rootObj, email, pwd, role, fullName, phoneCode, phoneNumber, country, state, agreeShareSgMoh, agreeNewsletter);
                putDeviceInfo(rootObj);

                Result result = ApiClient.send(ApiEndpoints.usersUrl(), "POST", rootObj.toString());
                // handleLoginResult has already posted the callback by this point, so the callback
                // may run before the coach marks are cleared.
                handleLoginResult(result, callback);

                // clear coach marks cache
                if (result.success) {
                    CoachMarkManager.getInstance(appContext).clear();
                }
            }
        });
    }

    /**
     * Sends a profile update for a provider or a patient. On success it compares the result with
     * the current user's languages, country and currency as they stood before the call. A user
     * that is neither type causes no request and no callback.
     */
    public static void reloadFullProfile(final User user, final FileUploader.FileLoadInfo fileInfo,
                                         final RequestCallback<User> callback) {

        // The snapshot is read synchronously on the caller's thread before the update starts, so
        // the comparisons use pre-update values. The cached current user must be non-null here.
        final User cache = AppCache.getInstance(appContext).getCurrentUser();
        final List<Language> languages = cache.getLanguages();
        final Country country = cache.getCountry();
        final String currency = cache.getCurrency();

        if (Provider.isProvider(user)) {
            RequestCallback<Provider> cb = new RequestCallback<Provider>() {
                @Override
                public void onSuccess(Provider provider, boolean isRequestFinish) {
                    // Order matters: the language broadcast and any cache wipe happen before the
                    // caller's onSuccess runs.
                    notifyLanguagesChanged(provider, languages);
                    clearCacheIfChanged(provider, country, currency);
                    if (callback != null) {
                        callback.onSuccess(provider, isRequestFinish);
                    }
                }

                @Override
                public void onFailure(String error) {
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            };
            ProviderApi.updateProfile((Provider) user, fileInfo, cb);

        } else if (Patient.isPatient(user)) {
            RequestCallback<Patient> cb = new RequestCallback<Patient>() {
                @Override
                public void onSuccess(Patient patient, boolean isRequestFinish) {
                    // Same sequence as the provider branch: language check, cache check, then the
                    // caller.
                    notifyLanguagesChanged(patient, languages);
                    clearCacheIfChanged(patient, country, currency);
                    if (callback != null) {
                        callback.onSuccess(patient, isRequestFinish);
                    }
                }

                @Override
                public void onFailure(String error) {
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            };

            PatientRepository.updatePatient((Patient) user, fileInfo, cb);

        }
    }

    /**
     * Runs synchronously on the calling worker thread. It requests the first message entry for the
     * token (offset 0, size 1) and reads the "user" object embedded in the response. On success
     * the parsed user is cached and returned in result.data.
     */
    private static Result fetchUserByToken(String token) {
        final AppCache appCache = AppCache.getInstance(appContext);

        Result result = ApiClient.send(
                ApiEndpoints.messagesWithOffsetUrl(token, 0L, 1), "GET");
        if (result.success) {
            try {
                JsonObject jsonObject = new JsonParser().parse(result.content).getAsJsonObject().get("user").getAsJsonObject();

                User newUser;

                String role = jsonObject.get("role").getAsString();
                // For example, role "practitioner" parses as Provider, while "patient" or any
                // other role parses as Patient.
                if ("doctor".equals(role) || "practitioner".equals(role)) {
                        newUser = gson.fromJson(jsonObject, Provider.class);
                } else {
                        newUser = gson.fromJson(jsonObject, Patient.class);
                }

                appCache.cacheUser(newUser);
                result.data = newUser;
                // Clearing content means callers that pass content as the error argument get null
                // on success.
                result.content = null;

            } catch (JsonParseException e) {
                // A body that cannot be parsed turns the result into a failure carrying
                // parsingErrorMsg.
                result.success = false;
                result.content = parsingErrorMsg;
            }
        }

        return result;
    }

    /**
     * The key "UserRequests.getUpdatedInfo" is held from here until exactly one release. That
     * release happens on the cache-hit return, on the success call with isRequestFinish true, or
     * on failure. A success call with isRequestFinish false neither releases the key nor
     * broadcasts, so any added exit path must release it too.
     */
    public static void updateUserInfo(final boolean force, final User user,
                                      final RequestCallback<User> callback) {

        // The key is taken before the cache check, so the cache-hit path below must also release
        // it.
        backgroundExecutor.execute(() -> {
            acquireKey("UserRequests.getUpdatedInfo");

            AppCache appCache = AppCache.getInstance(appContext);
            // force true always goes to the server. Otherwise the cached user is used unless
            // needsRefresh(1) reports it stale.
            if (!force && !appCache.needsRefresh(1)) {
                // Released before the cached user is posted, so the caller's callback never runs
                // while the key is still held.
                releaseKey("UserRequests.getUpdatedInfo");

                // return cached version
                if (callback != null) {
                    callback.setRequestResult(true, appCache.getCurrentUser(), null, true);
                    mainHandler.post(callback);
                }

                return;
            }

            // fetch from server
            if (Provider.isProvider(user)) {
                final RequestCallback<Provider> cb = new RequestCallback<Provider>() {
                    @Override
                    public void onSuccess(Provider data, boolean isRequestFinish) {
                        // Only the call with isRequestFinish true releases the key, reports to the
                        // caller and broadcasts. Earlier calls with isRequestFinish false are
                        // ignored here.
                        if (isRequestFinish) {
                            releaseKey("UserRequests.getUpdatedInfo");

                            if (callback != null) callback.onSuccess(data, true);

                            // notify everyone
                            broadcastUserInfoUpdated();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // Failure releases the key and reports the error, but sends no broadcast.
                        releaseKey("UserRequests.getUpdatedInfo");
                        if (callback != null) callback.onFailure(error);
                    }
                };

                ProviderApi.loadProvider(true, user.getId(), cb);

            } else {

                RequestCallback<Patient> cb = new RequestCallback<Patient>() {
                    @Override
                    public void onSuccess(Patient patient, boolean isRequestFinish) {
                        if (isRequestFinish) {
                            releaseKey("UserRequests.getUpdatedInfo");

                            if (callback != null) callback.onSuccess(patient, true);

                            broadcastUserInfoUpdated();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // Same release-then-report order as the provider failure path.
                        releaseKey("UserRequests.getUpdatedInfo");
                        if (callback != null) callback.onFailure(error);
                    }
                };

                PatientRepository.loadPatientById(true, user.getId(), cb);
            }

        });
    }

    /**
     * Applies a server user to the session only when it has the same id as the cached current
     * user; otherwise it returns false and changes nothing. It fills in missing tokens, saves the
     * user, switches the app locale if needed, and may start a forced background reload. It
     * returns true whenever the ids match.
     */
    static boolean applyUserUpdate(final User user) {
        final AppCache appCache = AppCache.getInstance(appContext);
        User cache = appCache.getCurrentUser();
        if (cache == null || user.getId() != cache.getId()) {
            return false;
        }

        // log event
        AnalyticsTracker.logEvent(String.valueOf(user.getId()));

        // An incoming user without an auth token keeps the cached one, so saving it does not drop
        // the session token.
        if (TextUtils.isEmpty(user.getAuthToken())) {
            user.setAuthToken(cache.getAuthToken());
        }

        // The same rule applies to the JWT token.
        if (TextUtils.isEmpty(user.getJwtToken())) {
            user.setJwtToken(cache.getJwtToken());
        }

        SessionManager.getInstance(appContext).setUser(user);
        appCache.saveUser(user);

        // change language for authenticated user
        String deviceLanguage = ViewUtils.toSupportedLanguageCode(appContext, user.getCurrentLanguage());
        String sharedCurrentLanguage = appCache.getLanguage2();
        // Switches only when the user's language maps to a supported code, the user doesn't need
        // an update, and the code differs from the cached one. For example, a mapped "vi" with a
        // cached "en" sets "vi" and the app locale.
        if (deviceLanguage != null && !user.isNeedToUpdate() && !deviceLanguage.equals(sharedCurrentLanguage)) {
            appCache.setLanguage(deviceLanguage);
            ViewUtils.setAppLocale(appContext, deviceLanguage);
        }

        // reload full profile if any necessary fields are missing
        if (user.isNeedToUpdate() || user.isFullProfile() && !user.getLanguages().isEmpty()) {
            return true;
        }

        // Forced reload with a no-op callback. The method returns true before the reload finishes,
        // and completion is visible only through the user-info broadcast.
        updateUserInfo(true, user, new RequestCallback<User>() {
            @Override
            public void onSuccess(User data, boolean isRequestFinish) {

            }

            @Override
            public void onFailure(String error) {

            }
        });

        return true;
    }

    /**
     * Adds a "device" block with the model, a fixed type, app version, app name and a device
     * token.
     */
    private static void putDeviceInfo(JsonObject rootObj) {
        JsonObject deviceObj = new JsonObject();
        deviceObj.addProperty("name", Build.MODEL);
        deviceObj.addProperty("type", "AndroidDevice");
        deviceObj.addProperty("app_version", "1.0.0.6");
        String appName = "VIDEODOC_GP";
        deviceObj.addProperty("app_name", appName);

        String fcmToken = NotificationService.fetchFcmToken();
        String deviceToken;
        // Without a push token, a random UUID plus " - " and the current millis is sent, such as
        // "<uuid> - <millis>", so each such call reports a different device token.
        if (fcmToken == null) {
            deviceToken = UUID.randomUUID().toString();
            deviceToken = deviceToken + " - " + System.currentTimeMillis();
        } else {
            deviceToken = fcmToken;
        }
        deviceObj.addProperty("device_token", deviceToken);

        rootObj.add("device", deviceObj);
    }

    /**
     * Changes the e-mail with PUT using the session token and an optional current password. On
     * success it returns the server's "messages" string.
     */
    public static void updateEmail(final String email, final String pwd, final RequestCallback<String> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final AppCache appCache = AppCache.getInstance(appContext);

                JsonObject rootObject = new JsonObject();

                rootObject.addProperty("user_token", appCache.getAuthToken());

                JsonObject userObject = new JsonObject();
                // null leaves current_password out, but an empty string is still sent.
                if (pwd != null) {
                    userObject.addProperty("current_password", pwd);
                }
                userObject.addProperty("email", email);

                rootObject.add("user", userObject);

                Result result = ApiClient.send(ApiEndpoints.changeEmailUrl(), "PUT", rootObject.toString());

                if (result.success) {
                    try {
                        // Malformed JSON raises JsonSyntaxException, a JsonParseException, so it
                        // is reported as a parse failure.
                        JsonObject rootObj = new JsonParser().parse(result.content).getAsJsonObject();
                        String msg = rootObj.get("messages").getAsString();

                        callback.setRequestResult(true, msg, null, true);
                    } catch (JsonParseException pe) {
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
     * Asks whether an e-mail is already registered. Both outcomes count as success: the data is
     * the e-mail when it is taken and null when it is free.
     */
    public static void checkEmailTaken(final String email, final RequestCallback<String> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String encodedEmail;
                try {
                    encodedEmail = URLEncoder.encode(email, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    callback.setRequestResult(false, null, parsingErrorMsg, true);
                    mainHandler.post(callback);
                    return;
                }

                Result result = ApiClient.send(ApiEndpoints.emailTakenUrl(encodedEmail), "GET");

                if (result.success) {
                    try {
                        JSONObject rootObject = new JSONObject(result.content);
                        boolean invalidEmail = rootObject.getBoolean("taken");
                        // For example, {"taken": true} yields the original unencoded e-mail, and
                        // false yields null.
                        callback.setRequestResult(true, invalidEmail ? email : null, null, true);
                    } catch (JSONException jpe) {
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
     * Runs on the worker thread and always posts the callback at the end. A first parse as plain
     * User rejects admin accounts with a localized error and saves nothing. Otherwise the base
     * user is saved, then the same body is parsed again as Provider or Patient.
     */
    private static void handleLoginResult(Result result, RequestCallback<User> callback) {
        if (result.success) {

            User user = gson.fromJson(result.content, User.class);

            if (user.isAdmin()) {
                callback.setRequestResult(false, null,
                        appContext.getString(R.string.error_admin_role_not_supported), true);
            } else {
                AppCache.getInstance(appContext).saveUser(user);

                User newUser;
                // A user that still needs an update is parsed as Provider even when its role is
                // not a provider role.
                if (user.isNeedToUpdate() || Provider.isProvider(user)) {
                    newUser = gson.fromJson(result.content, Provider.class);
                } else {
                    newUser = gson.fromJson(result.content, Patient.class);
                }

                // The boolean result is ignored, so the callback reports success even when the id
                // check inside returns false.
                applyUserUpdate(newUser);

                // send log event
                AnalyticsTracker.setUserRole(newUser.getRole(), newUser.isInstantDoctor());

                callback.setRequestResult(true, newUser, null, true);
            }

        } else {
            callback.setRequestResult(false, null, result.content, true);
        }

        mainHandler.post(callback);
    }

    /**
     * Signs out on the server, then clears the local session whatever the server answered. The
     * callback reports the server's outcome.
     */
    public static void logoutUser(final RequestCallback<Boolean> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final AppCache appCache = AppCache.getInstance(appContext);

                JsonObject rootObject = new JsonObject();

                // The token is read before appCache.logout() runs, so the request still carries
                // it.
                rootObject.addProperty("user_token", appCache.getAuthToken());

                Result result = ApiClient.send(ApiEndpoints.signOutUrl(), "POST", rootObject.toString());
                if (result.success) {
                    callback.setRequestResult(true, true, null, true);
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }

                // Local logout follows the request, so a failed sign-out still leaves the app
                // logged out.
                appCache.logout();

                mainHandler.post(callback);
            }
        });
    }

    /**
     * Resolves a user by id, from the cache when allowed and otherwise from the server. For
     * example, "42" with refresh false tries cached user 42 first. A non-numeric id such as "abc"
     * becomes 0, which skips the cache and always hits the network with the raw string.
     */
    public static void fetchUserById(final boolean refresh, final String id, final RequestCallback<User> callback) {
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final AppCache appCache = AppCache.getInstance(appContext);
                long userId;
                try {
                    userId = Long.parseLong(id);
                } catch (NumberFormatException pe) {
                    userId = 0;
                }

                if (!refresh && userId > 0) {
                    User user = appCache.getCachedUser(userId);
                    if (user != null) {
                        callback.setRequestResult(true, user, null, true);
                        mainHandler.post(callback);
                        return;
                    }
                }

                // The network fetch moves to requestExecutor, while the cache check stays on
                // backgroundExecutor.
                requestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Result result = fetchUserByToken(id);
                        // On success fetchUserByToken has cleared content, so the error is null;
                        // on failure data is null.
                        callback.setRequestResult(result.success, (User) result.data, result.content, true);
                        mainHandler.post(callback);
                    }
                });
            }
        });
    }

    /**
     * Loads one page of payment history. Page and size go straight into the URL.
     */
    public static void getPaymentHistory(final int page, final int size,
                                         final RequestCallback<List<PaymentHistory>> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = ApiClient.send(ApiEndpoints.ordersHistoryUrl(page, size), "GET", null);
                if (result.success) {
                    try {
                        java.lang.reflect.Type listType = new com.google.gson.reflect.TypeToken<ArrayList<PaymentHistory>>() {
                        }.getType();
                        List<PaymentHistory> data = gson.fromJson(result.content, listType);
                        // Unlike fetchFirstItem, a JSON null body counts as a failure here, and an
                        // empty array counts as a successful empty list.
                        if (data != null) {
                            callback.setRequestResult(true, data, null, true);
                        } else {
                            callback.setRequestResult(false, null, parsingErrorMsg, true);
                        }
                    } catch (JsonParseException pe) {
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
     * Broadcasts when the new user's non-empty language list differs from the previous one as a
     * set. It checks containsAll both ways, so order and duplicates don't matter, and it relies on
     * Language equality.
     */
    private static void notifyLanguagesChanged(User newUser, List<Language> previousLanguages) {
        // compare languages of the new user with the previous
        List<Language> languages = newUser.getLanguages();
        // For example, previous [en, fr] and new [fr, en] sends nothing, while new [en] sends the
        // broadcast. An empty new list never broadcasts.
        if (!languages.isEmpty()
                && (!previousLanguages.containsAll(languages) || !languages.containsAll(previousLanguages))) {

            // notify everyone
            Intent intent = new Intent("com.velnevio.ringmd.ACTION_USER_LANGUAGE_UPDATED");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    /**
     * A null country or currency on the new user counts as unchanged. The country is compared by
     * id, and a country set where there was none counts as changed.
     */
    private static void clearCacheIfChanged(User newUser, Country previousCountry, String previousCurrency) {
        // change country from US to UK, SG -> VN...
        if ((newUser.getCountry() == null
                || (previousCountry != null && newUser.getCountry().getId() == previousCountry.getId()))
                && (newUser.getCurrency() == null || newUser.getCurrency().equals(previousCurrency))) {
            // Reached only when both country and currency are unchanged. For example, previous id
            // 5 with "USD" and new id 5 with "SGD" falls through and wipes the whole AppCache.
            return;
        }

        // clean data cache
        AppCache.getInstance(appContext).clearAll();
    }

    /**
     * Changes the password with the session token. pwd is the current password and is optional.
     * Success only requires that the response parses to a non-null User, and that user is not
     * stored.
     */
    public static void changePassword(final String pwd, final String repeatPwd,
                                      final RequestCallback<Boolean> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final AppCache appCache = AppCache.getInstance(appContext);

                JsonObject rootObject = new JsonObject();

                rootObject.addProperty("user_token", appCache.getAuthToken());

                JsonObject userObject = new JsonObject();
                if (pwd != null) {
                    userObject.addProperty("current_password", pwd);
                }
                // Both new-password fields take repeatPwd, so any check that two entered new
                // passwords match has to happen before this call.
                userObject.addProperty("password", repeatPwd);
                userObject.addProperty("password_confirmation", repeatPwd);

                rootObject.add("user", userObject);

                Result result = ApiClient.send(ApiEndpoints.changePasswordUrl(), "POST", rootObject.toString());

                if (result.success) {
                    try {
                        User user = gson.fromJson(result.content, User.class);
                        if (user != null) {
                            callback.setRequestResult(true, true, null, true);
                        } else {
                            callback.setRequestResult(false, null, parsingErrorMsg, true);
                        }
                    } catch (JsonParseException pe) {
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
     * Posts the login text to the forgot-token endpoint. On success it returns the "messages"
     * string, a different key from the "message" read by the password-reset call.
     */
    public static void requestLoginReminder(final String loginText, final RequestCallback<String> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject rootObj = new JsonObject();
                rootObj.addProperty("login", loginText);

                Result result = ApiClient.send(ApiEndpoints.forgotTokenUrl(), "POST", rootObj.toString());

                if (result.success) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.content);
                        String message = jsonObject.getString("messages");
                        callback.setRequestResult(true, message, null, true);
                    } catch (JSONException jpe) {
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
