/*
 * Holds a raw HashMap field that starts empty and is never exposed.
 */
package com.elderex.network.ibeacon.client;

import java.util.HashMap;

public final class RangingTracker {

    private HashMap rangedIBeacons = new HashMap();

    public RangingTracker() {
    }
}
