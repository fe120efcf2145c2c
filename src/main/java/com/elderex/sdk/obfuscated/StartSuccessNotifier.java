package com.elderex.sdk.obfuscated;

import com.elderex.sdk.ElderexAreaDelegate;

/**
 * Posted to the main thread after a start; passes SERVICE_STARTING.
 */
final class StartSuccessNotifier implements Runnable
{
    private BeaconManager.StartTask task;
    StartSuccessNotifier(BeaconManager.StartTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.getOuter().notifyStatusChanged(ElderexAreaDelegate.SERVICE_STARTING);
    }
}
