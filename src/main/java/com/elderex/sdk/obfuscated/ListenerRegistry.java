/*
 * Pairs an IntentCallback with a public HashSet, which stores each equal element once.
 */
package com.elderex.sdk.obfuscated;

import java.util.HashSet;

public final class ListenerRegistry {
    public HashSet beaconSet = new HashSet(); // to prevent duplicates
    private IntentCallback callback;

    public ListenerRegistry(IntentCallback callback) {
        this.callback = callback;
    }
}
