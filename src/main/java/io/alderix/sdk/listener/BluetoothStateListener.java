/*
 * A callback pair, one for the Bluetooth radio turning off and one for it turning on.
 */
package io.alderix.sdk.listener;

public interface BluetoothStateListener {

    void onBluetoothTurnedOff();

    void onBluetoothTurnedOn();
}
