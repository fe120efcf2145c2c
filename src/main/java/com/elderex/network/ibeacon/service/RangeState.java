/*
 * Holds a raw set that starts empty, plus the Callback given at construction.
 */
package com.elderex.network.ibeacon.service;

import java.util.HashSet;

public final class RangeState {

    HashSet iBeacons = new HashSet();
    private Callback callback;

    public RangeState(Callback callback) {
        this.callback = callback;
    }
}
