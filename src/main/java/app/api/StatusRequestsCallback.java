/*
 * Performs the network half of a status-filtered load on requestExecutor. It calls fetchRequests
 * with the loader's status as the cache bucket name and apiStatus as the server filter. The
 * outcome goes into the loader's callback as a final result, which is posted to the main thread.
 */
package app.api;

import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.Result;

import java.util.List;

class StatusRequestsCallback implements Runnable {
    final StatusRequestsLoader loader;
    final String apiStatus;

    StatusRequestsCallback(StatusRequestsLoader loader, String apiStatus) {
        this.loader = loader;
        this.apiStatus = apiStatus;
    }

    @Override
    public void run() {
        StatusRequestsLoader statusRequestsLoader = loader;
        Result<List<Request>> result = RequestService.fetchRequests(statusRequestsLoader.status, apiStatus,
                statusRequestsLoader.page, statusRequestsLoader.pageSize);
        loader.callback.setRequestResult(result.success, result.data, result.content, true);
        RequestManager.mainHandler.post(loader.callback);
    }
}
