/*
 * Registers itself as the scan callback, with a filter on iBeacon manufacturer data, and asks to
 * be told once when a device is first matched and once when it is lost. Each result is parsed into
 * a UUID, major and minor and checked against every beacon in the cached list. Each match is
 * reported to InternalCache as in range or out of range.
 */
package io.alderix.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import io.alderix.sdk.cache.InternalCache;
import io.alderix.sdk.misc.Utils;
import io.alderix.sdk.model.Beacon;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Scans for iBeacon advertisements: a known beacon is in range from its first match until its
 * match is lost.
 */
@Singleton
public class RealBeaconService extends ScanCallback implements AldeRixService {

    /** The manufacturer id under which iBeacon data is advertised. */
    private static final int IBEACON_MANUFACTURER = 0x004C;

    private final InternalCache internalCache;

    @Inject
    RealBeaconService(InternalCache internalCache) {
        this.internalCache = internalCache;
    }

    @Override
    public void start() {
        // Once for both services, which start together
        internalCache.loadBeacons();
        // The scanner is there only while Bluetooth is on.
        if (!Utils.isBluetoothAdapterOn()) return;
        // The all-ones mask requires both prefix bytes to match exactly, so only advertisements
        // with that prefix reach onScanResult.
        ScanFilter iBeacon = new ScanFilter.Builder()
                .setManufacturerData(IBEACON_MANUFACTURER, new byte[]{0x02, 0x15}, new byte[]{-1, -1}).build();
        ScanSettings settings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH | ScanSettings.CALLBACK_TYPE_MATCH_LOST).build();
        // The same callback object is later handed to stopScan, which is how that scan is found
        // again.
        scanner().startScan(Collections.singletonList(iBeacon), settings, this);
    }

    @Override
    public void stop() {
        if (Utils.isBluetoothAdapterOn()) scanner().stopScan(this);
    }

    private BluetoothLeScanner scanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // 0x02 0x15, then the UUID, major and minor, then the transmit power
        byte[] data = result.getScanRecord().getManufacturerSpecificData(IBEACON_MANUFACTURER);
        // The reads below take 20 bytes starting at offset 2: 16 for the UUID, 2 for major and 2
        // for minor, so 22 bytes is the minimum.
        if (data == null || data.length < 22) return;
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 20);
        // ByteBuffer is big-endian by default, so the high long comes first, as the UUID
        // constructor expects.
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        // The mask makes the short unsigned: a value that reads as -1 becomes 65535.
        int major = buffer.getShort() & 0xFFFF;
        int minor = buffer.getShort() & 0xFFFF;
        for (Beacon beacon : internalCache.getBeacons()) {
            if (beacon.matches(uuid, major, minor)) {
                // Every matching entry is reported, not only the first; a first match means in
                // range and a lost match means out of range.
                internalCache.setInRange(beacon, callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST);
            }
        }
    }
}
