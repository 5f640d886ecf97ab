package app.api;

import com.velnevio.ringmd.datamodel.model.Result;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayFetcher extends RequestManager
{
    /**
     * Loads certain information from the server.
     *
     * @param callback for monitoring the request status and getting notified when data is ready
     */
    public static void fetchJsonArray(final RequestCallback<JSONArray> callback)
    {
        // The request runs on requestExecutor. The callback is delivered through mainHandler.
        requestExecutor.execute(() -> {
            Result result = ApiClient.request(ApiEndpoints.callSubjectsUrl(), "GET");
            if (result.success) {
                try {
                    JSONArray array = new JSONArray(result.content);
                    callback.setRequestResult(true, array, null, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // On failure, the server content is passed on as the error message.
                callback.setRequestResult(false, null, result.content, true);
            }

            mainHandler.post(callback);
        });
    }
}
