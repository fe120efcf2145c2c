package com.elderex.sdk;

import java.util.List;

/**
 * Receives the beacons ranged in each scan cycle, on the main thread.
 */
public interface ElderexRangedBeaconsNotifier {

    void didRangeBeacons(List<? extends ElderexBeacon> beacons);
}
