package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.format.Time;

import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.util.Network;

import java.util.Date;

/**
 * Handles periodic area fetching
 */
public final class FetchManager implements Network.NetworkChangeListener {

    /**
     * adviseFetch gets the manager's own decision. If it returns a different one, the returned
     * value wins.
     */
    public static interface Fetcher {
        void fetchAreas();
        boolean adviseFetch(boolean shouldFetchAreas);
        String getAreaSource();
    }

    /**
     * An instance of FetchManager can be registered with Network object to be informed when some
     * important changes happen to that objects such as Network connected/disconnected or other useful
     * event
     */
    ElderexSDK sdk = null;
    private Network network = null;
    Fetcher fetcher = null;
    /**
     * These flags are written by callers on other threads and read by the fetch thread.
     */
    private volatile boolean wakeRequested;
    private volatile boolean sleeping;
    protected volatile boolean stopped;
    private Thread fetchThread = null;

    /**
     * @param context
     * @param network   Network instance
     * @param fetcher   Fetcher instance
     */
    public FetchManager(Context context, Network network, Fetcher fetcher) {

        this.sdk = ElderexSDK.getInstance(context);
        this.network = network;
        this.fetcher = fetcher;
    }

    /**
     * Wake FetchLoop up
     */
    public final void wakeUp() {

        // Does nothing before start() and after stop(). The field is read once, as stop() may
        // null it meanwhile.
        Thread thread = this.fetchThread;
        if (thread == null) {
            return;
        }

        synchronized (thread) {
            wakeRequested = true;
            // Only a thread that is sleeping is interrupted. Otherwise wakeRequested makes the
            // next wait skip its sleep.
            if (sleeping) { // may be sleeping, or just not yet waiting
                thread.interrupt();
            }
        }
    }

    /**
     * Create network loop thread and start it, and register with Network to receive updates
     */
    public final void start() {

        // Calling this twice does nothing the second time, and no second thread or listener is
        // added.
        synchronized (this) {
            if (fetchThread != null) {
                // started already
                return;
            }

            stopped = false;
            sleeping = false;

            // Create new thread instance and make it start a new loop
            fetchThread = new Thread(new FetchLoop(this), "Acme Fetcher Thread");
            fetchThread.start();
        }

        //start listening for connection change events
        network.startListeningForNetworkChanges(this);
    }
    Handler handler = null;

    /**
     * Unregister with Network, interrupt and stop the thread itself
     */
    public final void stop() {
        network.stopListeningForNetworkChanges(this); //stop listening for network changes

        synchronized (this) {
            if (fetchThread == null) {
                return;
            }

            // stopped must be set before wakeUp so the woken loop sees it. wakeUp must run before
            // fetchThread is nulled, because it returns at once when fetchThread is null.
            stopped = true;
            if (handler != null) {
                // Removes the pending 2 s repost and quits the looper, so a loop waiting for that
                // repost ends too. The handler is null until the loop thread has set it up.
                handler.removeCallbacks(fetchRunnable);
                handler.getLooper().quitSafely();
            }

            wakeUp();
            fetchThread = null;
        }
    }

    /**
     * Manually force fetch
     */
    public boolean forceFetch = false;
    Runnable fetchRunnable;

    /**
     * forceFetch is cleared by the loop only after an advised fetch pass.
     */
    public final void requestFetch() {
        forceFetch = true;
        wakeUp();
    }

    // used to determine whether we should fetch areas
    boolean sleepCompleted = false;

    /**
     * Sleep until it's time for the next fetch, or an interruption or stop call is received
     */
    protected final void waitUntilNextFetch() {

        // Only the fetch thread waits. Once stop() has nulled fetchThread, the loop returns at
        // once and then quits.
        if (fetchThread != Thread.currentThread()) {
            return;
        }

        Date nextFetchTime = new Date(sdk.nextFetchTime.getTime());

        Time now = new Time();
        now.setToNow();
        long timeNow = now.toMillis(false);// in miliseconds
        long nextTime = nextFetchTime.getTime();
        // Multiplies in long to avoid int overflow: 3600 s gives 3,600,000 ms.
        long nextFetchPeriodMs = sdk.fetchPeriodSeconds * 1000L; //in miliseconds

        if (nextTime == timeNow) {
            return;
        }

        // if the stored time has passed, schedule the next fetch one period from now
        if (nextTime <= timeNow) {
            // A stored time that has passed moves one period past now and is persisted.
            nextTime = timeNow + nextFetchPeriodMs;
            nextFetchTime.setTime(nextTime);
            sdk.nextFetchTime = new Date(nextTime);
            SharedPreferences.Editor editor = sdk.prefs.edit();
            editor.putString("nextFetchTime", sdk.formatFetchTime(nextFetchTime));
            editor.commit();
        }

        // Skips sleeping when stopped, forced, or already woken. sleeping is set before the flags
        // are read, so a wakeUp in between is either seen here or interrupts the sleep.
        sleeping = true;
        if (!stopped && !forceFetch && !wakeRequested) {
            try {

                Thread.sleep(nextTime - timeNow);
                // Set only by a full, uninterrupted sleep. An interrupt leaves it false, so the
                // pass does not count as a due fetch.
                sleepCompleted = true;

            } catch (InterruptedException e) {
                // reason for getting here is typically a call to wakeUp()
                Logger.log("acme.FetchManager", "waitUntilNextTimeOrInterrupted wait got interrupted");
            }
        }
        // Both flags, and an interrupt that came without a sleep, are cleared after every wait, so
        // one wakeUp causes at most one early pass.
        Thread.interrupted();
        sleeping = false;
        wakeRequested = false;

        // If the period changed during the wait, the target moves by the difference: 60 s to 120 s
        // adds 60,000 ms.
        if (sdk.fetchPeriodSeconds != nextFetchPeriodMs / 1000) {
            nextTime = nextTime - nextFetchPeriodMs + sdk.fetchPeriodSeconds * 1000L;
            nextFetchTime.setTime(nextTime);
            sdk.nextFetchTime = new Date(nextTime);
            SharedPreferences.Editor editor = sdk.prefs.edit();
            editor.putString("nextFetchTime", sdk.formatFetchTime(nextFetchTime));
            editor.commit();
        }
    }

    /**
     * Advise whether we should fetch areas
     * @return boolean
     */
    private boolean shouldFetchAreas() {
        boolean databaseNotEmpty = sdk.prefs.getBoolean("DATABASE_NOT_EMPTY", false);
        // Fetch when the database flag is absent or false, when forced, or when a full period has
        // elapsed.
        boolean shouldFetchAreas = !databaseNotEmpty || forceFetch || sleepCompleted;

        sdk.writeDebugLog("acme.FetchManager" + String.format(" shouldFetchAreas: %s", (shouldFetchAreas ? "YES" : "NO")));
        return shouldFetchAreas;
    }

    /**
     * Advised fetching areas
     * @return boolean
     */
    public final boolean fetchAreasIfAdvised() {
        // If adviseFetch throws, the manager's own decision stands.
        boolean shouldFetchAreas = shouldFetchAreas();
        if (fetcher != null) {
            try {
                boolean advisedShouldFetchAreas = fetcher.adviseFetch(shouldFetchAreas);
                if (shouldFetchAreas != advisedShouldFetchAreas) {
                    Logger.log("acme.FetchManager", String.format("(advisedShouldFetchAreas %s (fetcher flipped it))", advisedShouldFetchAreas));
                    sdk.writeDebugLog("acme.FetchManager" + String.format(" advisedShouldFetchAreas: %s", advisedShouldFetchAreas ? "YES" : "NO") + " (fetcher flipped it)");
                    shouldFetchAreas = advisedShouldFetchAreas;
                }
            } catch (Exception e) {
                Logger.logException("acme.FetchManager", "Problem in advisedShouldFetchAreas", e);
            }
        }
        return shouldFetchAreas;
    }

    /**
     * Listen to connection states
     *
     * @param networkInfo
     */
    @Override
    public final void networkConnected(NetworkInfo networkInfo) {
        // A reconnect triggers an early pass. A disconnect is ignored.
        wakeUp();
    }

    @Override
    public final void networkDisconnected(NetworkInfo networkInfo) {
        // nothing
    }

}
