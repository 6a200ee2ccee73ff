/*
 * Wraps the tag set as given, without copying it; InternalCache passes in the same set it keeps
 * for comparison.
 */
package io.alderix.sdk.model;

import java.util.Set;

/**
 * The tags of every beacon now in range.
 */
public class BeaconNotificationObject {

    private final Set<String> tags;

    public BeaconNotificationObject(Set<String> tags) {
        this.tags = tags;
    }

    public Set<String> getTags() {
        return tags;
    }
}
