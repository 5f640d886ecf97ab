package app.listener;

/**
 * Callback for remote API requests.
 *
 */
public interface StatusListener
{
    /**
     * Indicates that API request is pending
     */
    void onStart();
    /**
     * Called when an API request has successfully returned the expected result.
     */
    void onSuccess();
    /**
     * Called when an API request has failed.
     *
     * @param errorMessage a message describing the error
     */
    void onFailure(String errorMessage);
    /**
     * Called when an API request is cancelled
     */
    void onCancel();
}
