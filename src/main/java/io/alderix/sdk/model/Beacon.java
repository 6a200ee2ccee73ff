/*
 * A data object read from the server's JSON list and queried by the two beacon services: matches
 * compares it with an advertised identity, and covers compares it with a location.
 */
package io.alderix.sdk.model;

import android.location.Location;

import java.util.List;
import java.util.UUID;

/**
 * A beacon from the server's list: a real one is known by the iBeacon UUID, major and minor that
 * its Bluetooth LE advertisement carries, a virtual one by a circle on the map.
 */
public class Beacon {

    private String id;
    private List<String> tags;
    private String uuid;
    private int major;
    private int minor;
    /**
     * Boxed, so a beacon without a latitude keeps null, which isVirtual reads as a real beacon.
     */
    private Double latitude;
    private double longitude;
    /** In metres. */
    private double radius;

    public String getId() {
        return id;
    }

    public List<String> getTags() {
        return tags;
    }

    public boolean isVirtual() {
        return latitude != null;
    }

    public boolean matches(UUID uuid, int major, int minor) {
        // UUID.toString gives lower case and equalsIgnoreCase accepts either case from the list; a
        // beacon with no uuid never matches, since equalsIgnoreCase(null) is false.
        return uuid.toString().equalsIgnoreCase(this.uuid) && major == this.major && minor == this.minor;
    }

    public boolean covers(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distance);
        // distanceBetween writes the distance in metres into distance[0], and a location exactly
        // on the edge counts as inside.
        return distance[0] <= radius;
    }
}
