package com.elderex.sdk.obfuscated;

/**
 * Posted to the main thread after a start; passes status code 3.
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
        task.getOuter().notifyStatusChanged(3);
    }
}
