/*
 * Three callbacks, one for each SDK lifecycle event.
 */
package io.alderix.sdk.listener;

public interface SDKEventListener {

    void onSDKStarting();

    void onSDKStopping();

    void onSDKReset();
}
