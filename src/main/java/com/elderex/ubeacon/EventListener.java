package com.elderex.ubeacon;

import com.elderex.beacon.Beacon;
import com.elderex.beacon.Region;

import java.util.Collection;

/**
 * Receives the events of UBeaconMonitor on the main thread.
 */
public interface EventListener {

    void onMonitorReady();

    /**
     * Called at the end of every scan cycle for each monitored region with the UBeacons seen in it.
     */
    void rangedBeacons(Region region, Collection<Beacon> beacons);

    /**
     * The region passed carries the registered unique id and UUID, and the major and minor of a
     * matching beacon where the registered region had none.
     */
    void enteredRegion(Region region);

    void exitedRegion(Region region);
}
