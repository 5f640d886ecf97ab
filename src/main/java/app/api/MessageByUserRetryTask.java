/*
 * Fetches the owner task's messages with one user from the server on the request executor, then
 * posts the callback to the main handler marked final.
 */
package app.api;

import com.velnevio.ringmd.datamodel.model.Result;

class MessageByUserRetryTask implements Runnable {
    final MessageByUserTask owner;

    MessageByUserRetryTask(MessageByUserTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Result result = MessageApi.fetchMessagesForUser(owner.key, owner.anchorId, owner.limit);
        owner.callback.setRequestResult(result.success, result.data, result.content, true);
        RequestManager.mainHandler.post(owner.callback);
    }
}
