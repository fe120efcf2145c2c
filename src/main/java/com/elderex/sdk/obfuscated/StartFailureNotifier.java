package com.elderex.sdk.obfuscated;

/**
 * Posted to the main thread when Bluetooth LE is missing; passes status 0.
 */
final class StartFailureNotifier implements Runnable
{
    private BeaconManager.StartTask task;
    StartFailureNotifier(BeaconManager.StartTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.getOuter().notifyStatusChanged(0);
    }
}
