package com.elderex.sdk.obfuscated;

import java.util.Date;

/**
 * State for maintaining our belief about whether we're inside or outside a region.
 */
public final class RegionMonitorState {
    public boolean inside = false;
    public IntentCallback callback;
    public long lastSeenTime = 0l;
    private static long expirationMs = 1000l * 10l;  // we can wait 10 seconds before being sure we have left the region

    public RegionMonitorState(IntentCallback callback) {
        this.callback = callback;
    }

    /**
     * Check whether the expiration duration has been exceeded since we last saw an in-region beacon and if so change inside to false.
     *
     * @return true if we have just now moved outside the region according to this criteria
     */
    public boolean exitIfExpired() {
        // A lastSeenTime of zero means no sighting is recorded, so no exit is reported even while
        // inside.
        if (inside && this.lastSeenTime > 0l) {
            long msSinceLastSeen = (new Date()).getTime() - this.lastSeenTime;
            // The test is strictly greater than, so exactly 10000 ms after the last sighting still
            // counts as inside.
            if (msSinceLastSeen > expirationMs) {
                this.inside = false;
                N.d("elderex.MonitorState", "We are newly outside the region because the lastSeenTime of " + this.lastSeenTime + "ms was " + ((new Date()).getTime() - this.lastSeenTime) + "ms ago, and that is over the expiration duration of  " + expirationMs + "ms");
                // Clearing the time along with inside means this exit is reported once. Later
                // calls return false until both are set again.
                this.lastSeenTime = 0l;
                return true;
            }
        }
        return false;
    }
}
