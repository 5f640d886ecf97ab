/*
 * Result holder that a worker fills with setRequestResult and then posts to the main thread, where
 * run dispatches to onSuccess or onFailure.
 */
package app.api;

public abstract class RequestCallback<T> implements Runnable {

    private boolean success;
    private T data;
    private String errorMsg;
    private boolean isRequestFinish;

    @Override
    public final void run() {
        // A success is delivered even when unfinished, which lets early cached results reach
        // onSuccess; an unfinished failure is dropped.
        if (success) {
            onSuccess(data, isRequestFinish);
        } else if (isRequestFinish) {
            onFailure(errorMsg);
        }
    }

    public abstract void onFailure(String errorMessage);

    public abstract void onSuccess(T data, boolean isRequestFinish);

    /**
     * Package-private, so only request classes in this package fill it; each call overwrites all
     * four fields.
     */
    void setRequestResult(boolean success, T data, String error, boolean isRequestFinish) {
        this.success = success;
        this.data = data;
        this.errorMsg = error;
        this.isRequestFinish = isRequestFinish;
    }
}
