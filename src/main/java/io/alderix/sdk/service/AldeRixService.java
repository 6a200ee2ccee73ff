/*
 * The start and stop pair that the Bluetooth and location beacon services share, so callers can
 * treat both alike.
 */
package io.alderix.sdk.service;

public interface AldeRixService {

    void start();

    void stop();
}
