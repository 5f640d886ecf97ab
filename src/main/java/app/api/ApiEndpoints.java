/*
 * Builds absolute URL strings for the REST API by joining a base address, an API version segment,
 * usually the signed-in user's role as a path segment, a resource path and query parameters. Most
 * builders look up the current user through the SessionManager singleton bound to
 * ApiClient.appContext on every call, so the role, id and auth token come from the session at the
 * moment the URL is built. Builders with a fixed "public" or "patient" segment, or with no user
 * data at all, skip that lookup. Both base addresses come from JVM system properties read once
 * when the class initializes. dateRangeParams is a shared helper that feeds encoded time bounds
 * into the two search builders.
 */
package app.api;

import android.text.TextUtils;

import app.util.Logger;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.screens.base.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the endpoint URLs of the REST API.
 * <strong>NOTE:</strong> All endpoints assume that {@link SessionManager#getUser()} returns a non-null user.
 */
public class ApiEndpoints {

    // server URL constants
    private static String baseUrl = System.getProperty("ringmd.api.base", "https://app.telehealth.example");

    /**
     * If "ringmd.realtime.base" is unset, the value falls back to "ringmd.api.base" and then to
     * the same default, so it matches baseUrl unless the realtime property is set. Like baseUrl,
     * it is read once at class initialization, and this class has no setter for it.
     */
    private static String productionBaseUrl = System.getProperty("ringmd.realtime.base", System.getProperty("ringmd.api.base", "https://app.telehealth.example"));

    /**
     * Returns the value fixed at class initialization; later changes to the system property do not
     * reach it.
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Public accessor for the realtime base. Nothing in this class uses it to build a URL.
     */
    public static String getProductionBaseUrl() {
        return productionBaseUrl;
    }

    /**
     * The role becomes a path segment and the token a query parameter. For a user with role
     * "patient" and id 42, the result is baseUrl +
     * "/api/v5/patient/appointments/42.json?user_token=" followed by the token.
     */
    static String appointmentUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/appointments/" + id + ".json?user_token=" + user.getAuthToken();
    }

    /**
     * Reads no session state, so it can be built before any user has signed in.
     */
    static String signInUrl() {
        return baseUrl + "/api/v5.1/public/users/sign_in.json";
    }

    static String authenticate2faUrl() {
        return baseUrl + "/api/v5.2/patient/two_factor_authentications/authenticate_2fa.json";
    }

    /**
     * Role-scoped but with no user_token query parameter, unlike appointmentUrl.
     */
    static String messagesUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/messages.json";
    }

    static String favoriteShipsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/favorite_ships.json";
    }

    /**
     * The uploader paths sit under the fixed "public" segment and read no session state.
     */
    static String avatarUploadUrl() {
        return baseUrl + "/api/v5/public/uploader/avatar.json";
    }

    static String documentUploadUrl() {
        return baseUrl + "/api/v5/public/uploader/document.json";
    }

    static String latestFirmwareUrl() {
        return baseUrl + "/api/v5/public/firmwares/latest.json";
    }

    static String serverConfigsUrl() {
        return baseUrl + "/api/v5/public/server_configs.json";
    }

    /**
     * Unlike the public uploader URLs, this one is role-scoped and carries the session token in
     * its query.
     */
    static String attachmentUploadUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/uploader/attachment.json?user_token=" + user.getAuthToken();
    }

    static String signOutUrl() {
        return baseUrl + "/api/v5.1/public/users/sign_out.json";
    }

    static String usersUrl() {
        return baseUrl + "/api/v5.1/public/users.json";
    }

    static String usersConfirmationsUrl() {
        return baseUrl + "/api/v5/public/users_confirmations.json";
    }

    /**
     * This path has no "/api/" version prefix, unlike most builders here.
     */
    static String passwordUrl() {
        return baseUrl + "/users/password.json";
    }

    /**
     * The email is appended exactly as passed; this method does no encoding of its own.
     */
    static String emailTakenUrl(String email) {
        return baseUrl + "/api/v5/public/users/email_taken.json?email=" + email;
    }

    static String changeEmailUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/users/change_email.json";
    }

    /**
     * Uses the v4.2 path layout, which has no role segment, and reads no session state.
     */
    static String changePasswordUrl() {
        return baseUrl + "/api/v4.2/users/change_password.json";
    }

    static String forgotTokenUrl() {
        return baseUrl + "/api/v5/public/tokens/forgot.json";
    }

    /**
     * Role-scoped request URL without a token; requestDetailUrl and requestWithTokenUrl build the
     * same path with user_token added.
     */
    static String requestUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/" + id + ".json";
    }

    static String packageUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/packages/" + id + ".json?user_token=" + user.getAuthToken();
    }

    /**
     * Same layout as packageUrl with "/disable" inserted before ".json"; enablePackageUrl mirrors
     * it with "/enable".
     */
    static String packageDisableUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/packages/" + id + "/disable.json?user_token=" + user.getAuthToken();
    }

    static String enablePackageUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/packages/" + id + "/enable.json?user_token=" + user.getAuthToken();
    }

    static String packagesUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/packages.json?user_token=" + user.getAuthToken();
    }

    /**
     * Differs from packagesUrl only by the extra "/all" path segment.
     */
    static String allPackagesUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/packages/all.json?user_token=" + user.getAuthToken();
    }

    static String doctorPackagesUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctors/" + id + "/packages.json?user_token=" + user.getAuthToken();
    }

    /**
     * The doctor_requests builders carry no user_token parameter.
     */
    static String rejectDoctorRequestUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctor_requests/" + id + "/reject.json";
    }

    static String acceptDoctorRequestUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctor_requests/" + id + "/accept.json";
    }

    static String doctorRequestUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctor_requests/" + id + ".json";
    }

    static String doctorRequestsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctor_requests.json";
    }

    static String requestFeedbackUpdateUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/" + id + "/feedback/update_request.json?user_token=" + user.getAuthToken();
    }

    static String updateChecklistUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/" + id + "/update_checklist.json?user_token=" + user.getAuthToken();
    }

    /**
     * Public, unlike most builders, and returns a ".pdf" path rather than ".json"; the token is
     * still put in the query.
     */
    public static String medicalCertificateUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/" + id + "/medical_certificate.pdf?user_token=" + user.getAuthToken();
    }

    /**
     * status becomes a path segment. For status "x", page 2 and perPage 20, the path ends
     * "/requests/x.json?user_token=" plus the token, then "&page=2&per_page=20".
     */
    static String requestsPageUrl(String status, int page, int perPage) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/" + status + ".json?user_token=" + user.getAuthToken() + "&page=" + page + "&per_page=" + perPage;
    }

    /**
     * The time range is built first, and its leading "&" fragment goes after the user_token
     * parameter. requestType is added only when TextUtils.isEmpty reports it as neither null nor
     * zero length.
     */
    static String requestsSearchUrl(long startTime, long endTime, String requestType) {
        String timeRangeParams = dateRangeParams(startTime, endTime);

        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/search.json?user_token=" + user.getAuthToken() + timeRangeParams + (!TextUtils.isEmpty(requestType) ? "&request_type=" + requestType : "");
    }

    /**
     * Produces string containing parameters for time range search. It can be
     * used with query requests and appointments.
     *
     * @param startTime in milliseconds.
     * @param endTime   in milliseconds.
     * @return a String with start and end date parameters.
     */
    private static String dateRangeParams(long startTime, long endTime) {

        // The helper returns a query fragment that starts with "&", so callers append it after a
        // query that already has "?".
        String startTimeEncoded = null;
        String endTimeEncoded = null;
        // The pattern ends with Z, so the JVM default zone's offset is written as, for example,
        // "+0800". Locale.US keeps the digits ASCII. A new formatter is made on each call, so no
        // SimpleDateFormat instance is shared across threads.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        // One Date object is reused for both bounds, and setTime is called before each format.
        Date date = new Date();
        StringBuilder timeRangeParams = new StringBuilder();

        date.setTime(startTime);
        timeRangeParams.append("&start_time=");
        startTimeEncoded = formatter.format(date);
        try {
            // URLEncoder turns the space into "+", each ":" into "%3A" and an offset's "+" into
            // "%2B". For example, " +0800" becomes "+%2B0800".
            timeRangeParams.append(URLEncoder.encode(startTimeEncoded, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            timeRangeParams.append(startTimeEncoded);
        }

        // The end bound goes through the same steps as the start bound, appended after it.
        date.setTime(endTime);
        timeRangeParams.append("&end_time=");
        endTimeEncoded = formatter.format(date);
        try {
            timeRangeParams.append(URLEncoder.encode(endTimeEncoded, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            timeRangeParams.append(endTimeEncoded);
        }

        return timeRangeParams.toString();
    }

    /**
     * Fixed "patient" segment with no session lookup. packageRequestUrl uses the session role
     * instead.
     */
    static String packageRequestsUrl() {
        return baseUrl + "/api/v5/patient/package_requests.json";
    }

    static String packageRequestUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/package_requests/" + id + ".json?user_token=" + user.getAuthToken();
    }

    /**
     * Produces exactly the same URL as unfinishedRequestsForPatientUrl for the same patientId.
     */
    static String unfinishedRequestPatientUrl(long patientId) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/single_patient_unfinished.json?user_token=" + user.getAuthToken() + "&patient_id=" + patientId;
    }

    static String unfinishedRequestsForPatientUrl(long patientId) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/single_patient_unfinished.json?user_token=" + user.getAuthToken() + "&patient_id=" + patientId;
    }

    /**
     * Same query shape as the request variant, but under package_requests.
     */
    static String unfinishedPackagesPatientUrl(long patientId) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/package_requests/single_patient_unfinished.json?user_token=" + user.getAuthToken() + "&patient_id=" + patientId;
    }

    /**
     * filter becomes a path segment and is inserted as passed, like status in requestsPageUrl.
     */
    static String packageRequestsPageUrl(String filter, int page, int perPage) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/package_requests/" + filter + ".json?user_token=" + user.getAuthToken() + "&page=" + page + "&per_page=" + perPage;
    }

    static String rejectPackageRequestUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/package_requests/" + id + "/reject.json?user_token=" + user.getAuthToken();
    }

    /**
     * Of the video_calls builders, chatroom and test_session carry the token; start, finish and
     * complete do not.
     */
    static String chatroomUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/video_calls/" + id + "/chatroom.json?user_token=" + user.getAuthToken();
    }

    static String testVideoSessionUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/video_calls/" + id + "/test_session.json?user_token=" + user.getAuthToken();
    }

    static String startSessionUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/video_calls/" + id + "/start_session.json";
    }

    static String finishSessionUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/video_calls/" + id + "/finish_session.json";
    }

    static String completeVideoCallUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/video_calls/" + id + "/complete.json";
    }

    /**
     * Takes a numeric id and adds no token; patientProfileByIdUrl takes a String id and adds
     * user_token.
     */
    static String patientProfileUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/patient_profiles/" + id + ".json";
    }

    static String patientProfileByIdUrl(String id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/patient_profiles/" + id + ".json?user_token=" + user.getAuthToken();
    }

    /**
     * A "public" role gets a fixed partner parameter instead of a token. For example, role
     * "public" and id "7" give ".../public/doctor_profiles/7.json?partner=VIDEODOC_GP", while any
     * other role gets "?user_token=" plus the token.
     */
    static String doctorProfileUrl(String id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();
        String role = user.getRole();

        return baseUrl + "/api/v5/" + role + "/doctor_profiles/" + id + ".json" + ("public".equals(role) ? "?partner=VIDEODOC_GP" : "?user_token=" + user.getAuthToken());
    }

    /**
     * Optional filters are collected in builder first, then appended after the fixed page,
     * per_page, sort_by and search_by parameters. sortBy and searchBy are inserted as passed, with
     * no encoding.
     */
    static String doctorProfilesSearchUrl(int page, int perPage, String searchBy, String keyword, String sortBy, int countryId, int languageId, int[] specialtyIds, String profileRole) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();
        String role = user.getRole();
        StringBuilder builder = new StringBuilder();

        // add selected country
        if (countryId > 0) {
            // A countryId of zero or below leaves the filter out entirely.
            builder.append("&country_id=");
            builder.append(countryId);
        }

        // add selected language
        if (languageId > 0) {
            builder.append("&language_id=");
            builder.append(languageId);
        }

        // add selected specialties
        if (specialtyIds != null) {
            // Each positive id adds another repeated "exclusive_specialty_ids[]" parameter; zero
            // or negative entries are skipped. For {3, 0, 7} the fragment is
            // "&exclusive_specialty_ids[]=3&exclusive_specialty_ids[]=7".
            for (int specialtyId : specialtyIds) {
                if (specialtyId > 0) {
                    builder.append("&exclusive_specialty_ids[]=");
                    builder.append(specialtyId);
                }
            }
        }

        // add token if patient is signed in or partner for public search
        if ("public".equals(role)) {
            // Mirrors doctorProfileUrl: "public" gets the fixed partner value, and every other
            // role gets its token.
            builder.append("&partner=");
            builder.append("VIDEODOC_GP");
        } else {
            builder.append("&user_token=");
            builder.append(user.getAuthToken());
        }

        // role filter
        if (!TextUtils.isEmpty(profileRole)) {
            // profileRole is appended unencoded, and only when it is non-empty.
            builder.append("&role=");
            builder.append(profileRole);
        }

        // keyword
        if (null != keyword) {
            // Only null skips the keyword. An empty string still adds "&keyword=" with an empty
            // value, and a value such as "a b" is sent as "a+b".
            builder.append("&keyword=");
            try {
                builder.append(URLEncoder.encode(keyword, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                builder.append(keyword);
            }
        }

        // return URL
        return baseUrl + "/api/v5/" + role + "/doctor_profiles.json?page=" + page + "&per_page=" + perPage + "&sort_by=" + sortBy + "&search_by=" + searchBy + builder.toString();
    }

    /**
     * A non-null role is used as given, without reading the session; only a null role falls back
     * to the signed-in user's role. No token is ever added.
     */
    static String doctorProfileUrlForRole(String role, long doctorId) {
        if (null == role) {
            User user = SessionManager.getInstance(ApiClient.appContext).getUser();
            role = user.getRole();
        }

        return baseUrl + "/api/v5/" + role + "/doctor_profiles/" + doctorId + ".json";
    }

    static String bankAccountsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/bank_accounts.json";
    }

    /**
     * Same path as bankAccountsUrl, with the session token added as a query parameter.
     */
    static String bankAccountsWithTokenUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/bank_accounts.json?user_token=" + user.getAuthToken();
    }

    /**
     * Works like requestsSearchUrl, except the optional type goes into "appointment_type".
     */
    static String appointmentsSearchUrl(long startTime, long endTime, String type) {
        String timeRangeParams = dateRangeParams(startTime, endTime);

        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/appointments/search.json?user_token=" + user.getAuthToken() + timeRangeParams + (!TextUtils.isEmpty(type) ? "&appointment_type=" + type : "");
    }

    static String appointmentsSearchPageUrl(String filter, int page, int perPage) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/appointments/" + filter + ".json?user_token=" + user.getAuthToken() + "&page=" + page + "&per_page=" + perPage;
    }

    /**
     * The medical schools and hospitals paths have no version segment and no ".json" suffix.
     */
    static String medicalSchoolsUrl() {
        return baseUrl + "/api/medical_schools";
    }

    static String hospitalsUrl() {
        return baseUrl + "/api/hospitals";
    }

    /**
     * The partner argument is sent as the "role" parameter. A null or empty partner gives the bare
     * URL.
     */
    static String specialitiesUrl(String partner) {
        String url = baseUrl + "/api/v5/public/specialities.json";
        if (!TextUtils.isEmpty(partner)) {
            url += "?role=" + partner;
        }
        return url;
    }

    /**
     * The role comes from the session but is sent as a query parameter, not a path segment. Each
     * list entry, even an empty one, adds "&groups[]=": ["a","b"] gives "&groups[]=a&groups[]=b".
     * A null list adds nothing.
     */
    static String specialitiesSearchUrl(int level, int page, int perPage, List<String> organizationTypes) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        StringBuilder urlBuilder = new StringBuilder(baseUrl + "/api/v5/public/specialities/search.json?role=" + user.getRole() + "&level=" + level + "&page=" + page + "&per_page=" + perPage);
        if (null != organizationTypes) {
            for (String type : organizationTypes) {
                urlBuilder.append("&groups[]=");
                urlBuilder.append(type);
            }
        }

        return urlBuilder.toString();
    }

    static String contractDocumentsUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctor_profiles/" + id + "/contract_documents.json?user_token=" + user.getAuthToken();
    }

    static String contractDocumentsPageUrl(int page, int perPage) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/contract_documents.json?user_token=" + user.getAuthToken() + "&page=" + page + "&per_page=" + perPage;
    }

    /**
     * Builds the same URL as requestWithTokenUrl for the same id.
     */
    static String requestDetailUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/" + id + ".json?user_token=" + user.getAuthToken();
    }

    static String requestWithTokenUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/" + id + ".json?user_token=" + user.getAuthToken();
    }

    /**
     * No token is put in the query. listPaymentMethodsUrl, by contrast, adds one.
     */
    static String payWithExternalSiteUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/payments/pay_with_external_site.json";
    }

    static String listPaymentMethodsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/payments/list_methods.json?user_token=" + user.getAuthToken();
    }

    /**
     * Fixed "patient" path; reads no session state.
     */
    static String patientPaymentsUrl() {
        return baseUrl + "/api/v5/patient/payments.json";
    }

    static String clientsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();
        String role = user.getRole();

        return baseUrl + "/api/v5/" + role + "/clients.json?user_token=" + user.getAuthToken();
    }

    /**
     * Uses the v5.2 layout with a fixed "patient" segment and reads no session state.
     */
    static String requestCallBackUrl(long id) {
        return baseUrl + "/api/v5.2/patient/instant_requests/" + id + "/request_call_back.json";
    }

    /**
     * timeZone is appended as passed. availableSlotsUrl also adds the date string before it,
     * unencoded.
     */
    static String suggestedDatesUrl(long id, String timeZone) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctor_profiles/" + id + "/suggested_dates_with_slots.json?user_token=" + user.getAuthToken() + "&time_zone=" + timeZone;
    }

    static String availableSlotsUrl(long id, String date, String timeZone) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctor_profiles/" + id + "/available_slots.json?user_token=" + user.getAuthToken() + "&date=" + date + "&time_zone=" + timeZone;
    }

    /**
     * The v5.2 referral booking path keeps the role segment and adds the token.
     */
    static String bookConsultationUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5.2/" + user.getRole() + "/referrals/" + id + "/book_consultation.json?user_token=" + user.getAuthToken();
    }

    /**
     * The path is fixed to "patient"; only the token comes from the session.
     */
    static String externalAuthsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5.1/patient/external_auths.json?user_token=" + user.getAuthToken();
    }

    /**
     * The v4.2 layout has no role segment; only the token and the paging values come from the
     * session and the arguments.
     */
    static String messagesPageUrl(int page, int perPage) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v4.2/messages.json?user_token=" + user.getAuthToken() + "&page=" + page + "&per_page=" + perPage;
    }

    /**
     * Uri.encode writes a space as "%20", whereas the URLEncoder used elsewhere in this class
     * writes "+".
     */
    static String conversationsSearchUrl(String term, int page, int perPage) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        // term is sent URL-encoded, and this path has no ".json" suffix.
        return baseUrl + "/api/v5/" + user.getRole() + "/conversations/search?user_token=" + user.getAuthToken() + "&page=" + page + "&per_page=" + perPage + "&term=" + android.net.Uri.encode(term);
    }

    /**
     * Reads no session state. A null query, or a failed encoding (which is logged), becomes an
     * empty query value. For "a b&c" the value is "a+b%26c".
     */
    static String generalSearchUrl(String query, int page, int perPage) {
        String encodedQuery;
        if (query != null) {
            try {
                encodedQuery = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.log("GENERAL_SEARCH_GET", e.getMessage());
                encodedQuery = "";
            }
        } else {
            encodedQuery = "";
        }

        return baseUrl + "/api/v5/public/search.json?query=" + encodedQuery + "&page=" + page + "&per_page=" + perPage;
    }

    static String doctorAvailabilityUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctor_availabilities/" + id + ".json?user_token=" + user.getAuthToken();
    }

    /**
     * The v4.2 builders for language, country and language list read no session state.
     */
    static String updateLanguageUrl() {
        return baseUrl + "/api/v4.2/users/update_current_language.json";
    }

    static String finishedConsultationsUrl(int page, int perPage) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/finished_consultation.json?user_token=" + user.getAuthToken() + "&page=" + page + "&per_page=" + perPage;
    }

    static String countryFromIpUrl() {
        return baseUrl + "/api/v4.2/country_from_ip.json";
    }

    static String languagesUrl() {
        return baseUrl + "/api/v4.2/languages.json";
    }

    /**
     * For a "public" role the URL has no query at all; other roles get "?user_token=" plus the
     * token.
     */
    static String doctorSearchOptionsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctor_profiles/search_options.json" + ("public".equals(user.getRole()) ? "" : "?user_token=" + user.getAuthToken());
    }

    static String deliveryOptionsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5.2/patient/deliveries/options.json?user_token=" + user.getAuthToken();
    }

    static String recurringDetailsUrl() {
        return baseUrl + "/api/v5/patient/recurring_details.json";
    }

    /**
     * The path segment is fixed to "patient", but the token still comes from the session.
     */
    static String recurringDetailUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/patient/recurring_details/" + id + ".json?user_token=" + user.getAuthToken();
    }

    /**
     * The path uses the signed-in user's own id. settingsUrl builds the same path with user_token
     * added.
     */
    static String settingsForUserUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/settings/" + user.getId() + ".json";
    }

    static String settingsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/settings/" + user.getId() + ".json?user_token=" + user.getAuthToken();
    }

    static String recurringDetailsV4Url() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v4.2/recurring_details.json?user_token=" + user.getAuthToken();
    }

    static String notificationsPageUrl(int page, int perPage) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/notifications.json?user_token=" + user.getAuthToken() + "&page=" + page + "&per_page=" + perPage;
    }

    static String currentUnreadNotificationsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/notifications/current_unread.json?user_token=" + user.getAuthToken();
    }

    /**
     * Mark-read and mark-all-read put no token in the query.
     */
    static String markNotificationReadUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/notifications/" + id + "/read.json";
    }

    static String markAllNotificationsReadUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/notifications/mark_all_as_read.json";
    }

    static String doctorNotesUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctor_notes.json";
    }

    /**
     * The numeric id is sent as "patient_id" after the token.
     */
    static String doctorNotesWithPatientUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/doctor_notes/with.json?user_token=" + user.getAuthToken() + "&patient_id=" + id;
    }

    /**
     * term is appended unencoded. country_code comes from the session user's country. instant_call
     * is whatever BaseActivity.isInstantCallAvailable() returns at call time, turned into text by
     * string concatenation.
     */
    static String medicinesUrl(String term) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/medicines?term=" + term + "&country_code=" + user.getCountry().getCode() + "&instant_call=" + BaseActivity.isInstantCallAvailable();
    }

    /**
     * Reads no session state, and term is appended as passed.
     */
    static String icdCodesUrl(String term) {
        return baseUrl + "/api/icd_codes?term=" + term;
    }

    static String vitalsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/vitals.json";
    }

    /**
     * Only a null videoSession omits "video_call_token"; an empty string is still sent with an
     * empty value. mode is inserted as passed.
     */
    static String vitalsSearchUrl(String videoSession, String mode, int time, int utcOffset) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/vitals/search.json?user_token=" + user.getAuthToken() + (videoSession != null ? "&video_call_token=" + videoSession : "") + "&mode=" + mode + "&time=" + time + "&utc_offset=" + utcOffset;
    }

    static String sleepVitalsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/sleep_vitals.json";
    }

    static String sleepVitalsSearchUrl(String mode, int time, int utcOffset) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/sleep_vitals/search.json?user_token=" + user.getAuthToken() + "&mode=" + mode + "&time=" + time + "&utc_offset=" + utcOffset;
    }

    /**
     * utcOffset is sent as a query parameter only. The date is formatted in the JVM default zone,
     * and the "/" separators are encoded to "%2F" below.
     */
    static String sleepVitalsByDateUrl(int from, int utcOffset) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        // from is in seconds
        Date date = new Date((long) from * 1000);
        String dateParam = formatter.format(date);

        try {
            // If the encoding failed, which is not expected for UTF-8, dateParam would keep its
            // unencoded dd/MM/yyyy text.
            dateParam = URLEncoder.encode(dateParam, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {

        }

        return baseUrl + "/api/v5/" + user.getRole() + "/sleep_vitals/search_by_date.json?user_token=" + user.getAuthToken() + "&date=" + dateParam + "&utc_offset=" + utcOffset;
    }

    static String vitalsLastTimestampUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/vitals/last_timestamp.json?user_token=" + user.getAuthToken();
    }

    static String sleepVitalsLastTimestampUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/sleep_vitals/last_timestamp.json?user_token=" + user.getAuthToken();
    }

    /**
     * resourceId is a String path segment in the v5.2 layout. schedulableAvailableSlotsUrl adds
     * the date as passed.
     */
    static String nextAvailableDatesUrl(String resourceId) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5.2/" + user.getRole() + "/schedulable_resources/" + resourceId + "/next_available_dates.json?user_token=" + user.getAuthToken();
    }

    static String schedulableAvailableSlotsUrl(String resourceId, String date) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5.2/" + user.getRole() + "/schedulable_resources/" + resourceId + "/available_slots.json?user_token=" + user.getAuthToken() + "&date=" + date;
    }

    /**
     * The fixed v5.2 delivery and payment-check paths read no session state.
     */
    static String deliverySelectOptionUrl() {

        return baseUrl + "/api/v5.2/patient/deliveries/select_option.json";
    }

    static String checkPaymentUrl() {
        return baseUrl + "/api/v5/patient/payments/check_payment.json";
    }

    static String rejectRequestUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/requests/" + id + "/reject.json?user_token=" + user.getAuthToken();
    }

    /**
     * The voucher path is role-scoped but has no token in the query.
     */
    static String applyVoucherUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/orders/" + id + "/apply_voucher.json";
    }

    static String ordersHistoryUrl(int page, int perPage) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/orders/history.json?user_token=" + user.getAuthToken() + "&page=" + page + "&per_page=" + perPage;
    }

    static String balanceHistoriesUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/balance_histories.json?user_token=" + user.getAuthToken();
    }

    /**
     * year and month are sent as plain integers; this method applies no range check.
     */
    static String balanceHistoriesMonthlyUrl(int year, int month) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/balance_histories/monthly.json?user_token=" + user.getAuthToken() + "&year=" + year + "&month=" + month;
    }

    /**
     * None of the targeted_requests builders add a token.
     */
    static String targetedRequestsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/targeted_requests.json";
    }

    static String acceptTargetedRequestUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/targeted_requests/" + id + "/accept.json";
    }

    static String rejectTargetedRequestUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/targeted_requests/" + id + "/reject.json";
    }

    static String convertTargetedToScheduledUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/targeted_requests/" + id + "/convert_to_scheduled.json";
    }

    static String offlineAppointmentsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/offline_appointments.json?user_token=" + user.getAuthToken();
    }

    static String assignedAppointmentsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/assigned_appointments.json?user_token=" + user.getAuthToken();
    }

    static String audioCallsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/audio_calls.json";
    }

    /**
     * Takes the token from SessionManager.getAuthToken() directly instead of from the User object,
     * and the path is fixed to "patient".
     */
    static String instantRequestUrl(long id) {
        return baseUrl + "/api/v5/patient/instant_requests/" + id + ".json?user_token=" + SessionManager.getInstance(ApiClient.appContext).getAuthToken();
    }

    /**
     * The instant request confirm, list, retry and cancel paths read no session state.
     */
    static String confirmInstantRequestUrl(long id) {
        return baseUrl + "/api/v5/patient/instant_requests/" + id + "/confirm.json";
    }

    static String instantRequestsUrl() {
        return baseUrl + "/api/v5/patient/instant_requests.json";
    }

    static String retryInstantRequestUrl(long id) {
        return baseUrl + "/api/v5/patient/instant_requests/" + id + "/retry.json";
    }

    static String cancelInstantRequestUrl(long id) {
        return baseUrl + "/api/v5/patient/instant_requests/" + id + "/cancel.json";
    }

    static String inWorkingHoursUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5.2/patient/instant_requests/in_working_hours.json?user_token=" + user.getAuthToken();
    }

    /**
     * conversationId is sent under the parameter name "sender_id".
     */
    static String attachFilesUrl(long conversationId, int page, int perPage) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/attach_files.json?user_token=" + user.getAuthToken() + "&sender_id=" + conversationId + "&page=" + page + "&per_page=" + perPage;
    }

    /**
     * Identical to attachFilesUrl except for the fixed "&filter=saved" inserted before sender_id.
     */
    static String attachFilesSavedUrl(long conversationId, int page, int perPage) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/attach_files.json?user_token=" + user.getAuthToken() + "&filter=" + "saved" + "&sender_id=" + conversationId + "&page=" + page + "&per_page=" + perPage;
    }

    /**
     * The int attachment id becomes a path segment.
     */
    static String markAttachmentSavedUrl(int attachmentId, String name) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        // An empty or null name omits title. A non-empty name is sent URL-encoded.
        return baseUrl + "/api/v5/" + user.getRole() + "/attach_files/" + attachmentId + "/mark_as_saved.json?user_token=" + user.getAuthToken() + (!TextUtils.isEmpty(name) ? "&title=" + android.net.Uri.encode(name) : "");
    }

    static String callSubjectsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/call_subjects.json?user_token=" + user.getAuthToken();
    }

    /**
     * isGranting picks "grant.json" or "revoke.json". id and permissionName are appended
     * unencoded.
     */
    static String userPermissionUrl(String id, String permissionName, boolean isGranting) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/user_permissions/" + ( isGranting ? "grant.json" : "revoke.json" ) + "?user_token=" + user.getAuthToken() + "&user_id=" + id + "&permission=" + permissionName;
    }

    static String favoriteShipUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/favorite_ships/" + id + ".json?user_token=" + user.getAuthToken();
    }

    static String assignedAppointmentUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/assigned_appointments/" + id + ".json?user_token=" + user.getAuthToken();
    }

    static String offlineAppointmentUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/offline_appointments/" + id + ".json?user_token=" + user.getAuthToken();
    }

    static String completeOfflineAppointmentUrl(long id) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/offline_appointments/" + id + "/complete.json?user_token=" + user.getAuthToken();
    }

    /**
     * Uses the v5.2 layout with the role segment.
     */
    static String addressLookupUrl(String q) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        // The lookup query is sent URL-encoded.
        return baseUrl + "/api/v5.2/" + user.getRole() + "/addresses/lookup.json?user_token=" + user.getAuthToken() + "&query=" + android.net.Uri.encode(q);
    }

    /**
     * The video call token string, not a numeric id, becomes the path segment, and no user_token
     * is added.
     */
    static String pushSocketUrl(String videoCallToken) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/video_calls/" + videoCallToken + "/push_socket.json";
    }

    /**
     * Paging here uses from_message_id and limit rather than page and per_page; conversationId is
     * a String path segment.
     */
    static String messagesWithOffsetUrl(String conversationId, long messageId, int limit) {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/conversations/" + conversationId + "/messages_with_offset.json?user_token=" + user.getAuthToken() + "&from_message_id=" + messageId + "&limit=" + limit;
    }

    static String snsSubscribeUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5/" + user.getRole() + "/sns/subscribe.json";
    }

    /**
     * This no-argument overload uses the fixed "patient" segment and reads no session state.
     * requestUrl(long) uses the session role.
     */
    static String requestUrl() {
        return baseUrl + "/api/v5/patient/requests.json";
    }

    /**
     * The resource segment is a fixed literal; only the token comes from the session.
     */
    static String offlineClinicVisitAppointmentsUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5.2/patient/schedulable_resources/SG_OFFLINE_CLINIC_VISIT/appointments.json?user_token=" + user.getAuthToken();
    }

    /**
     * Uses the v5.2 patient layout; only the token is read from the session.
     */
    static String latestRequestUrl() {
        User user = SessionManager.getInstance(ApiClient.appContext).getUser();

        return baseUrl + "/api/v5.2/patient/requests/latest.json?user_token=" + user.getAuthToken();
    }
}
