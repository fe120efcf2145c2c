package com.elderex.sdk.obfuscated;

import com.elderex.sdk.implementation.ElderexBeaconRegion;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fires code 2 for every region of the UUID once its exit delay has passed.
 */
final class ExitTimerTask extends TimerTask
{
    private String uuid;
    private BeaconManager owner;
    private Timer timer;

    ExitTimerTask(BeaconManager owner, String uuid, Timer timer)
    {
        this.owner = owner;
        this.uuid = uuid;
        this.timer = timer;
    }

    @Override
    public void run()
    {
        // This one run is the timer's last: its thread ends and its entry goes.
        owner.exitTimers.remove(uuid, timer);
        timer.cancel();
        for(ElderexBeaconRegion r: owner.regionsForUuid(uuid))
        {
            owner.dispatchEvent(2, r, null);
        }
    }
}
