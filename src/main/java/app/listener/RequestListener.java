package app.listener;

import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.user.User;

/**
 * Base of SimpleRequestListener and InstantRequestListener, so every implementation must handle
 * countdown and assignment updates.
 */
public interface RequestListener
{
    /**
     * Called when the progress of a Remote Procedure Call (RPC) is updated.
     *
     * @param remainingTime remaining count down value
     * @param instantRequestId the id of instant request
     */
    void onProgressUpdate(int remainingTime, long instantRequestId);

    /**
     * Called when a request is assigned to a user.
     *
     * @param instantRequest the last update of request
     * @param assignee the user that this request is assigned to
     */
    void onRequestAssigned(InstantRequest instantRequest, User assignee);
}
