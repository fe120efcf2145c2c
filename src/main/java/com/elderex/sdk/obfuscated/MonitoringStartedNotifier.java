/*
 * Reaches the manager through the start task's getOuter, so SERVICE_STARTED is reported on the
 * BeaconManager whose registration just finished.
 */
package com.elderex.sdk.obfuscated;

import com.elderex.sdk.ElderexAreaDelegate;

/**
 * Posted to the main thread; passes SERVICE_STARTED to notifyStatusChanged.
 */
final class MonitoringStartedNotifier implements Runnable
{
    private BeaconManager.MonitoringStartTask task;
    MonitoringStartedNotifier(BeaconManager.MonitoringStartTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.getOuter().notifyStatusChanged(ElderexAreaDelegate.SERVICE_STARTED);
    }
}
