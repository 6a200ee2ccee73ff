/*
 * A callback pair, one for location services being enabled and one for them being disabled.
 */
package io.alderix.sdk.listener;

public interface LocationStateListener {

    void onLocationServiceEnabled();

    void onLocationServiceDisabled();
}
