package app.listener;

/**
 * Set up a callback to be invoked when a count down is progressing.
 *
 */
public interface TimeListener
{
    /**
     * Called when the time of a counter is set.
     */
    void onTimeSet(long time);

    /**
     * Called with the remaining time of a counter.
     *
     * @param remainingTime the remaining time
     */
    void onTimeRemaining(long remainingTime);

    /**
     * Called when the server reports that the video call session has started or finished.
     */
    void onSessionStarted(long videoCallId);

    void onSessionFinished(long videoCallId);
}
