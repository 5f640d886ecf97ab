package app.listener;

import com.velnevio.ringmd.datamodel.model.InstantRequest;

import java.util.List;

/**
 * Used for broadcasting info about instant requests.
 *
 */
public interface InstantRequestListener extends RequestListener
{
    /**
     * Expects to receive just one instant request details.
     *
     * @param instantRequest instant request details
     */
    void onRequestReceived(InstantRequest instantRequest);

    /**
     * Expects to receive a list of instant requests.
     *
     * @param requests a list of instant requests
     */
    void onRequestsReceived(List<InstantRequest> requests);

    /**
     * Expects to receive an update of a request.
     *
     * @param instantRequest the new details of the request
     */
    void onRequestUpdated(InstantRequest instantRequest);
}
