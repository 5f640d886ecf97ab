/*
 * Builds call-related JSON messages for a request id and dispatches them. Event posts and the
 * audio-call start run on requestExecutor; each result is written into the callback with
 * setRequestResult, and the callback is then posted to mainHandler so it runs on that handler's
 * thread. Acceptance reports pair a quality label for the test that matches the call mode with the
 * measured sample lists, nested under a key chosen by audioOnly. The event-type helpers build
 * their payload (or none) and hand it to sendCallPayload together with the request id and type.
 */
package app.api;

import app.cache.AppCache;
import app.collections.UnsizedLinkedList;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnevio.ringmd.datamodel.model.Result;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;

public class CallRequests extends RequestManager {

    public static void sendCallEvent(String requestid, String type) {
        sendCallPayload(requestid, type, null);
    }

    /**
     * Sends the fixed event phone_call_required with payload true through postCallEvent. On
     * success the callback receives true; on failure it receives false with the server response
     * content as the error message.
     */
    public static void requestPhoneCall(String requestId, RequestCallback<Boolean> callback) {
        JsonObject event = new JsonObject();
        event.addProperty("name", "phone_call_required");
        event.addProperty("payload", true);
        postCallEvent(requestId, event, callback);
    }

    /**
     * The payload has a single field, type, set to audio when audioOnly is true and video
     * otherwise; the type argument travels separately to sendCallPayload.
     */
    public static void sendCallType(String requestId, String type, boolean audioOnly) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", audioOnly ? "audio" : "video");
        sendCallPayload(requestId, type, payload);
    }

    /**
     * Only the test that matches the call mode is labelled, so videoTest is ignored for audio-only
     * calls and audioTest is ignored for video calls. Levels go through acceptanceLabel, where 1
     * is Poor, 2 Acceptable and 3 Excellent.
     */
    public static void sendCallAcceptance(String requestId, String type, boolean audioOnly,
                                          int videoTest, int audioTest,
                                          UnsizedLinkedList<VideoCallActivity.TestSample> videoStats,
                                          UnsizedLinkedList<VideoCallActivity.TestSample> audioStats) {
        JsonObject payload = new JsonObject();
        JsonObject acceptanceLevel = new JsonObject();

        if (audioOnly) {
            acceptanceLevel.addProperty("audioOnly", acceptanceLabel(audioTest));
        } else {
            acceptanceLevel.addProperty("video", acceptanceLabel(videoTest));
        }
        payload.add("acceptanceLevel", acceptanceLevel);

        // For audio-only calls the audio samples sit under audioOnly.audio; a null audioStats
        // gives an empty array rather than leaving the key out.
        if (audioOnly) {
            JsonObject details = new JsonObject();
            JsonArray samples = new JsonArray();
            if (audioStats != null) {
                // Each entry copies the sample's timestamp field into bitsPerSecond and its value
                // field into packetLostRatio, the same mapping used for every sample list below.
                for (VideoCallActivity.TestSample sample : audioStats) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("bitsPerSecond", sample.timestamp);
                    entry.addProperty("packetLostRatio", sample.value);
                    samples.add(entry);
                }
            }
            details.add("audio", samples);
            payload.add("audioOnly", details);
        } else {
            // Video calls nest two arrays under video: the video samples, empty when videoStats is
            // null, and the audio samples.
            JsonObject details = new JsonObject();
            JsonArray videoSamples = new JsonArray();
            if (videoStats != null) {
                for (VideoCallActivity.TestSample sample : videoStats) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("bitsPerSecond", sample.timestamp);
                    entry.addProperty("packetLostRatio", sample.value);
                    videoSamples.add(entry);
                }
            }
            details.add("video", videoSamples);

            JsonArray audioSamples = new JsonArray();
            for (VideoCallActivity.TestSample sample : audioStats) {
                JsonObject entry = new JsonObject();
                entry.addProperty("bitsPerSecond", sample.timestamp);
                entry.addProperty("packetLostRatio", sample.value);
                audioSamples.add(entry);
            }
            details.add("audio", audioSamples);
            payload.add("video", details);
        }

        sendCallPayload(requestId, type, payload);
    }


    /**
     * The request body carries the cached auth token plus the given token under
     * audio_call.video_call_token and is POSTed to audioCallsUrl. The callback is used without a
     * null check, so it must be non-null.
     */
    public static void startAudioCall(final String token, final RequestCallback<Boolean> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);
                JsonObject body = new JsonObject();
                body.addProperty("user_token", cache.getAuthToken());

                JsonObject audioCall = new JsonObject();
                audioCall.addProperty("video_call_token", token);
                body.add("audio_call", audioCall);

                Result result = ApiClient.request(ApiEndpoints.audioCallsUrl(), "POST", body.toString());
                if (result.success) {
                    callback.setRequestResult(true, true, null, true);
                } else {
                    callback.setRequestResult(false, false, result.content, true);
                }
                // The result is set on the executor thread first, then the callback itself runs on
                // mainHandler.
                mainHandler.post(callback);
            }
        });
    }

    /**
     * Shared sender for call events: the event object is wrapped with the user token and POSTed to
     * the push-socket URL for requestId. A null callback means the outcome is not reported to
     * anyone.
     */
    private static void postCallEvent(final String requestId, final JsonObject event,
                                      final RequestCallback<Boolean> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AppCache cache = AppCache.getInstance(appContext);
                JsonObject body = new JsonObject();
                body.addProperty("user_token", cache.getAuthToken());
                body.add("event", event);

                Result result = ApiClient.request(ApiEndpoints.pushSocketUrl(requestId), "POST", body.toString());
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
     * Any level outside 1 to 3, including 0, gives null, and Gson's addProperty stores a null
     * string as a JSON null.
     */
    private static String acceptanceLabel(int level) {
        switch (level) {
            case 1:
                return "Poor";
            case 2:
                return "Acceptable";
            case 3:
                return "Excellent";
            default:
                return null;
        }
    }

    /**
     * Receives the request id, event type and optional payload from sendCallEvent, sendCallType
     * and sendCallAcceptance.
     */
    private static void sendCallPayload(String requestId, String type, JsonObject payload) {
    }
}
