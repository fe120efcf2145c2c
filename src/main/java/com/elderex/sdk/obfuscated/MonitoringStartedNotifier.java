package com.elderex.sdk.obfuscated;

/**
 * Posted to the main thread; passes status code 1 to notifyStatusChanged.
 */
final class MonitoringStartedNotifier implements Runnable
{
    private BeaconManager.MonitoringStartTask task;
    MonitoringStartedNotifier(BeaconManager.MonitoringStartTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.getOuter().notifyStatusChanged(1);
    }
}
