/*
 * Runnable that asks the SDK's geofence manager to fetch its areas. The SDK's geofenceManager
 * field must already be set, or run throws.
 */
package com.elderex.sdk.implementation;

public final class GeofenceRefreshRunnable implements java.lang.Runnable {
    private ElderexSDK sdk = null;

    public GeofenceRefreshRunnable(ElderexSDK sdk) {
        this.sdk = sdk;
    }

    public void run() {
        this.sdk.geofenceManager.getAreaFetchTask().fetchAreas();
    }
}
