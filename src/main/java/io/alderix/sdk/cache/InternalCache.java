/*
 * Holds state shared by both beacon services. The first part is the server's beacon list, which
 * loadBeacons replaces whole and the services read on each scan result or location. The second is
 * a map from beacon id to tags for the beacons now in range. A service reports each change through
 * setInRange, which rebuilds the union of tags and calls the listener only when that union differs
 * from the last one sent. Until a load succeeds the list is empty, so scans and locations match
 * nothing.
 */
package io.alderix.sdk.cache;

import io.alderix.sdk.AldeRixContext;
import io.alderix.sdk.AldeRixSDKManager.AlderixListener;
import io.alderix.sdk.client.Callback;
import io.alderix.sdk.client.Request;
import io.alderix.sdk.model.Beacon;
import io.alderix.sdk.model.BeaconNotificationObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The beacon list from the server and the beacons in range, from both beacon services.
 */
@Singleton
public class InternalCache {

    private final AldeRixContext aldeRixContext;
    private final AlderixListener alderixListener;
    /**
     * Starts empty rather than null, so the services can loop over it before the first load.
     */
    private Beacon[] beacons = new Beacon[0];
    /**
     * Keyed by beacon id, so reporting the same beacon in range twice keeps one entry, and
     * removing an id that is absent does nothing.
     */
    private final Map<String, List<String>> tagsInRange = new HashMap<>();
    /**
     * The union last passed to the listener; it starts empty, so the first beacon with at least
     * one tag triggers a call.
     */
    private Set<String> tags = new HashSet<>();

    @Inject
    InternalCache(AldeRixContext aldeRixContext, AlderixListener alderixListener) {
        this.aldeRixContext = aldeRixContext;
        this.alderixListener = alderixListener;
    }

    /** The previous list stays until the new one arrives, and when the fetch fails. */
    public void loadBeacons() {
        new Request<>(aldeRixContext, "beacons", null, Beacon[].class).invoke(new Callback<Beacon[]>() {
            @Override
            public void onSuccess(Beacon[] response) {
                // Runs on the main thread through Request's callback, and swaps in the whole
                // array.
                beacons = response;
            }

            @Override
            public void onError(Beacon[] response, Throwable e) {}
        });
    }

    public Beacon[] getBeacons() {
        return beacons;
    }

    /** The listener hears the tags of all beacons in range each time that set changes. */
    public void setInRange(Beacon beacon, boolean inRange) {
        if (inRange) {
            tagsInRange.put(beacon.getId(), beacon.getTags());
        } else {
            tagsInRange.remove(beacon.getId());
        }
        Set<String> current = new HashSet<>();
        for (List<String> beaconTags : tagsInRange.values()) {
            current.addAll(beaconTags);
        }
        // Example: A has tags x and y and B has y; when B leaves, the union is still x and y, so
        // no call is made.
        if (!current.equals(tags)) {
            // The same set object becomes both this comparison base and the notification's
            // content, so a listener that changes it alters the next comparison.
            tags = current;
            alderixListener.didChangeTagsSet(new BeaconNotificationObject(current));
        }
    }
}
