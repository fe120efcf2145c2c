/*
 * Tracks whether a region counts as occupied and reports once when ten seconds pass without a
 * sighting.
 */
package com.elderex.network.ibeacon.service;

import java.util.Date;

public final class MonitorState {

    boolean inside = false;
    long lastSeenTime = 0;
    private static long INSIDE_EXPIRATION_MILLIS = 10000;

    Callback callback;

    public MonitorState(Callback callback) {
        this.callback = callback;
    }

    public final boolean isNewlyOutside() {
        if (!inside) {
            return false;
        }
        // A lastSeenTime of 0 never expires. For example, seen at 1000 and checked at 11001 gives
        // 10001 > 10000, so the state resets and returns true.
        if (lastSeenTime > 0 && (new Date().getTime() - lastSeenTime) > INSIDE_EXPIRATION_MILLIS) {
            inside = false;
            lastSeenTime = 0;
            return true;
        }
        return false;
    }
}
