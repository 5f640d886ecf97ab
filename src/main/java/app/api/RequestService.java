/*
 * Static request API built on the shared members of RequestManager. Most public methods queue a
 * task on requestExecutor. That task calls ApiClient.request with an endpoint URL and HTTP method
 * and parses result.content with gson. It stores the outcome in the callback through
 * setRequestResult and then posts the callback to mainHandler. On failure, the server's content
 * becomes the error message; a JSON parse failure becomes parsingErrorMsg. fetchRequests and
 * fetchRecentRequests run synchronously instead; the loader runnables call them and get back a
 * Result with data filled and content cleared on success. Several paths also read or write
 * AppCache and keep the other party of each request as a cached user.
 */
package app.api;

import android.text.TextUtils;

import app.cache.AppCache;
import app.util.DateTimeUtils;
import app.util.IntentUtils;
import app.util.NetworkMonitor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.Appointment;
import com.velnevio.ringmd.datamodel.model.DateSlot;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.Medication;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.TimeSlot;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RequestService extends RequestManager {

    /**
     * Synchronous; the caller must already be on a worker thread. The type argument names the
     * cache bucket, while filter is what the server sees. Doctors are routed to the appointments
     * search endpoint and everyone else to the requests page endpoint. On success the parsed list
     * replaces result.data; on a null parse or JsonParseException, success is flipped to false and
     * content set to parsingErrorMsg.
     */
    static Result<List<Request>> fetchRequests(String type, String filter, int page, int perPage) {
        SessionManager sm = SessionManager.getInstance(appContext);
        User user = sm.getUser();
        Result<List<Request>> result = ApiClient.request(Provider.isDoctor(user) ? ApiEndpoints.appointmentsSearchPageUrl(filter, page, perPage) :
                ApiEndpoints.requestsPageUrl(filter, page, perPage), "GET");

        if (result.success) {
            try {
                List<Request> requests = gson.fromJson(result.content, new TypeToken<ArrayList<Request>>() {
                }.getType());

                if (requests != null) {
                    AppCache appCache = AppCache.getInstance(appContext);
                    // On page 1 the named bucket is emptied first, so the first page replaces the
                    // bucket while later pages add to it.
                    if (page == 1) {
                        appCache.removeNamed(type);
                    }
                    // This cache write happens before the loop below removes any entries.
                    appCache.saveRequests(requests, type);
                    long currentUserId = appCache.getCurrentUser().getId();
                    for (int i = 0; i < requests.size(); i++) {
                        User opponentUser = null;
                        Request request = requests.get(i);

                        // At most one user is cached per request: the caller if it is someone
                        // other than the current user, otherwise the receiver if that is someone
                        // else.
                        if (request.getCaller() != null && request.getCaller().getId() != currentUserId) {
                            appCache.cacheUser(request.getCaller());
                        } else if (request.getReceiver() != null && request.getReceiver().getId() != currentUserId) {
                            appCache.cacheUser(request.getReceiver());
                        }

                        // A request that wraps a nested request is judged by the nested one.
                        // Patients see the receiver as the other party; every other role sees the
                        // caller.
                        Request realRequest = request.getRequest() != null ? request.getRequest() : request;
                        if (realRequest != null) {
                            opponentUser = Patient.isPatient(user) ? realRequest.getReceiver() : realRequest.getCaller();
                        }

                        // Entries with no other party are dropped unless their appointment type is
                        // clinic or open_future, compared ignoring case.
                        if (!"clinic".equalsIgnoreCase(request.getAppointmentType()) &&
                                !"open_future".equalsIgnoreCase(request.getAppointmentType()) &&
                                opponentUser == null) {
                            // The post-decrement re-checks the same index after the list shifts:
                            // with [A, B, C], removing A at i = 0 sets i to -1, the loop's i++
                            // makes it 0, and B is checked next.
                            requests.remove(i--);
                        }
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

    public static void fetchAllRequests(String filter, final RequestCallback<List<Request>> callback) {
        // far-future upper bound for the period
        fetchRequestsInPeriod(true, filter, 0, 32503680000000L, callback);
    }

    /**
     * Fetches a patient's unfinished requests straight from the server, with no cache read or
     * write. A null parse is reported as a parsing error.
     */
    public static void fetchPatientRequests(final long patientId, final RequestCallback<List<Request>> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<List<Request>> result = ApiClient.request(ApiEndpoints.unfinishedRequestsForPatientUrl(patientId), "GET");

                if (result.success) {
                    try {
                        List<Request> requests = gson.fromJson(result.content, new TypeToken<ArrayList<Request>>() {
                        }.getType());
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

    public static void fetchDateSlots(final long requestId, final RequestCallback<List<DateSlot>> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Sends the device's default time zone ID along with the request ID.
                TimeZone deviceTimeZone = TimeZone.getDefault();
                String deviceTimeZoneId = deviceTimeZone.getID();
                Result<List<DateSlot>> result = ApiClient.request(ApiEndpoints.suggestedDatesUrl(requestId, deviceTimeZoneId), "GET");

                if (result.success) {
                    try {
                        List<DateSlot> dateSlots = gson.fromJson(result.content, new TypeToken<List<DateSlot>>() {
                        }.getType());
                        callback.setRequestResult(true, dateSlots, null, true);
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

    public static void fetchRequestsUpTo(String filter, final RequestCallback<List<Request>> callback) {
        // far-future upper bound for the period
        fetchRequestsInPeriod(false, filter, 0, 32503680000000L, callback);
    }

    /**
     * Queries requests between fromDate and toDate, both epoch milliseconds judging by the
     * callers. fetchAllRequests and fetchRequestsUpTo both pass 0 as the start; they differ only
     * in useSearch.
     */
    public static void fetchRequestsInPeriod(final boolean useSearch, final String type, final long fromDate, final long toDate, final RequestCallback<List<Request>> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // useSearch true hits the requests search endpoint; false hits the appointments
                // search endpoint. The type argument goes to either one.
                Result<List<Request>> result = ApiClient.request(useSearch ? ApiEndpoints.requestsSearchUrl(fromDate, toDate, type) :
                        ApiEndpoints.appointmentsSearchUrl(fromDate, toDate, type), "GET");

                if (result.success) {
                    try {
                        AppCache appCache = AppCache.getInstance(appContext);
                        List<Request> requests;

                        User currentUser = appCache.getCurrentUser();
                        // For practitioners, the list elements are deserialized as PackageRequest
                        // objects; for everyone else they are plain Request objects.
                        if (Provider.isPractitioner(currentUser)) {
                            requests = gson.fromJson(result.content, new TypeToken<ArrayList<PackageRequest>>() {
                            }.getType());
                        } else {
                            requests = gson.fromJson(result.content, new TypeToken<ArrayList<Request>>() {
                            }.getType());
                        }

                        long currentUserId = currentUser.getId();
                        // Caches the other party of each request with the same
                        // caller-then-receiver rule as fetchRequests. Unlike fetchRequests, the
                        // list itself is not saved or filtered.
                        for (Request request : requests) {
                            if (request.getCaller() != null && request.getCaller().getId() != currentUserId) {
                                appCache.cacheUser(request.getCaller());
                            } else if (request.getReceiver() != null && request.getReceiver().getId() != currentUserId) {
                                appCache.cacheUser(request.getReceiver());
                            }
                        }

                        callback.setRequestResult(true, requests, null, true);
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
     * Runs on backgroundExecutor because StatusRequestsLoader reads the cache first and only then
     * queues the network fetch on requestExecutor. forceRefresh is passed as the loader's
     * forceNetwork flag.
     */
    public static void loadRequestsByStatus(boolean forceRefresh, String status, int page, int perPage, final RequestCallback<List<Request>> callback) {
        backgroundExecutor.execute(new StatusRequestsLoader(status, forceRefresh, page, perPage, callback));
    }

    /**
     * Same two-stage pattern as loadRequestsByStatus, handled by RecentRequestsLoader and
     * RecentRequestsCallback.
     */
    public static void loadRecentRequests(int page, int perPage, final RequestCallback<List<Request>> callback) {
        backgroundExecutor.execute(new RecentRequestsLoader(page, perPage, callback));
    }

    public static void fetchRequest(final boolean refreshCache, final long requestId, boolean practitioner, final String type,
                                    final boolean isCurrent, final RequestCallback<Request> callback) {
        requestExecutor.execute(() -> {
            AppCache appCache = AppCache.getInstance(appContext);

            // Without refreshCache, a cached copy is posted first. Its final flag is true only
            // when offline, since offline the method returns here and no network result follows.
            // Online, the network result is posted later as a second delivery to the same
            // callback. With refreshCache set, the cache is skipped and the network is tried
            // whatever the connectivity.
            if (!refreshCache) {
                Request requestFromCache = appCache.getRequest(requestId);
                boolean isOnline = NetworkMonitor.isOnline(appContext);
                if (requestFromCache != null) {
                    callback.setRequestResult(true, requestFromCache, null, !isOnline);
                    mainHandler.post(callback);
                }

                if (!isOnline) {
                    return;
                }
            }

            // URL choice: isCurrent wins and uses the doctor request endpoint. Otherwise a
            // non-practitioner with a non-null type uses the appointment endpoint, and all other
            // cases use the request detail endpoint. Example: isCurrent false, practitioner true,
            // type "x" gives the request detail URL.
            Result<Request> result = ApiClient.request(isCurrent ? ApiEndpoints.doctorRequestUrl(requestId) :
                    !practitioner && type != null ?
                            ApiEndpoints.appointmentUrl(requestId) :
                            ApiEndpoints.requestDetailUrl(requestId), "GET");
            if (result.success) {
                try {
                    Request request = gson.fromJson(result.content, Request.class);
                    if (request != null) {
                        // The callback is filled before the cache writes below, but it is not
                        // posted until the end of the task, so the cache is updated by the time it
                        // runs.
                        callback.setRequestResult(true, request, null, true);
                        long currentUserId = appCache.getCurrentUser().getId();
                        if (request.getCaller() != null && request.getCaller().getId() != currentUserId) {
                            appCache.cacheUser(request.getCaller());
                        } else if (request.getReceiver() != null && request.getReceiver().getId() != currentUserId) {
                            appCache.cacheUser(request.getReceiver());
                        }
                        appCache.saveRequest(request);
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
        });
    }

    /**
     * Same cache-first and offline rules as fetchRequest, but it always uses the token URL. It
     * does not write the fetched request or its users back to the cache.
     */
    public static void fetchRequestById(final boolean refreshCache, final long requestId, final RequestCallback<Request> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppCache appCache = AppCache.getInstance(appContext);

                if (!refreshCache) {
                    Request requestFromCache = appCache.getRequest(requestId);
                    boolean isOnline = NetworkMonitor.isOnline(appContext);
                    if (requestFromCache != null) {
                        callback.setRequestResult(true, requestFromCache, null, !isOnline);
                        mainHandler.post(callback);
                    }

                    if (!isOnline) {
                        return;
                    }
                }

                Result<Request> result = ApiClient.request(ApiEndpoints.requestWithTokenUrl(requestId), "GET");
                if (result.success) {
                    try {
                        Request request = gson.fromJson(result.content, Request.class);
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

    public static void createRequest(final String reason, final long doctorId, final RequestCallback<Request> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppCache appCache = AppCache.getInstance(appContext);

                // The body has the shape {"user_token": token, "request": {"reason": reason,
                // "receiver_id": doctorId}}.
                JsonObject jsonData = new JsonObject();
                jsonData.addProperty("user_token", appCache.getAuthToken());

                JsonObject requestObject = new JsonObject();
                requestObject.addProperty("reason", reason);
                requestObject.addProperty("receiver_id", doctorId);
                jsonData.add("request", requestObject);

                Result<Request> result = ApiClient.request(ApiEndpoints.requestUrl(), "POST", jsonData.toString());
                if (result.success) {
                    try {
                        Request request = gson.fromJson(result.content, Request.class);
                        // On success the new request is saved to the cache, and an
                        // appointment-updated broadcast is sent with -1 as its argument.
                        appCache.saveRequest(request);
                        callback.setRequestResult(true, request, null, true);
                        IntentUtils.broadcastAppointmentUpdated(appContext, -1);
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
     * One of three thin wrappers over updateRequest. This one fills diagnosis, summary and
     * prescriptions, and passes a null start date so no certificate is sent.
     */
    public static void createPrescriptionRequest(long requestId, String diagnosis, String summary, List<Medication> medicationList, RequestCallback<Request> callback) {
        updateRequest(requestId, null, diagnosis, summary, medicationList, null, -1, null, callback);
    }

    /**
     * Synchronous, like fetchRequests. On page 1 with a parsed list, the cache is cleared with
     * clearEntries and then removeRequests is called with the fetched list. Later pages leave the
     * cache untouched.
     */
    static Result<List<Request>> fetchRecentRequests(int page, int perPage) {
        Result<List<Request>> result = ApiClient.request(ApiEndpoints.finishedConsultationsUrl(page, perPage), "GET");

        if (result.success) {
            try {
                List<Request> requests = gson.fromJson(result.content, new TypeToken<ArrayList<Request>>() {
                }.getType());

                if (requests != null) {
                    result.data = requests;
                    result.content = null;

                    if (page == 1) {
                        AppCache appCache = AppCache.getInstance(appContext);
                        appCache.clearEntries();
                        appCache.removeRequests(requests);
                    }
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
     * nbDays may be fractional, for example 2.5. Together with a non-null startDate, it makes
     * updateRequest add the medical certificate block.
     */
    public static void createLeaveRequest(long requestId, final Date startDate, float nbDays, String reason, final RequestCallback<Request> callback) {
        updateRequest(requestId, null, null, null, null, startDate, nbDays, reason, callback);
    }

    /**
     * Builds a partial PUT body in which only non-null text fields are included.
     * createInstantRequest sends a reason, createPrescriptionRequest sends diagnosis, summary and
     * items, and createLeaveRequest sends the certificate. The reply is parsed as InstantRequest.
     */
    private static void updateRequest(long requestId, String reason, String diagnosis, String medicalRecord,
                                      List<Medication> prescriptionList, Date startDate, float nbDays, String leavingReason,
                                      final RequestCallback<Request> callback) {
        requestExecutor.execute(() -> {
            AppCache appCache = AppCache.getInstance(appContext);
            JsonObject jsonData = new JsonObject();
            jsonData.addProperty("user_token", appCache.getAuthToken());

            JsonObject requestObject = new JsonObject();
            if (reason != null) {
                requestObject.addProperty("reason", reason);
            }
            if (diagnosis != null) {
                requestObject.addProperty("diagnosis", diagnosis);
            }
            if (medicalRecord != null) {
                requestObject.addProperty("summary_note", medicalRecord);
            }

            // prescription_items_attributes is always added, so calls without a prescription list
            // send an empty array.
            JsonArray prescriptions_attributes = new JsonArray();
            if (prescriptionList != null) {
                for (int i = 0; i < prescriptionList.size(); i++) {
                    Medication medication = prescriptionList.get(i);
                    JsonObject medicationObject = new JsonObject();
                    // An id of 0 or less is sent as an empty string id.
                    if (medication.getId() > 0) {
                        medicationObject.addProperty("id", medication.getId());
                    } else {
                        medicationObject.addProperty("id", "");
                    }
                    // Items flagged for deletion carry "_destroy": true.
                    if (medication.isMarkDestroy()) {
                        medicationObject.addProperty("_destroy", true);
                    }
                    if (medication.getMedicine() != null) {
                        medicationObject.addProperty("medicine_id", medication.getMedicine().getId());
                    }
                    medicationObject.addProperty("request_id", requestId);
                    // Negative duration, quantity or amount values are left out of the item. Zero
                    // is still sent.
                    if (medication.getDuration() >= 0) {
                        medicationObject.addProperty("duration", medication.getDuration());
                    }
                    if (medication.getQuantity() >= 0) {
                        medicationObject.addProperty("quantity", medication.getQuantity());
                    }
                    if (medication.getAmount() >= 0) {
                        medicationObject.addProperty("amount", medication.getAmount());
                    }
                    if (!TextUtils.isEmpty(medication.getUnit())) {
                        medicationObject.addProperty("unit", medication.getUnit());
                    }
                    if (!TextUtils.isEmpty(medication.getDoseForm())) {
                        medicationObject.addProperty("dose_form", medication.getDoseForm());
                    }
                    if (!TextUtils.isEmpty(medication.getRouteOfAdmin())) {
                        medicationObject.addProperty("route_of_administration", medication.getRouteOfAdmin());
                    }
                    // additional_note is added unconditionally; gson's JsonObject.addProperty
                    // stores a null note as a JSON null.
                    medicationObject.addProperty("additional_note", medication.getNotes());
                    if (medication.getDoseFrequency() != null) {
                        // The dose frequency array is serialized to a JSON string first. It is
                        // stored as a string property, not as a nested array.
                        medicationObject.addProperty("dose_frequency", gson.toJson(medication.getDoseFrequency(), new TypeToken<String[]>() {
                        }.getType()));
                    }

                    prescriptions_attributes.add(medicationObject);
                }
            }
            requestObject.add("prescription_items_attributes", prescriptions_attributes);

            // The certificate block needs both a non-null startDate and nbDays >= 0. The -1 passed
            // by the other wrappers therefore leaves it out.
            if (startDate != null && nbDays >= 0) {
                JsonObject medicalCertificate_attributes = new JsonObject();
                SimpleDateFormat df = DateTimeUtils.getDateFormat();
                medicalCertificate_attributes.addProperty("leave_start_date", df.format(startDate));
                medicalCertificate_attributes.addProperty("leave_days", nbDays);
                medicalCertificate_attributes.addProperty("remarks", leavingReason);
                requestObject.add("medical_certificate_attributes", medicalCertificate_attributes);
            }
            jsonData.add("request", requestObject);

            Result<Request> result = ApiClient.request(ApiEndpoints.requestUrl(requestId), "PUT", jsonData.toString());

            if (result.success) {
                try {
                    Request request = gson.fromJson(result.content, InstantRequest.class);
                    callback.setRequestResult(true, request, null, true);
                } catch (JsonParseException e) {
                    callback.setRequestResult(false, null, parsingErrorMsg, true);
                }
            } else {
                callback.setRequestResult(false, null, result.content, true);
            }

            mainHandler.post(callback);
        });
    }

    /**
     * Sends only the reason field, plus the always-present empty prescription array.
     */
    public static void createInstantRequest(long requestId, String reason, RequestCallback<Request> callback) {
        updateRequest(requestId, reason, null, null, null, null, -1, null, callback);
    }

    /**
     * Reads the available_dates array from a JSON object. Each entry is parsed with
     * DateTimeUtils.getDateFormat.
     */
    public static void fetchAvailableDates(final String requestId, final RequestCallback<List<Date>> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<List<Date>> result = ApiClient.request(ApiEndpoints.nextAvailableDatesUrl(requestId), "GET");

                if (result.success) {
                    try {
                        JsonObject data = gson.fromJson(result.content, JsonObject.class);

                        JsonArray availableDatesJson = data.getAsJsonArray("available_dates");
                        SimpleDateFormat df = DateTimeUtils.getDateFormat();
                        List<Date> availableDates = new ArrayList<>();
                        // An entry that fails to parse is printed and skipped. The result can be
                        // shorter than the array and is still reported as a success.
                        for (int i = 0; i < availableDatesJson.size(); i++) {
                            try {
                                availableDates.add(df.parse(availableDatesJson.get(i).getAsString()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        callback.setRequestResult(true, availableDates, null, true);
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
     * Shared result handler for confirmAppointment and saveAppointment. A null appointment parse
     * counts as a parsing error. It posts to the main thread itself, so callers must not post
     * again.
     */
    private static void handleAppointmentResult(Result<Appointment> result, RequestCallback<Appointment> callback) {
        if (result.success) {
            try {
                Appointment appointment = gson.fromJson(result.content, Appointment.class);
                if (appointment != null) {
                    callback.setRequestResult(true, appointment, null, true);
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

    /**
     * POST with no body to the start-session endpoint. A null parse is reported as a parsing
     * error.
     */
    public static void startAppointment(final long requestId, final RequestCallback<Appointment> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<Appointment> result = ApiClient.request(ApiEndpoints.startSessionUrl(requestId), "POST", null);
                if (result.success) {
                    try {
                        Appointment appointment = gson.fromJson(result.content, Appointment.class);
                        if (appointment != null) {
                            callback.setRequestResult(true, appointment, null, true);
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
     * The date is sent as an ISO 8601 string together with the device time zone ID. Already
     * selected slots are appended as extra query parameters.
     */
    public static void fetchSuggestedSlots(final long requestId, final Date date, final List<DateSlot.SuggestedSlot> selectedSuggestedSlots, final RequestCallback<List<DateSlot.SuggestedSlot>> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String formattedDate = DateTimeUtils.toIso8601String(date);
                TimeZone deviceTimeZone = TimeZone.getDefault();
                String deviceTimeZoneId = deviceTimeZone.getID();
                String urlString = ApiEndpoints.availableSlotsUrl(requestId, formattedDate, deviceTimeZoneId);
                // Each selected slot adds one repeated selected_slots[][start_time] pair with a
                // UTF-8 URL-encoded start time. Two slots append two pairs; an empty list appends
                // nothing.
                if (selectedSuggestedSlots != null) {
                    try {
                        StringBuilder parameter = new StringBuilder();
                        for (DateSlot.SuggestedSlot suggestedSlot : selectedSuggestedSlots) {
                            parameter.append("&selected_slots[][start_time]=");
                            parameter.append(URLEncoder.encode(suggestedSlot.getStartTime(), "UTF-8"));
                        }
                        urlString += parameter;
                    } catch (UnsupportedEncodingException e) {
                        // An encoding failure is reported as a final parsing error, and the task
                        // returns without any request being sent.
                        callback.setRequestResult(false, null, parsingErrorMsg, true);
                        mainHandler.post(callback);
                        return;
                    }
                }
                Result<List<DateSlot.SuggestedSlot>> result = ApiClient.request(urlString, "GET");

                if (result.success) {
                    try {
                        List<DateSlot.SuggestedSlot> slots = gson.fromJson(result.content, new TypeToken<List<DateSlot.SuggestedSlot>>() {
                        }.getType());
                        callback.setRequestResult(true, slots, null, true);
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

    public static void fetchTimeSlots(final String requestId, final Date date, final RequestCallback<List<TimeSlot>> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike fetchSuggestedSlots, the date here is formatted with
                // DateTimeUtils.getDateFormat.
                SimpleDateFormat df = DateTimeUtils.getDateFormat();
                String formattedDate = df.format(date);
                Result<List<TimeSlot>> result = ApiClient.request(ApiEndpoints.schedulableAvailableSlotsUrl(requestId, formattedDate), "GET");

                if (result.success) {
                    try {
                        List<TimeSlot> timeSlots = gson.fromJson(result.content, new TypeToken<List<TimeSlot>>() {
                        }.getType());
                        callback.setRequestResult(true, timeSlots, null, true);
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
     * The session object is filled only for an unfinished appointment with a non-empty accepted
     * call time. Otherwise an empty session is posted. address_id is added only when the session
     * type is exactly "offline" and an address exists.
     */
    public static void confirmAppointment(long requestId, final Appointment appointment, final RequestCallback<Appointment> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject session = new JsonObject();
                if (!appointment.isFinished()) {
                    if (!TextUtils.isEmpty(appointment.getAcceptedCallTime())) {
                        session.addProperty("accepted_call_time", appointment.getAcceptedCallTime());
                        session.addProperty("request_id", requestId);
                        if ("offline".equals(appointment.getSessionType()) && appointment.getAddress() != null) {
                            session.addProperty("address_id", appointment.getAddress().getId());
                        }
                    }
                }
                JsonObject jsonData = new JsonObject();
                String url;
                // The session type, compared ignoring case, picks both the wrapper key and the
                // endpoint: offline_appointment with the offline appointments URL, or
                // assigned_appointment with the assigned appointments URL.
                if ("offline".equalsIgnoreCase(appointment.getSessionType())) {
                    jsonData.add("offline_appointment", session);
                    url = ApiEndpoints.offlineAppointmentsUrl();
                } else {
                    jsonData.add("assigned_appointment", session);
                    url = ApiEndpoints.assignedAppointmentsUrl();
                }

                Result<Appointment> result = ApiClient.request(url, "POST", jsonData.toString());
                handleAppointmentResult(result, callback);
            }
        });
    }

    /**
     * Updates an existing appointment with PUT. The stored type picks the endpoint, while the
     * session type picks the type value sent, so the two can differ.
     */
    public static void saveAppointment(final Appointment appointment, final RequestCallback<Appointment> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject session = new JsonObject();
                if (!appointment.isFinished()) {
                    if (!TextUtils.isEmpty(appointment.getAcceptedCallTime())) {
                        session.addProperty("accepted_call_time", appointment.getAcceptedCallTime());
                    }
                }
                JsonObject jsonData = new JsonObject();
                String url;
                // Example: a stored OfflineAppointment whose session type is "online" is sent to
                // the offline endpoint with type AssignedAppointment. With any other session type
                // and an address, it is sent with address_id and type OfflineAppointment. With no
                // address, no type is sent at all.
                if ("OfflineAppointment".equalsIgnoreCase(appointment.getType())) {
                    if ("online".equals(appointment.getSessionType())) {
                        session.addProperty("type", "AssignedAppointment");
                    } else if (appointment.getAddress() != null) {
                        session.addProperty("address_id", appointment.getAddress().getId());
                        session.addProperty("type", "OfflineAppointment");
                    }
                    jsonData.add("offline_appointment", session);
                    url = ApiEndpoints.offlineAppointmentUrl(appointment.getId());
                } else {
                    // For any other stored type: session type "offline" sends OfflineAppointment,
                    // plus address_id when an address exists. Anything else sends
                    // AssignedAppointment. Either way it goes to the assigned appointment URL.
                    if ("offline".equals(appointment.getSessionType())) {
                        session.addProperty("type", "OfflineAppointment");
                        if (appointment.getAddress() != null) {
                            session.addProperty("address_id", appointment.getAddress().getId());
                        }
                    } else {
                        session.addProperty("type", "AssignedAppointment");
                    }
                    jsonData.add("assigned_appointment", session);
                    url = ApiEndpoints.assignedAppointmentUrl(appointment.getId());
                }

                Result<Appointment> result = ApiClient.request(url, "PUT", jsonData.toString());
                handleAppointmentResult(result, callback);
            }
        });
    }

    public static void rejectRequest(final long requestId, final String reason, final RequestCallback<Appointment> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The body has the shape {"request": {"reject_reason": reason}}. The reply is
                // parsed as an Appointment even though the input is a request ID.
                JsonObject requestObject = new JsonObject();
                requestObject.addProperty("reject_reason", reason);

                JsonObject jsonData = new JsonObject();
                jsonData.add("request", requestObject);

                Result<Appointment> result = ApiClient.request(ApiEndpoints.rejectRequestUrl(requestId), "POST", jsonData.toString());
                if (result.success) {
                    try {
                        Appointment appointment = gson.fromJson(result.content, Appointment.class);
                        if (appointment != null) {
                            callback.setRequestResult(true, appointment, null, true);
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
     * POST with no body to the book-consultation endpoint. A null parse is reported as a parsing
     * error.
     */
    public static void acceptRequest(final long requestId, final RequestCallback<Request> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result<Request> result = ApiClient.request(ApiEndpoints.bookConsultationUrl(requestId), "POST", null);
                if (result.success) {
                    try {
                        Request request = gson.fromJson(result.content, Request.class);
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

}
