package com.elderex.sdk.obfuscated;

import com.elderex.sdk.ElderexAreaDelegate;

/**
 * Posted to the main thread after a stop; passes SERVICE_STOPPED.
 */
final class MonitoringStoppedNotifier implements Runnable
{
    private BeaconManager.MonitoringStopTask task;
    MonitoringStoppedNotifier(BeaconManager.MonitoringStopTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.getOuter().notifyStatusChanged(ElderexAreaDelegate.SERVICE_STOPPED);
    }
}
