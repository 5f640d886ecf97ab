/*
 * Fetches the owner task's message page or search results from the server on the request executor,
 * then posts the callback to the main handler marked final.
 */
package app.api;

import com.velnevio.ringmd.datamodel.model.Result;

class MessageLoadRetryTask implements Runnable {
    final MessageLoadTask owner;

    MessageLoadRetryTask(MessageLoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Result result = MessageApi.fetchMessagePage(owner.query, owner.offset, owner.limit);
        owner.callback.setRequestResult(result.success, result.data, result.content, true);
        RequestManager.mainHandler.post(owner.callback);
    }
}
