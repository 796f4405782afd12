/*
 * The outcome of an asynchronous request: either a typed result or an error message.
 */
package app.net;

public interface ResultCallback<T> {
    void onSuccess(T result);
    void onError(String errorMsg);
}
