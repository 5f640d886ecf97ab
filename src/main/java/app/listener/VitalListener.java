package app.listener;

import app.ring.vital.SampleHistory;

/**
 * Provides a callback method for when a reading value of a vital measurement is received.
 *
 */
public interface VitalListener
{
    /**
     * Informs the receiving of a vital reading.
     * @param vital  An object containing value and some useful information about received reading
     */
    void onVitalReceived(SampleHistory vital);
}
