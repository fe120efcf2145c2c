package com.elderex.sdk.obfuscated;

/**
 * Posted to the main thread after a stop; passes status code 2.
 */
final class MonitoringStoppedNotifier implements Runnable
{
    private BeaconManager.MonitoringStopTask task;
    MonitoringStoppedNotifier(BeaconManager.MonitoringStopTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.getOuter().notifyStatusChanged(2);
    }
}
