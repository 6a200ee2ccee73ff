/*
 * The two outcomes of a Request; in Request, onError always receives a null response together with
 * the thrown exception.
 */
package io.alderix.sdk.client;

/**
 * Called on the main thread when a request completes.
 */
public interface Callback<T> {

    void onSuccess(T response);

    void onError(T response, Throwable e);
}
