/*
 * Body of the fetcher thread. It gives the thread a Looper, stores a Handler and a self-reposting
 * Runnable in the FetchManager, and runs passes until stopped. Each pass waits in
 * waitUntilNextFetch, fetches when fetchAreasIfAdvised says so, and after a full sleep saves the
 * next fetch time in memory and in preferences. It then reposts itself after 2 seconds.
 */
package com.elderex.sdk.obfuscated;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

final class FetchLoop implements Runnable {

    final FetchManager fetchManager;

    FetchLoop(FetchManager fetchManager) {
        this.fetchManager = fetchManager;
    }

    // Runs on the fetcher thread
    @Override
    public final void run() {

        // Must precede new Handler(), which binds to this thread's Looper; Looper.loop below then
        // blocks and runs passes until a quit.
        Looper.prepare();

        this.fetchManager.handler = new Handler();
        this.fetchManager.fetchRunnable = new Runnable(){
            @Override
            public void run(){

                if (!fetchManager.stopped) {
                    fetchManager.waitUntilNextFetch();

                    // Checked again after the wait because stop() sets the flag and interrupts the
                    // sleep, so no fetch starts after stop.
                    if (fetchManager.stopped) {
                        Looper.myLooper().quitSafely();
                        return;
                    }

                    // If advised, fetch areas
                    if (fetchManager.fetchAreasIfAdvised()) {

                        if (fetchManager.fetcher != null) {
                            try {
                                fetchManager.fetcher.fetchAreas();
                                fetchManager.sdk.writeDebugLog("acme.FetchManager" + " fetchAreas");
                            } catch (Exception e) {
                                Logger.logException("acme.FetchManager", "Problem while fetching areas", e);
                            }
                        } else {
                            fetchManager.sdk.writeDebugLog("acme.FetchManager" + " fetchAreas. mFetcher is null");
                        }

                        // Cleared only when a fetch was advised, so a forced request that the
                        // Fetcher declines stays set for later passes.
                        fetchManager.forceFetch = false;
                    }

                    // Only a sleep that ran its full length reschedules. For example, with
                    // fetchPeriodSeconds 900 the next time is now plus 900000 ms.
                    if (fetchManager.sleepCompleted) { // calculate next fetch time
                        Date nextFetchTime = new Date();
                        long nextFetchPeriodMs = fetchManager.sdk.fetchPeriodSeconds * 1000L;
                        nextFetchTime.setTime(nextFetchTime.getTime() + nextFetchPeriodMs);
                        fetchManager.sdk.nextFetchTime = nextFetchTime;
                        SharedPreferences.Editor editor = fetchManager.sdk.prefs.edit();
                        editor.putString("nextFetchTime", fetchManager.sdk.formatFetchTime(nextFetchTime));
                        editor.commit();
                        fetchManager.sleepCompleted = false;

                        Logger.log("acme.FetchManager", String.format("(next-time %s)", nextFetchTime.toString()));
                    }

                    long nextPeriod = 2000;
                    fetchManager.handler.postDelayed(this, nextPeriod);
                } else {
                    Looper.myLooper().quitSafely();
                }

            }
        };

        this.fetchManager.handler.post(fetchManager.fetchRunnable);
        Looper.loop();
    }
}
