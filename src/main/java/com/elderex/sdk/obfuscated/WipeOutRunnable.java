/*
 * Body of the wipe thread that StartTask creates. Roughly every 1157 ms it collects the beacons in
 * beaconsByKey whose last sighting is older than lastSeenTimeoutMs, 30000 ms by default, and
 * passes them in one list to removeBeacons. Errors in a pass are logged and the loop goes on.
 * wipeStopped is checked only after each pass and sleep, so the loop always runs at least once.
 */
package com.elderex.sdk.obfuscated;

import java.util.ArrayList;
import java.util.Date;

import com.elderex.sdk.implementation.ElderexBeacon;

final class WipeOutRunnable implements Runnable
{
    private BeaconManager owner;
    WipeOutRunnable(BeaconManager owner)
    {
        this.owner = owner;
    }
    @Override
    public void run()
    {
        do
        {
            try
            {
                Date cutoff = new Date();
                cutoff.setTime(cutoff.getTime() - owner.lastSeenTimeoutMs);
                ArrayList<ElderexBeacon> toRemove = null;

                for (ElderexBeacon b: this.owner.beaconsByKey.values())
                {
                    if (b.getLastSeen().before(cutoff))
                    {
                        if (toRemove == null)
                        {
                            toRemove = new ArrayList<ElderexBeacon>();
                        }
                        toRemove.add(b);
                    }
                }

                if (toRemove != null)
                {
                    this.owner.removeBeacons(toRemove);
                }
            }
            catch (Exception e)
            {
                Logger.d("ElderexBeaconManager", "wipeOutThread: caught exception in wipeBeaconsOut()", e);
            }

            try
            {
                Thread.sleep(1157L);
            }
            catch (InterruptedException e) {}
        }
        while (!this.owner.wipeStopped);
    }
}
