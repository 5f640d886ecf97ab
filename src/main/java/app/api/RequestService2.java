package app.api;

import android.text.TextUtils;

import app.cache.AppCache;
import app.util.IntentUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.datamodel.model.TimeSlot;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;

/**
 * Static API calls for requests. Each one runs on requestExecutor, fills its RequestCallback, then
 * posts that callback to mainHandler, so the callback always runs on the main thread after its
 * result is set.
 */
public class RequestService2 extends RequestManager {

    public static void getInstantRequest(final long instantRequestId, final RequestCallback<InstantRequest> callback) {
        requestExecutor.execute(new Runnable() {
            public void run() {
                handleRequestResult(ApiClient.execute(ApiEndpoints.instantRequestUrl(instantRequestId), "GET", null),
                        false, callback);
            }
        });
    }

    public static void retryInstantRequest(final long requestId, final RequestCallback<InstantRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject requestObject = new JsonObject();
                String authToken = AppCache.getInstance(appContext).getAuthToken();
                requestObject.addProperty("user_token", authToken);
                requestObject.addProperty("id", requestId);

                Result result = ApiClient.execute(ApiEndpoints.retryInstantRequestUrl(requestId), "PUT", requestObject.toString());

                handleInstantResponse(result, callback);
            }
        });
    }

    public static void confirmInstantRequest(final long requestId, final RequestCallback<InstantRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject requestObject = new JsonObject();
                String authToken = AppCache.getInstance(appContext).getAuthToken();
                requestObject.addProperty("user_token", authToken);
                requestObject.addProperty("id", requestId);

                Result result = ApiClient.execute(ApiEndpoints.confirmInstantRequestUrl(requestId), "PUT",
                        requestObject.toString());

                handleInstantResponse(result, callback);
            }
        });
    }

    /**
     * Outcomes: an id above 0 reports success with the request, typed "InstantRequest". An id of 0
     * or below reports success with a null request. A null parse or a JsonParseException reports
     * parsingErrorMsg. A failed call passes result.content on as the error. The callback is posted
     * on every path, so it must not be null.
     */
    private static void handleInstantResponse(Result result, RequestCallback<InstantRequest> callback) {
        if (result.success) {
            try {
                InstantRequest instantRequest = (InstantRequest) gson.fromJson(result.content, InstantRequest.class);

                if (instantRequest != null) {
                    // The server can answer with an empty request (id 0 or below), so callers must
                    // expect success with a null payload.
                    if (instantRequest.getId() > 0) {
                        instantRequest.setType("InstantRequest");
                        callback.setRequestResult(true, instantRequest, null, true);
                    } else {
                        callback.setRequestResult(true, null, null, true);
                    }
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
     * Always types the result "TargetedRequest" and always posts the callback, so callers must not
     * pass null.
     */
    private static void handleTargetedResponse(Result result, RequestCallback<InstantRequest> callback) {
        if (result.success) {
            try {
                InstantRequest targetedRequest = gson.fromJson(result.content, InstantRequest.class);
                targetedRequest.setType("TargetedRequest");
                callback.setRequestResult(true, targetedRequest, null, true);
            } catch (JsonParseException e) {
                callback.setRequestResult(false, null, parsingErrorMsg, true);
            }
        } else {
            callback.setRequestResult(false, null, result.content, true);
        }
        mainHandler.post(callback);
    }

    /**
     * A receiverId above 0 makes a targeted request; 0 or below sends an open instant request to
     * instantRequestsUrl, whatever the user's role.
     */
    public static void createRequest(final long receiverId, final String reason, final JsonObject subject,
                                     final RequestCallback<InstantRequest> callback) {
        requestExecutor.execute(() -> {
            boolean targeted = receiverId > 0;
            // The availability check blocks on this thread. If it fails, the failure is posted and
            // no POST is sent.
            if (targeted && !ProviderApi.isProviderAvailable(receiverId)) {
                callback.setRequestResult(false, null, appContext.getString(R.string.not_available_common), true);
                mainHandler.post(callback);
                return;
            }

            JsonObject requestObject = new JsonObject();
            requestObject.addProperty("user_token", AppCache.getInstance(appContext).getAuthToken());

            JsonObject requestJson = new JsonObject();
            requestJson.addProperty("reason", reason);

            // A null subject leaves the key out. A subject whose "id" is 0 or below is sent as an
            // explicit JSON null. A subject with no "id" key is sent unchanged.
            if (subject != null) {
                if (subject.has("id") && subject.get("id").getAsLong() <= 0) {
                    requestJson.add("subject", null);
                } else {
                    requestJson.add("subject", subject);
                }
            }

            // The role picks both the body key and the endpoint: a provider gets "doctor_request"
            // and doctorRequestsUrl, anyone else gets "targeted_request" and targetedRequestsUrl.
            // Keep the two choices below in step.
            boolean isProvider = Provider.isProvider(SessionManager.getInstance(appContext).getUser());

            if (targeted) {
                requestJson.addProperty("receiver_id", receiverId);
                String requestKey = isProvider ?
                        "doctor_request" : "targeted_request";
                requestObject.add(requestKey, requestJson);
            } else {
                requestObject.add("instant_request", requestJson);
            }

            String url = targeted ?
                    (isProvider ? ApiEndpoints.doctorRequestsUrl() : ApiEndpoints.targetedRequestsUrl())
                    : ApiEndpoints.instantRequestsUrl();

            Result result = ApiClient.execute(url, "POST", requestObject.toString());
            // Passing targeted makes the returned request typed "TargetedRequest" or
            // "InstantRequest" to match the endpoint used.
            handleRequestResult(result, targeted, callback);
        });
    }

    /**
     * The type comes from the targeted flag, not from the response, so callers must pass the same
     * flag they used to pick the endpoint.
     */
    private static void handleRequestResult(Result result, boolean targeted, RequestCallback<InstantRequest> callback) {
        if (result.success) {
            try {
                JsonParser parser = new JsonParser();
                JsonObject waitingRequestJson = parser.parse(result.content).getAsJsonObject();

                // Takes both shapes. {"request":{"id":5}} parses the inner object; {"id":5} is
                // used as is.
                JsonElement requestJson = waitingRequestJson.has("request") ?
                        waitingRequestJson.get("request") :
                        waitingRequestJson;

                InstantRequest instantRequest = gson.fromJson(requestJson, InstantRequest.class);

                if (instantRequest != null) {
                    String type = targeted ?
                            "TargetedRequest" :
                            "InstantRequest";
                    instantRequest.setType(type);
                    callback.setRequestResult(true, instantRequest, null, true);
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
     * The caller's role picks the endpoint, so getCaller() and its role must be non-null. A null
     * callback still sends the POST but reports nothing.
     */
    public static void rejectTargetedRequest(final InstantRequest instantRequest, final RequestCallback<InstantRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject requestObject = new JsonObject();
                String authToken = AppCache.getInstance(appContext).getAuthToken();
                requestObject.addProperty("user_token", authToken);

                // The match is exact and case-sensitive; any other role value takes the doctor
                // endpoint.
                boolean isPatient = instantRequest.getCaller().getRole().equals("patient");
                String url = isPatient ?
                        ApiEndpoints.rejectTargetedRequestUrl(instantRequest.getId()) :
                        ApiEndpoints.rejectDoctorRequestUrl(instantRequest.getId());
                Result result = ApiClient.execute(url, "POST", requestObject.toString());

                if(callback != null) {
                    handleTargetedResponse(result, callback);
                }
            }
        });
    }

    /**
     * With a null timeSlot, "call_time" is left out of the body.
     */
    public static void scheduleRequest(final long requestId, final TimeSlot timeSlot, final RequestCallback<InstantRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject requestObject = new JsonObject();
                String authToken = AppCache.getInstance(appContext).getAuthToken();
                requestObject.addProperty("user_token", authToken);

                if(timeSlot != null) {
                    requestObject.addProperty("call_time", timeSlot.getStartTime());
                }

                Result result = ApiClient.execute(ApiEndpoints.requestCallBackUrl(requestId), "POST",
                        requestObject.toString());

                handleInstantResponse(result, callback);
            }
        });
    }

    /**
     * A response without "in_working_hours" counts as a parsing error, not as false.
     */
    public static void checkWorkingHours(final RequestCallback<Boolean> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = ApiClient.execute(ApiEndpoints.inWorkingHoursUrl(), "GET", null);
                if(result.success) {
                    try {
                        JsonObject jsonObject = gson.fromJson(result.content, JsonObject.class);
                        if(jsonObject.has("in_working_hours")) {
                            boolean inWorkingHours = jsonObject.get("in_working_hours").getAsBoolean();
                            callback.setRequestResult(true, inWorkingHours, null, true);
                        } else {
                            callback.setRequestResult(false, null, RequestManager.parsingErrorMsg, true);
                        }
                    } catch (JsonParseException e) {
                        callback.setRequestResult(false, null, RequestManager.parsingErrorMsg, true);
                    }
                } else {
                    callback.setRequestResult(false, null, result.content, true);
                }
                mainHandler.post(callback);
            }
        });
    }

    /**
     * The callback is optional; with null the POST is still sent and nothing is reported.
     */
    public static void cancelInstantRequest(final long requestId, final RequestCallback<InstantRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject requestObject = new JsonObject();
                String authToken = AppCache.getInstance(appContext).getAuthToken();
                requestObject.addProperty("user_token", authToken);
                requestObject.addProperty("id", requestId);

                Result result = ApiClient.execute(ApiEndpoints.cancelInstantRequestUrl(requestId), "POST",
                        requestObject.toString());

                if(callback != null) {
                    handleInstantResponse(result, callback);
                }
            }
        });
    }

    /**
     * Same role split as rejectTargetedRequest, but the callback is required here because
     * handleTargetedResponse always posts it.
     */
    public static void acceptTargetedRequest(final InstantRequest instantRequest, final RequestCallback<InstantRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject requestObject = new JsonObject();
                String authToken = AppCache.getInstance(appContext).getAuthToken();
                requestObject.addProperty("user_token", authToken);
                boolean isPatient = instantRequest.getCaller().getRole().equals("patient");
                String url = isPatient ?
                        ApiEndpoints.acceptTargetedRequestUrl(instantRequest.getId()) :
                        ApiEndpoints.acceptDoctorRequestUrl(instantRequest.getId());

                Result result = ApiClient.execute(url, "POST", requestObject.toString());

                handleTargetedResponse(result, callback);
            }
        });
    }

    /**
     * The time string is sent exactly as given.
     */
    public static void setCallTime(final long targetedRequestId, final String time, final RequestCallback<Request> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject requestObject = new JsonObject();
                String authToken = AppCache.getInstance(appContext).getAuthToken();
                requestObject.addProperty("user_token", authToken);
                requestObject.addProperty("call_time", time);

                Result result = ApiClient.execute(ApiEndpoints.convertTargetedToScheduledUrl(targetedRequestId),
                        "POST", requestObject.toString());

                if (result.success) {
                    try {
                        Request request = gson.fromJson(result.content, Request.class);

                        // The request is cached before the callback is set and the broadcast is
                        // sent, so anything reading AppCache afterwards sees it.
                        AppCache.getInstance(appContext).saveRequest(request);

                        callback.setRequestResult(true, request, null, true);

                        IntentUtils.broadcastAppointmentUpdated(appContext, -1L);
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
     * Null answers are left out, so only answered items are sent; with all three null the body is
     * "checklist":{}. The reply is parsed as a non-targeted request.
     */
    public static void submitChecklist(final long requestId, final Boolean agreeToConsentForm,
                                       final Boolean patientIdVerification, final Boolean patientUnderstandLimitation,
                                       final RequestCallback<InstantRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject requestObject = new JsonObject();
                JsonObject checklistObject = new JsonObject();

                if (agreeToConsentForm != null) {
                    checklistObject.addProperty("agree_to_consent_form", agreeToConsentForm);
                }
                if (patientIdVerification != null) {
                    checklistObject.addProperty("patient_id_verification", patientIdVerification);
                }
                if (patientUnderstandLimitation != null) {
                    checklistObject.addProperty("patient_understand_limitation", patientUnderstandLimitation);
                }
                requestObject.add("checklist", checklistObject);

                Result result = ApiClient.execute(ApiEndpoints.updateChecklistUrl(requestId),
                        "POST", requestObject.toString());

                handleRequestResult(result, false, callback);
            }
        });
    }

    public static void submitFeedback(final long requestId, final int rating, final String review,
                                      final RequestCallback<Boolean> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject requestObject = new JsonObject();
                JsonObject feedbackObject = new JsonObject();

                // A negative rating (e.g. -1) leaves "rating" out; a null or empty review leaves
                // "review" out.
                if (rating >= 0) {
                    feedbackObject.addProperty("rating", rating);
                }
                if (!TextUtils.isEmpty(review)) {
                    feedbackObject.addProperty("review", review);
                }
                requestObject.add("feedback", feedbackObject);

                Result result = ApiClient.execute(ApiEndpoints.requestFeedbackUpdateUrl(requestId),
                        "PUT", requestObject.toString());

                // The response body is never parsed; only success is reported. The callback is
                // optional.
                if (callback != null) {
                    if (result.success) {
                        callback.setRequestResult(true, true, null, true);
                    } else {
                        callback.setRequestResult(false, false, result.content, true);
                    }
                    mainHandler.post(callback);
                }
            }
        });
    }

    /**
     * The id goes in the body as "request_id", not in the URL. "call_time" is added only when
     * timeSlot is non-null.
     */
    public static void confirmRequest(final long requestId, final TimeSlot timeSlot, final RequestCallback<InstantRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JsonObject requestObject = new JsonObject();
                String authToken = AppCache.getInstance(appContext).getAuthToken();
                requestObject.addProperty("user_token", authToken);
                requestObject.addProperty("request_id", requestId);
                if(timeSlot != null) {
                    requestObject.addProperty("call_time", timeSlot.getStartTime());
                }

                Result result = ApiClient.execute(ApiEndpoints.offlineClinicVisitAppointmentsUrl(),
                        "POST", requestObject.toString());
                handleInstantResponse(result, callback);
            }
        });
    }

    /**
     * If the server returns a request with id 0 or below, the callback gets success with a null
     * request.
     */
    public static void getPendingRequests(final RequestCallback<InstantRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Result result = ApiClient.execute(ApiEndpoints.latestRequestUrl(), "GET", null);
                handleInstantResponse(result, callback);
            }
        });
    }
}
