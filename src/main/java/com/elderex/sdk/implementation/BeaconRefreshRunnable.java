/*
 * Runnable that asks the SDK's beacon manager to fetch its areas. The SDK's beaconManager field
 * must already be set, or run throws.
 */
package com.elderex.sdk.implementation;

public final class BeaconRefreshRunnable implements Runnable {
    private ElderexSDK sdk = null;

    public BeaconRefreshRunnable(ElderexSDK sdk) {
        this.sdk = sdk;
    }

    public void run() {
        this.sdk.beaconManager.getAreaFetchTask().fetchAreas();
    }
}
