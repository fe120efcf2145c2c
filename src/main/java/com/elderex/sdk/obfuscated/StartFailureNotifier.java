package com.elderex.sdk.obfuscated;

import com.elderex.sdk.ElderexAreaDelegate;

/**
 * Posted to the main thread when Bluetooth LE is missing; passes SERVICE_UNAVAILABLE.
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
        task.getOuter().notifyStatusChanged(ElderexAreaDelegate.SERVICE_UNAVAILABLE);
    }
}
