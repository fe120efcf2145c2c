/*
 * Resets the event counters of every area held by the SDK's geofence manager and then its beacon
 * manager. Each manager runs in its own try block, so if one manager is null or its iteration
 * fails, the error is logged and the other is still reset.
 */
package com.elderex.sdk.implementation;

import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.Logger;

import java.util.Iterator;

public final class ResetCountersRunnable implements java.lang.Runnable {
    private ElderexSDK sdk = null;

    public ResetCountersRunnable(ElderexSDK sdk) {
        this.sdk = sdk;
    }

    public void run() {
        try {
            AreaManager am = sdk.geofenceManager;
            Iterator i = am.getAreas().iterator();
            while(i.hasNext()) {
                ElderexArea area = (ElderexArea)i.next();
                if (area != null) {
                    // Null entries are skipped. Each area is locked while its counters reset, so
                    // the reset does not interleave with other code synchronizing on the same
                    // area.
                    synchronized (area) {
                        area.resetAllEventsCounters();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("elderex.ElderexSDK", "No geofence areas counters to reset", e);
        }

        try {
            AreaManager am = sdk.beaconManager;
            Iterator i = am.getAreas().iterator();
            while(i.hasNext()) {
                ElderexArea area = (ElderexArea)i.next();
                if (area != null) {
                    synchronized (area) {
                        area.resetAllEventsCounters();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("elderex.ElderexSDK", "No beacon areas counters to reset", e);
        }
    }
}
