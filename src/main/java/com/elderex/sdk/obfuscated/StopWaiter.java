/*
 * Runs on its own thread for a stop requested while a start or registration was in progress. It
 * gives the thread a Looper and polls every 100 ms. Once neither starting nor registering is set,
 * it clears stopping, sets starting, queues a MonitoringStopTask and quits the loop, which ends
 * the thread.
 */
package com.elderex.sdk.obfuscated;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

final class StopWaiter implements Runnable
{
    final BeaconManager owner;

    StopWaiter(BeaconManager owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        Looper.prepare();

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (owner.starting || owner.registering)
                {
                    handler.postDelayed(this, 100);
                }
                else
                {
                    owner.stopping = false;

                    owner.starting = true;
                    owner.new MonitoringStopTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    handler.getLooper().quitSafely();
                }
            }
        }, 0);

        Looper.loop();
    }
}
