package com.elderex.sdk.fetcher;

import android.content.Context;
import android.net.NetworkInfo;
import android.text.format.Time;

import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.util.Log;
import com.elderex.sdk.util.Network;

/**
 * Periodic Area Fetcher.
 */
public class FetchManager implements Network.NetworkChangeListener {
    /**
     * The fetcher interface.
     */
    public static interface Fetcher {
        /**
         * The fetcher name.
         * @return fetcher name
         */
        String name();

        /**
         * Check if fetch should be performed.
         * @param wouldFetch check if fetch is expected
         * @return true if areas should be fetched, false otherwise
         */
        boolean shouldFetchAreas(boolean wouldFetch);

        /**
         * Fetch all.
         */
        void fetchAreas();
    }

    private static final String TAG = "elderex.FetchManager";

    protected ElderexSDK mSdk;
    protected Network mNetwork;

    protected Fetcher mFetcher;

    protected Thread mThread;
    protected volatile boolean mThreadStop;
    protected boolean mThreadSignal;
    protected boolean mThreadIsWaiting;

    /**
     * Constructor.
     * @param context The context to create fetch manager in
     * @param network The network to use for listening to data changes
     * @param fetcher The fetcher to use for fetching areas
     */
    public FetchManager(final Context context, final Network network, final Fetcher fetcher) {
        mSdk = ElderexSDK.getSharedInstance(context);
        mNetwork = network;
        mFetcher = fetcher;
    }

    /**
     * Signalizes internal thread that it has to check if there is some area data that has to be fetched.
     */
    protected void signalThread() {
        // The field is read once, as stop() may null it meanwhile.
        Thread thread = mThread;
        if (thread == null) {
            return;
        }

        // Uses the thread object as the lock. It interrupts only while the thread sleeps, so fetch
        // work is not interrupted. Otherwise the flag makes the next wait skip its sleep.
        synchronized (thread) {
            mThreadSignal = true;
            if (mThreadIsWaiting) {
                thread.interrupt();
            }
        }
    }

    /**
     * Starts fetch manager.
     */
    public void start() {
        synchronized (this) {
            // Repeated starts are ignored while a thread exists.
            if (mThread != null) {
                return;
            }

            mThreadStop = false;
            mThreadIsWaiting = false;
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    backgroundFetchAreas();
                }
            }, "Elderex Fetcher Thread");
            mThread.start();
        }

        mNetwork.startListeningForNetworkChanges(this);
    }

    /**
     * Stops fetch manager.
     */
    public void stop() {
        // Stops listening first, so networkConnected cannot signal the thread during shutdown.
        mNetwork.stopListeningForNetworkChanges(this);

        synchronized (this) {
            if (mThread == null) {
                return;
            }
            
            mThreadStop = true;
            signalThread();

            // Retries join until it succeeds. Interrupts on the calling thread are swallowed, and
            // this monitor stays held until the fetch thread exits.
            for (boolean joined = false; !joined; ) {
                try {
                    mThread.join();
                    joined = true;

                } catch (InterruptedException e) { }
            }

            mThread = null;
        }
    }

    /**
     * Each pass waits, exits on stop, fetches only if advised, then reschedules.
     */
    protected void backgroundFetchAreas() {
        while (!mThreadStop) {
            waitUntilNextTimeOrInterrupted();
            if (mThreadStop) {
                break;
            }

            if (advisedShouldFetchAreas()) {
                fetchAreas();
            }

            updateNextFetchTime();
        }
    }

    protected volatile boolean mForceFetchArea = false;
    protected boolean mPeriodIsOver = false;


    /**
     * Signalizes internal thread to perform area fetch.
     */
    public void setForceFetchAreas() {
        mForceFetchArea = true;

        signalThread();
    }

    protected void waitUntilNextTimeOrInterrupted() {
        // Only the fetch thread may sleep here. Any other caller returns at once.
        if (mThread != Thread.currentThread()) {
            return;
        }

        Time nextT = mSdk.mNextFetchTime;
        long nextMillis = nextT.toMillis(false);
        long fetchPeriodMillis = mSdk.mFetchPeriodSeconds * 1000L;

        Time nowT = new Time();
        nowT.setToNow();
        long nowMillis = nowT.toMillis(false);
        // On an exact match it returns without sleeping, clearing flags or setting mPeriodIsOver.
        if (nextMillis == nowMillis) {
            return;
        } else if (nextMillis <= nowMillis) {
            // An overdue time is moved one full period ahead. With a 60 s period and now = 1000,
            // next becomes 61000 and the sleep is 60000 ms.
            nextMillis = nowMillis + fetchPeriodMillis;
            nextT.set(nextMillis);
            mSdk.setNextFetchTime(nextT);
        }

        // A pending stop, forced fetch or signal skips the sleep entirely. The check and the
        // waiting flag are set under signalThread's lock, so a signal either is seen here or
        // interrupts the sleep.
        boolean sleep;
        synchronized (mThread) {
            sleep = !mThreadStop && !mForceFetchArea && !mThreadSignal;
            mThreadIsWaiting = sleep;
        }
        if (sleep) {
            try {
                Thread.sleep(nextMillis - nowMillis);
                // Set only after an uninterrupted sleep, so a woken thread does not count as a
                // period fetch.
                mPeriodIsOver = true;

            } catch (InterruptedException e) {
                Log.i(TAG, String.format("(waitUntilNextTimeOrInterrupted wait interrupted)"));
            }
        }

        synchronized (mThread) {
            mThreadIsWaiting = false;
            mThreadSignal = false;
        }

        // The fetch period may have changed while waiting; reschedule with the new period
        long currentFetchPeriodSeconds = mSdk.mFetchPeriodSeconds;
        if (currentFetchPeriodSeconds != fetchPeriodMillis / 1000L) {
            // Shifts the target by the period change. A next of 61000 with the old 60 s period and
            // a new 30 s period becomes 31000.
            nextMillis = nextMillis - fetchPeriodMillis + currentFetchPeriodSeconds * 1000L;
            nextT.set(nextMillis);
            mSdk.setNextFetchTime(nextT);
        }
    }

    public void updateNextFetchTime() {
        // After a full period has elapsed, the next fetch is scheduled one period from now.
        if (mPeriodIsOver) {
            Time nextT = new Time();
            nextT.setToNow();
            nextT.set(nextT.toMillis(false) + mSdk.mFetchPeriodSeconds * 1000L);
            mSdk.setNextFetchTime(nextT);
            mPeriodIsOver = false;

            Log.i(TAG, String.format("(next-time %s)", nextT.format3339(false)));
        }
    }

    /**
     * Checks if areas should be fetched.
     * @return bool true if area should be fetched, false otherwise
     */
    public boolean shouldFetchAreas() {
        // A forced fetch needs any connection. A periodic fetch needs an unmetered active network.
        return (mForceFetchArea && mNetwork.networkConnectionIsAvailable()) || (mPeriodIsOver && !mNetwork.isActiveNetworkMetered());
    }

    /**
     * Check if area fetch should be performed and advise fetcher.
     * @return true if areas should be fetched, false otherwise
     */
    public boolean advisedShouldFetchAreas() {
        boolean should = this.shouldFetchAreas();

        // The fetcher may override the decision. If it throws, the manager's own answer stands.
        if (mFetcher != null) {
            try{
                boolean aShould = mFetcher.shouldFetchAreas(should);
                if (should != aShould) {
                    Log.i(TAG, String.format("(advisedShouldFetchAreas %s (fetcher flipped it))", (aShould ? "true" : "false")));
                    should = aShould;
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("caught exception %s", e));
            }
        }

        return should;
    }

    /**
     * Fetch the areas from fetcher.
     */
    public void fetchAreas() {
        // Cleared before fetching, so a failed fetch is not retried until forced again.
        mForceFetchArea = false;

        if (mFetcher != null) {
            try {
                Log.i(TAG, String.format("(fetchArea %s initiated)", this.mFetcher.name()));
                mFetcher.fetchAreas();

            } catch (Exception e) {
                Log.e(TAG, String.format("while fetching areas, caught exception: %s", e));
                e.printStackTrace();
            }
        }
    }

    @Override
    /** {@inheritDoc} */
    public void networkConnected(NetworkInfo netInfo) {
        // This only wakes the thread. It still fetches only if the force flag or the period
        // conditions hold.
        this.signalThread();
    }

    @Override
    /** {@inheritDoc} */
    public void networkDisconnected(NetworkInfo netInfo) {

    }

}
