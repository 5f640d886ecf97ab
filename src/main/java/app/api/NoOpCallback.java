/*
 * Callback that ignores both outcomes, for requests whose result nobody needs.
 */
package app.api;

public class NoOpCallback<T> extends RequestCallback<T> {
    @Override
    public void onFailure(String errorMessage) {
        // NOP
    }

    @Override
    public void onSuccess(T data, boolean isRequestFinish) {
        // NOP
    }
}
