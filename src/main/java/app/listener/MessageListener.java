package app.listener;

import com.velnevio.ringmd.datamodel.model.Message;

/**
 * Gets notified when a new message is received.
 *
 */
public interface MessageListener
{
    /**
     * Informs about a received message.
     */
    void onMessage(Message message);
}
