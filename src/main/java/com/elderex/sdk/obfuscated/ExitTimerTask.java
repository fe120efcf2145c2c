package com.elderex.sdk.obfuscated;

import com.elderex.sdk.implementation.ElderexBeaconRegion;

import java.util.TimerTask;

/**
 * Fires code 2 for every region of the UUID once its exit delay has passed.
 */
final class ExitTimerTask extends TimerTask
{
    private String uuid;
    private BeaconManager owner;

    ExitTimerTask(BeaconManager bm, String uuid)
    {
        owner = bm;
        this.uuid = uuid;
    }

    @Override
    public void run()
    {
        for(ElderexBeaconRegion r: owner.regionsForUuid(uuid))
        {
            owner.dispatchEvent(2, r, null);
        }
    }
}
