/*
 * Asks for GPS updates no more often than every 10000 ms and 10 m. On each location it marks every
 * virtual beacon in or out of range by its radius, and leaves InternalCache to decide whether the
 * union of tags changed.
 */
package io.alderix.sdk.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import io.alderix.sdk.cache.InternalCache;
import io.alderix.sdk.model.Beacon;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Follows the device's location: a virtual beacon is in range while the location lies within its
 * radius.
 */
@Singleton
public class VirtualBeaconService implements AldeRixService, LocationListener {

    private final LocationManager locationManager;
    private final InternalCache internalCache;

    @Inject
    VirtualBeaconService(Context context, InternalCache internalCache) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.internalCache = internalCache;
    }

    @Override
    public void start() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
    }

    @Override
    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        for (Beacon beacon : internalCache.getBeacons()) {
            if (beacon.isVirtual()) {
                // Beacons out of range are reported as well; this removes only those that were in
                // range, and otherwise changes nothing.
                internalCache.setInRange(beacon, beacon.covers(location));
            }
        }
    }
}
