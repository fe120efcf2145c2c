package com.elderex.sdk.implementation;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.format.Time;

import com.android.volley.VolleyError;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;
import com.elderex.beacon.IBeaconConsumer;
import com.elderex.beacon.IBeaconManager;
import com.elderex.beacon.Region;
import com.elderex.beacon.notifier.BeaconRangeNotifier;
import com.elderex.beacon.notifier.ElderexNotifierListener;
import com.elderex.beacon.service.IBeaconData;
import com.elderex.sdk.ElderexAreaDelegateEventHandlingResponseListener;
import com.elderex.sdk.ElderexBeaconRegionDelegate;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.ElderexRangedBeaconsNotifier;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dao.DbHelper.BeaconRegionsUpdateCallable;
import com.elderex.sdk.dto.BeaconRegion;
import com.elderex.sdk.dto.BeaconsResponse;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTriggerEventEnum;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.AreaRequester;
import com.elderex.sdk.obfuscated.ClassLocator;
import com.elderex.sdk.obfuscated.ClassLookup;
import com.elderex.sdk.obfuscated.ClassProvider;
import com.elderex.sdk.obfuscated.RegionRequest;
import com.elderex.sdk.obfuscated.ReflectionHelper;
import com.elderex.sdk.obfuscated.ResponseCallback;
import com.elderex.sdk.obfuscated.ResponseParser;
import com.elderex.sdk.util.Network;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/* This manager class handles only beacon type regions detection */
public class ElderexBeaconManager extends ElderexAreaManager implements ElderexNotifierListener, com.elderex.sdk.ElderexBeaconManager
{
    private static final String TAG = "ElderexBeaconManager";

    /* Exit timers per proximity UUID, scheduled when no detected uBeacon with that UUID remains */
    private ConcurrentHashMap<String, Timer> timers = new ConcurrentHashMap<String, Timer>();
    /* Stores data about detected uBeacons */
    ConcurrentHashMap<String, BeaconEntry> beaconEntries;
    /* When a uBeacon isn't detected for a period of time, the uBeacon is entirely removed from detected beacons array */
    static long beaconLifeTimeMillis = 6312;
    /**
     * Set by startWipeOutThread and cleared by stopWipeOutThread after the join, so a non-null
     * value means a wipe-out loop may still be running and blocks a second one from being created.
     */
    private Thread wipeOutThread;
    /**
     * Polled by the wipe-out loop after each sleep; setting it true ends the loop within one sleep
     * plus the pass in progress.
     */
    protected boolean wipeOutStopped = false;
    /**
     * Set true when the library reports its service connected, and false by MonitoringStopTask
     * after unbinding.
     */
    private boolean serviceConnected;
    /* Notifier that forwards the beacon library's callbacks to this manager */
    private BeaconRangeNotifier rangeNotifier;
    /* Manager of the beacon library */
    private IBeaconManager beaconManager;
    /**
     * Created and bound by ServiceStartTask only on devices with Bluetooth LE; while it is null,
     * MonitoringStopTask skips the whole teardown.
     */
    private BeaconServiceConsumer beaconConsumer;
    /* The beacon regions currently known */
    private static CopyOnWriteArrayList<ElderexBeaconRegion> beaconRegions;
    /**
     * Set by BeaconResponseHandler once a server response has replaced the static region list.
     */
    private volatile boolean areasReceived = false;
    /* These help to make sure the service won't start and stop in a short time while these tasks work */
    volatile boolean serviceTaskRunning = false;
    /**
     * True while a thread started by stopMonitoring is polling for busy tasks to finish, so a
     * repeated stop call does not start a second poller.
     */
    volatile boolean stopWaitRunning = false;
    /**
     * Set by ServiceStartTask when it starts a server fetch, and blocks startMonitoring from
     * launching another ServiceStartTask; it is cleared by MonitoringStopTask, by
     * BeaconResponseHandler.onError, and by ServiceStartTask when there is no connection.
     */
    private volatile boolean startPending = false;
    /**
     * True from MonitoringStartTask.onPreExecute to its onPostExecute; registerRegionsTask,
     * startMonitoring and stopMonitoring wait on it, and unregisterAllRegions keeps entered UUIDs
     * while it is set.
     */
    volatile boolean registrationRunning = false;
    /**
     * Makes SERVICE_STARTED reach the delegate once per start: MonitoringStartTask sets it, and
     * MonitoringStopTask clears it.
     */
    private volatile boolean monitoringActive = false;
    /* The regions monitored at given time, one per proximity UUID */
    CopyOnWriteArrayList<Region> monitoredRegions = new CopyOnWriteArrayList<Region>();
    /* The regions ranged at given time */
    private HashSet<Region> rangedRegions = new HashSet<Region>();
    /* Anti hacking protocol received from the server, "none" by default */
    private String antiHackingProtocol = "none";
    /* Proximity UUIDs received from the server */
    private String serviceProximityUuid = "";
    private String secureProximityUuid = "";
    private String normalProximityUuid = "";
    /* Verification key received from the server */
    private String verificationKey = "";
    /* Maximum medium/far distance received from the server */
    public static String maxDistanceMediumFar = "10.0";
    /* Area fetcher, created lazily */
    private Object fetcher;
    /* A detected beacon with the time it was last seen */
    public final class BeaconEntry
    {
        /**
         * Replaced on each new sighting of the beacon; the wipe-out loop expires the entry once
         * this falls before now minus beaconLifeTimeMillis.
         */
        public Time lastSeen;
        /**
         * Kept as one object across sightings; onBeaconsDetected updates its RSSI, crc16,
         * proximity and accuracy in place and saves the previous proximity and accuracy first.
         */
        public ElderexBeacon beacon;
        /* The reference to the parent manager */
        private ElderexBeaconManager manager;
        public BeaconEntry(ElderexBeacon beacon, Time lastSeen)
        {
            this.manager = ElderexBeaconManager.this;
            this.beacon = beacon;
            this.lastSeen = lastSeen;
        }
    }

    /* A proximity UUID that has been entered */
    public final class ProximityEntry
    {
        /**
         * Stored in proximityEntries under this same uuid; the presence of a key there is what
         * marks the UUID as entered, and onBeaconsLost reads this field to scan for remaining
         * beacons.
         */
        String uuid;
        /* The reference to the parent manager */
        private ElderexBeaconManager manager;
        public ProximityEntry(String uuid)
        {
            this.manager = ElderexBeaconManager.this;
            this.uuid = uuid;
        }
    }
    /* The proximity UUIDs currently entered */
    private ConcurrentHashMap<String, ProximityEntry> proximityEntries = new ConcurrentHashMap<String, ProximityEntry>();

    /**
     * Bound to the main looper, so registerRegionsTask runs on the main thread whichever thread
     * posts it.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /* Posted on the main thread, retried every second while a registration is running */
    Runnable registerRegionsTask = new Runnable()
    {
        @Override
        public void run()
        {
            // While a MonitoringStartTask is between onPreExecute and onPostExecute, this reposts
            // itself every 1000 ms instead of starting another one; the new task's onPreExecute
            // then removes any other queued copies.
            if ( registrationRunning == false )
            {
                new MonitoringStartTask().execute();
            } else
            {
                mainHandler.postDelayed(this, 1000);
            }
        }
    };


    /**
     * Null means no UUID filter, and MonitoringStartTask and enteredRegionData then accept every
     * region's UUID; otherwise only regions with this UUID, compared ignoring case, are monitored
     * and ranged.
     */
    private String proximityUuid;
    /**
     * Created by getInstance on its first call.
     */
    private static ElderexBeaconManager instance;


    /**
     * Handles one ranged batch off the main thread; rangedBeacons submits it to the serial
     * executor, so batches are handled one at a time in arrival order.
     */
    final class RangedBeaconsTask extends AsyncTask<List<IBeaconData>, Void, Void>
    {

        @Override
        protected Void doInBackground(List<IBeaconData>... params)
        {
            // The batch is copied so that later changes to the list handed in by the library do
            // not reach this task.
            ArrayList<IBeaconData> iBeacons = new ArrayList<IBeaconData>(params[0]);

            try
            {
                // Ranged-beacon notifiers are served before the detection logic. Any exception in
                // either is logged and ends this batch.
                if ( rangedBeaconsNotifiers != null && rangedBeaconsNotifiers.size() > 0 )
                {
                    notifyRangedBeacons(iBeacons);
                }

                onBeaconsDetected(iBeacons);
            } catch (Exception e)
            {
                logError(TAG, "Caught an exception while handling ranged beacons", e);
            }

            return null;
        }

        /**
         * Builds a fresh ElderexBeacon for each entry, separate from the beaconEntries buffer, so
         * notifiers get objects the detection logic does not update afterwards.
         */
        private synchronized void notifyRangedBeacons(ArrayList<IBeaconData> iBeacons)
        {
            final ArrayList<ElderexBeacon> beacons = new ArrayList<ElderexBeacon>();

            // Translate the received IBeaconData to ElderexBeacon
            for (IBeaconData data : iBeacons)
            {
                // The averaged RSSI is unboxed with doubleValue; if that throws, the exception
                // ends the whole batch through the catch in doInBackground.
                beacons.add(new ElderexBeacon(data.getProximityUuid(), data.getMajor(), data.getMinor(), data.getAveragedRssi().doubleValue(), data.getProximity(), data.getCrc16(), data.getDevice(), Double.valueOf(data.getAccuracy())));
            }

            // The notifiers receive this notification on main
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The list is read when the runnable runs on main, so a notifier added or
                    // removed after posting already affects this batch.
                    for (ElderexRangedBeaconsNotifier rangedBeaconsNotifier : rangedBeaconsNotifiers)
                    {
                        rangedBeaconsNotifier.didRangeBeacons(beacons);
                    }
                }
            });
        }
    }

    /* Stops monitoring and ranging regions */
    private void unregisterAllRegions()
    {
        // Needs a library manager and Bluetooth LE support; otherwise it does nothing and both
        // lists keep their regions. Monitoring is stopped first, then ranging. Each failed stop is
        // logged and the loop goes on.
        if (beaconManager != null && isBluetoothLeSupported() && monitoredRegions != null)
        {
            for (Region region : monitoredRegions)
            {
                try
                {
                    beaconManager.stopMonitoringBeaconsInRegion(region);

                    // Unless a registration is running, the entered proximity is cleared so the on_entry trigger will be executed again
                    if ( registrationRunning == false )
                    {
                        // During a registration the entries are kept, so re-registering the same
                        // regions does not restart entry handling for UUIDs already inside.
                        proximityEntries.remove(region.getProximityUuid());
                    }
                } catch (RemoteException e)
                {
                    logError(TAG, "unregisterAllRegions caught exception", e);
                }
            }

            if ( monitoredRegions.size() > 0 )
            {
                logInfo(TAG, "uBeacon monitoring stopped.");
            }

            for (Region region : rangedRegions)
            {
                try
                {
                    beaconManager.stopRangingBeaconsInRegion(region);

                    // Unless a registration is running, the entered proximity is cleared so the on_entry trigger will be executed again
                    if ( registrationRunning == false )
                    {
                        proximityEntries.remove(region.getProximityUuid());
                    }
                } catch (RemoteException e)
                {
                    logError(TAG, "unregisterAllRegions caught exception", e);
                }
            }

            if ( rangedRegions.size() > 0 )
            {
                logInfo(TAG, "uBeacon ranging stopped.");
            }

            // The lists are cleared after both loops, so a region whose stop threw is still
            // dropped, and the next MonitoringStartTask registers afresh.
            monitoredRegions.clear();
            rangedRegions.clear();
        }
    }

    /* Server path of the beacon regions query */
    @Override
    public String elderexApiEntityPath()
    {
        // The trailing question mark lets the caller append query parameters directly.
        return "/u_beacons/query.json?";
    }
    public static String applicationsApiPath() { return "/u_applications/query.json?"; }

    @Override
    protected final String logName()
    {
        return "uBeacon";
    }

    @Override
    protected final boolean activateArea(ElderexArea area)
    {
        // We have to make sure it's not accidentally an other type of area
        if (area instanceof ElderexBeaconRegion == false)
        {
            // Returning false tells the caller nothing was activated; for other area types the
            // base class is never reached.
            return false;
        }

        super.activateArea(area);
        return true;
    }

    @Override
    protected final boolean deactivateArea(ElderexArea area)
    {
        // We have to make sure it's not accidentally an other type of area
        if (area instanceof ElderexBeaconRegion == false)
        {
            return false;
        }

        super.deactivateArea(area);
        return true;
    }

    /**
     * Private, so instances come only from getInstance; the buffer starts empty and is later
     * replaced, not cleared, by the start and stop tasks.
     */
    private ElderexBeaconManager(Context context, ElderexSDK sdk)
    {
        super(context, sdk);
        beaconEntries = new ConcurrentHashMap<String, BeaconEntry>();
    }

    /**
     * The context and SDK are used only by the call that creates the instance; later calls return
     * the same object and ignore both arguments.
     */
    public static synchronized ElderexBeaconManager getInstance(Context applicationContext, ElderexSDK sdk)
    {
        if (instance == null)
        {
            synchronized (ElderexBeaconManager.class)
            {
                // Double check
                if (instance == null)
                {
                    instance = new ElderexBeaconManager(applicationContext, sdk);
                }
            }
        }

        return instance;
    }

    @Override
    public String managerKey()
    {
        // Passed to the Metadata that BeaconResponseHandler creates for each region response.
        return "B";
    }




    @Override
    public void setProximityUUID(String uuid)
    {
        // A null UUID removes the filter rather than failing, so every region's UUID becomes
        // eligible at the next registration.
        if (uuid == null)
        {
            this.proximityUuid = null;
            return;
        }

        // The UUID is normalized by the SDK's UUID class, looked up by name
        Object normalizer;
        try
        {
            // Class j is constructed from the raw string, and its toString result is what gets
            // stored. A failure in either reflective step rethrows the cause unchecked and leaves
            // the previous value in place.
            normalizer = ClassLookup.loadClass("com.elderex.sdk.obfuscated.j").getDeclaredConstructor(String.class).newInstance(uuid);
        } catch (Throwable throwable)
        {
            throw rethrow(throwable.getCause());
        }
        String normalized;
        try
        {
            normalized = (String) ClassLookup.loadClass("com.elderex.sdk.obfuscated.j").getMethod("toString").invoke(normalizer);
        } catch (Throwable throwable)
        {
            throw rethrow(throwable.getCause());
        }
        this.proximityUuid = normalized;
    }

    @Override
    public String proximityUUID()
    {
        return this.proximityUuid;
    }

    @Override
    public List<com.elderex.sdk.ElderexBeaconRegion> beaconRegions()
    {
        // A copy is returned so callers cannot change the shared static list; null means no region
        // list has been loaded or received yet.
        return beaconRegions == null ? null : new ArrayList<com.elderex.sdk.ElderexBeaconRegion>(beaconRegions);
    }

    @Override
    public List<com.elderex.sdk.ElderexArea> areas()
    {
        return beaconRegions == null ? null : new ArrayList<com.elderex.sdk.ElderexArea>(beaconRegions);
    }

    @Override
    public boolean areaIsMonitored(com.elderex.sdk.ElderexArea uArea)
    {
        // Matching is by area id only, so any area whose id equals a known beacon region's id
        // counts as monitored.
        String id = uArea.id();

        if (beaconRegions == null)
        {
            return false;
        } else
        {
            for (ElderexBeaconRegion area : beaconRegions)
            {
                if (id.equals(area.id()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean areaIsActive(com.elderex.sdk.ElderexArea area)
    {
        // Non-beacon areas are reported inactive without asking the base class.
        return area instanceof ElderexBeaconRegion ? super.areaIsActive(area) : false;
    }

    /* Checks whether the given uBeacon is in the buffer or not */
    private synchronized boolean isKnownBeacon(IBeaconData iBeacon)
    {
        // Synchronized on the manager; the key, e.g. abc/5/7, has to be built the same way as the
        // one onBeaconsDetected stores.
        String key = ElderexBeaconManager.beaconKey(iBeacon.getProximityUuid(), iBeacon.getMajor(), iBeacon.getMinor());

        if (beaconEntries.get(key) == null)
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean askDelegateStatusChanged(int status)
    {
        // Every status change goes into the SDK log before the delegate is asked; an exception
        // from the delegate is logged and read as false.
        sdk.appendLog(TAG + String.format(" statusChanged(%s)", Integer.valueOf(status)));
        try
        {
            return super.askDelegateStatusChanged(status);
        } catch (Exception e)
        {
            String message = String.format("Caught exception in %s.statusChanged(%s)", areaDelegate(), Integer.valueOf(status));
            logError(TAG, message, e);
            return false;
        }
    }

    @Override
    public void tellDelegatePositionChanged(Location location)
    {
        try
        {
            super.tellDelegatePositionChanged(location);
        } catch (Exception e)
        {
            String message = String.format("Caught an exception in %s.positionChanged(%s)", areaDelegate(), location);
            logError(TAG, message, e);
        }
    }

    @Override
    public boolean askDelegateNotifyServer(URL url, ElderexArea area, ElderexRule rule)
    {
        sdk.appendLog(TAG + String.format(" notifyServer(%s)", url) + "delegate = " + (areaDelegate() != null ? "true" : "false"));
        logActionEvent(LogActionTypeEnum.notify_server, area.id(), rule.id());
        // The base class result is not used; this method returns true whenever the base call
        // completes, and the notify_server action is logged before that call.
        super.askDelegateNotifyServer(url, area, rule);
        return true;
    }

    @Override
    public void tellDelegateRuleFiredForEvent(com.elderex.sdk.ElderexEvent event)
    {
        sdk.appendLog(TAG + String.format(" ruleFiredForEvent(%d)", Integer.valueOf(event.eventKind())) + "delegate = " + (areaDelegate() != null ? "true" : "false"));
        try
        {
            super.tellDelegateRuleFiredForEvent(event);
        } catch (Exception e)
        {
            String message = String.format("Caught an exception in %s.ruleFiredForEvent(%s)", areaDelegate(), event);
            logError(TAG, message, e);
        }
    }

    @Override
    public void tellDelegateNotifyUserForEvent(final com.elderex.sdk.ElderexEvent event, final ElderexRule rule)
    {
        sdk.appendLog(TAG + String.format(" notifyUserForEvent(%d)", Integer.valueOf(event.eventKind())) + "delegate = " + (areaDelegate() != null ? "true" : "false"));
        // Without a delegate, nothing is logged.
        if (areaDelegate() == null)
        {
            return;
        }
        // The one-argument call is tried first. True means the delegate handled the event at once,
        // and the action is logged now; the listener variant is used only when it returns false.
        if (areaDelegate().notifyUserForEvent(event))
        {
            logActionEvent(LogActionTypeEnum.notify_user, event.area().id(), rule.id());
            return;
        }

        // The delegate handles the event asynchronously, the action is logged once when it is consumed
        areaDelegate().notifyUserForEvent(event, new ElderexAreaDelegateEventHandlingResponseListener()
        {
            // A per-listener flag: repeated eventConsumed calls on the same listener log the
            // action only the first time.
            private boolean consumed = false;

            @Override
            public final void eventConsumed()
            {
                if (!consumed)
                {
                    logActionEvent(LogActionTypeEnum.notify_user, event.area().id(), rule.id());
                    consumed = true;
                }
            }
        });
    }

    public final void setForegroundBetweenScanPeriod(long period)
    {
        // Fetches the library manager for the context itself instead of using the beaconManager
        // field, which ServiceStartTask assigns.
        IBeaconManager.getInstanceForApplication(context).setForegroundBetweenScanPeriod(period);
    }

    protected final boolean hasBeaconFor(ElderexBeaconRegion beaconRegion)
    {
        // Scans every buffered beacon; onBeaconsLost calls it after removing the lost beacons, so
        // only beacons still in the buffer keep the region active.
        for (BeaconEntry beacon : beaconEntries.values())
        {
            // The implementation is in the region
            if (beaconRegion.containsBeacon(beacon.beacon))
            {
                return true;
            }
        }

        return false;
    }

    /** Fires the region's rules for the given event. */
    protected final void fireRules(int event, ElderexBeaconRegion area, ElderexBeacon beacon)
    {
        // The rules list is cast to ArrayList. For each rule the event code becomes an event kind,
        // where -1 means the rule does not apply; any other kind builds a notification from the
        // rule action and hands a region event to the area. Callers pass a null beacon with codes
        // 1 and 2 and the detected beacon with codes 3 and 4.
        ArrayList<ElderexRule> rules = (ArrayList<ElderexRule>) area.rules();
        for (ElderexRule rule : rules)
        {
            // With rotating advertisement the beacon has to be validated against the region's shared secret and serial number
            if (antiHackingProtocol.equalsIgnoreCase("rotating_advertisement") && beacon != null)
            {
                int major = area.mMajor;
                String sharedSecret = area.mSharedSecret;
                String serialNumber = area.mSerialNumber;
                int crc16 = beacon.crc16;
                boolean valid;
                try
                {
                    // Static method a of class k gets the region's major, shared secret and serial
                    // number plus the beacon's crc16, and its result is unboxed as Boolean; a
                    // reflective failure rethrows the cause.
                    valid = (Boolean) ClassLocator.loadClass("com.elderex.sdk.obfuscated.k").getMethod("a", int.class, String.class, String.class, int.class).invoke(null, major, sharedSecret, serialNumber, crc16);
                } catch (Throwable throwable)
                {
                    throw rethrow(throwable.getCause());
                }
                if (!valid)
                {
                    // This return leaves the method, not just this rule, so every later rule of
                    // this region is skipped for this sighting.
                    return;
                }
            }

            int eventKind;

            // If we are checking for a general region
            if (area.major() == null && area.minor() == null)
            {
                // A region with neither major nor minor uses regionEventKind with the code alone;
                // a region with either set uses beaconEventKind, which also gets the rule and the
                // beacon.
                eventKind = ElderexBeaconRegion.regionEventKind(event);
            } else
            {
                eventKind = ElderexBeaconRegion.beaconEventKind(event, rule, beacon);
            }
            if (eventKind != -1)
            {
                ElderexRule.Action action = rule.action();
                action.alertBody();
                String alertTitle;
                // The title is read from the action JSON and cached on the action, so later
                // firings of the same rule reuse it. A missing key leaves it null, and it is
                // looked up again the next time.
                if (action.alertTitle != null)
                {
                    alertTitle = action.alertTitle;
                } else
                {
                    action.alertTitle = action.json.optString("alertTitle", null);
                    alertTitle = action.alertTitle;
                }
                ElderexNotification notification = new ElderexNotification(alertTitle, action.alertBody(), 0, action.webPageUrlTemplate(), action.passbookUrlTemplate(), action.serverNotificationUrlTemplate(), action.payload(), context);
                area.handleEvent(new ElderexBeaconRegionEvent(eventKind, area, rule, beacon, notification));
            }
        }
    }

    /**
     * Created on the first setRangedBeaconsNotifier call and null until then; RangedBeaconsTask
     * checks for that before notifying.
     */
    private ArrayList<ElderexRangedBeaconsNotifier> rangedBeaconsNotifiers;

    /**
     *  Informs the manager that the user is interested in being notified for when beacons
     *  are ranged. The notifier is called on the main thread.
     *
     * @param rangedBeaconsNotifier
     * Object that implements the ElderexRangedBeaconsNotifier interface
     */
    @Override
    public void setRangedBeaconsNotifier(ElderexRangedBeaconsNotifier rangedBeaconsNotifier)
    {
        if (rangedBeaconsNotifiers == null)
        {
            rangedBeaconsNotifiers = new ArrayList<ElderexRangedBeaconsNotifier>();
        }

        // Duplicates are allowed: a notifier added twice is called twice per batch.
        rangedBeaconsNotifiers.add(rangedBeaconsNotifier);
    }

    /**
     * Remove a previously set ElderexRangedBeaconsNotifier object from the manager
     *
     * @param rangedBeaconsNotifier
     * The object to remove
     * @return true on success or false if the rangedBeaconsNotifier was not found in the manager
     */
    @Override
    public boolean removeRangedBeaconsNotifier(ElderexRangedBeaconsNotifier rangedBeaconsNotifier)
    {
        if (rangedBeaconsNotifiers != null)
        {
            // ArrayList.remove drops only the first equal occurrence, so a notifier added twice
            // needs two removals.
            return rangedBeaconsNotifiers.remove(rangedBeaconsNotifier);
        }

        return false;
    }


    private void logRegionEvent(String uuid, LogTriggerEventEnum triggerEvent)
    {
        // Region-level log entry: it carries the proximity UUID only, with no major or minor.
        LogItem log = new LogItem(LogTypeEnum.region, triggerEvent, LogAreaTypeEnum.beacon, sdk.getOpenUDID());
        log.getData().setProximityUUID(uuid);
        CollectLogData.addLog(log);
    }

    private void logActionEvent(LogActionTypeEnum actionEvent, String areaId, String ruleId)
    {
        LogItem log = new LogItem(LogTypeEnum.action, actionEvent, sdk.getOpenUDID());
        log.getData().setForTypeAction(actionEvent, LogAreaTypeEnum.beacon, areaId);
        log.getData().setRuleId(ruleId);
        CollectLogData.addLog(log);
    }

    private void logViewEvent(LogTriggerEventEnum triggerEvent, String uuid, Integer major, Integer minor)
    {
        LogItem log = new LogItem(LogTypeEnum.view, triggerEvent, LogAreaTypeEnum.beacon, sdk.getOpenUDID());
        log.getData().setProximityUUID(uuid);
        log.getData().setMajor(String.valueOf(major));
        log.getData().setMinor(String.valueOf(minor));
        CollectLogData.addLog(log);
    }

    /* Updates the beaconEntries buffer with the ranged beacons and fires the matching rules */
    public final void onBeaconsDetected(ArrayList<IBeaconData> iBeacons)
    {
        // Refreshes the position from the last known one first, so the rules fired below see it.
        // The batch is walked twice: first to mark UUIDs as entered and fire code 1 on their
        // regions, then once per beacon to tell the delegate about new beacons, create or update
        // the buffer entry, activate the beacon's regions and fire code 3.
        onPositionChanged(getLastKnownPosition());

        // Save now time so we can subtract the beacon life time
        Time now = new Time();
        // One timestamp serves the whole batch, so every beacon in it gets the same lastSeen and
        // expires in the same wipe-out pass if none is seen again.
        now.setToNow();

        // The region entry rules run only once per proximity UUID until it is exited
        for (IBeaconData data : iBeacons)
        {
            String proximityUuid = data.getProximityUuid();

            // A UUID stays entered until onBeaconsLost removes it when none of its beacons remain,
            // so code 1 fires once per stay, not once per batch.
            if (!proximityEntries.containsKey(proximityUuid))
            {
                if (proximityEntries.get(proximityUuid) == null)
                {
                    // Cancel any existing timers for this uuid
                    Timer existingTimer = timers.get(proximityUuid);
                    if (existingTimer != null)
                    {
                        // Seeing the UUID again before its exit timer fires cancels that exit. For
                        // example, with a one-minute exit delay and a return after 30 s, code 2
                        // never fires, but code 1 fires again because the entry was removed when
                        // the timer started.
                        existingTimer.cancel();
                        existingTimer.purge();

                        timers.remove(proximityUuid);
                    }

                    // Then we have just 'entered' the proximity
                    ProximityEntry entry = new ProximityEntry(proximityUuid);
                    proximityEntries.put(proximityUuid, entry);
                }

                logRegionEvent(proximityUuid, LogTriggerEventEnum.on_entry);
                ArrayList<ElderexBeaconRegion> regionsForUuid = ElderexBeaconManager.regionsForUuid(proximityUuid);

                for (ElderexBeaconRegion area : regionsForUuid)
                {
                    // The beacon is null here, so fireRules skips the rotating-advertisement
                    // check, and regions with a major or minor get beaconEventKind with a null
                    // beacon.
                    fireRules(1, area, null);
                }
            }
        }

        for (IBeaconData data : iBeacons)
        {
            // New means not in the buffer yet; the check runs before the entry is created below,
            // so the delegate hears of each beacon once until it expires.
            if (isKnownBeacon(data) == false)
            {
                // A throwaway region built from the sighting's UUID, major and minor describes the
                // beacon to the delegate; it is not added to the region list.
                ElderexBeaconRegion beaconRegion = new ElderexBeaconRegion(data.getProximityUuid(), data.getMajor(), data.getMinor());

                // Notify the delegate that a beacon was entered
                String message = String.format(" areaEntered(proximityUUID: %s)", beaconRegion.proximityUUID());
                sdk.appendLog("ElderexBeaconManager" + message + "delegate = " + (areaDelegate() != null ? "true" : "false"));

                try
                {
                    tellDelegateAreaEntered(beaconRegion);
                    // The view log is written only when the delegate call returned normally.
                    logViewEvent(LogTriggerEventEnum.on_entry, beaconRegion.proximityUUID(), beaconRegion.major(), beaconRegion.minor());
                } catch (Exception e)
                {
                    String errorMessage = String.format("Caught an exception in %s.areaEntered(%s)", areaDelegate(), beaconRegion);
                    logError("ElderexBeaconManager", errorMessage, e);
                }
            }

            String beaconKey = beaconKey(data.getProximityUuid(), data.getMajor(), data.getMinor());
            BeaconEntry entry = beaconEntries.get(beaconKey);
            if (entry == null)
            {
                String uuid = data.getProximityUuid();
                int major = data.getMajor();
                int minor = data.getMinor();
                double rssi = data.getAveragedRssi();

                int proximity;

                // Values 1 to 5 pass through unchanged; any other value, e.g. 0 or 7, becomes 6.
                switch (data.getProximity())
                {
                    case 1:
                        proximity = 1;
                        break;
                    case 2:
                        proximity = 2;
                        break;
                    case 3:
                        proximity = 3;
                        break;
                    case 4:
                        proximity = 4;
                        break;
                    case 5:
                        proximity = 5;
                        break;
                    default:
                        proximity = 6;
                        break;
                }

                double accuracy = data.getAccuracy();

                int crc16 = data.getCrc16();

                String model = data.getDevice();

                ElderexBeacon beacon = new ElderexBeacon(uuid, major, minor, rssi, proximity, crc16, model, accuracy);
                entry = new BeaconEntry(beacon, now);
                beaconEntries.put(beaconKey, entry);
            } else
            {
                // The previous proximity and accuracy are saved before being overwritten, so both
                // the last and the current reading stay available on the beacon.
                ElderexBeacon knownBeacon = entry.beacon;
                knownBeacon.rssi = data.getAveragedRssi();
                knownBeacon.crc16 = data.getCrc16();
                knownBeacon.previousProximity = knownBeacon.detectedProximity();
                knownBeacon.previousAccuracy = knownBeacon.accuracy();
                knownBeacon.proximity = data.getProximity();
                knownBeacon.accuracy = data.getAccuracy();

                // Update the last seen also
                entry.lastSeen = now;
            }

            ElderexBeacon beacon = entry.beacon;

            ArrayList<ElderexBeaconRegion> regions = regionsForBeacon(beacon);
            // A region is activated on the first sighting that matches it, before its code 3 rules
            // fire.
            for (ElderexBeaconRegion area : regions)
            {
                if (areaIsActive(area) == false)
                {
                    // Activate the region in our active beacons list
                    if (area instanceof ElderexBeaconRegion)
                    {
                        super.activateArea(area);
                    }
                }

                // Code 3 fires on every batch that contains the beacon, not just the first one, so
                // rules see each new reading.
                fireRules(3, area, beacon);
            }
        }
    }




    /* Runs on the wipe out thread */
    final void onBeaconsLost(ArrayList<ElderexBeacon> beacons)
    {
        // In this class it is called from the wipe-out thread with the beacons whose last sighting
        // is older than the lifetime. It removes them from the buffer and fires code 4 on their
        // regions. It then deactivates regions left without beacons, starts an exit timer for each
        // entered UUID with no beacon left, and finally tells the delegate that each beacon was
        // exited.
        onPositionChanged(getLastKnownPosition());

        // Regions that may have to be deactivated
        Set<ElderexBeaconRegion> toCheck = new HashSet<ElderexBeaconRegion>();

        // Run the exit rules for the lost beacons
        for (ElderexBeacon beacon : beacons)
        {
            String beaconKey = beaconKey(beacon.proximityUUID(), beacon.major(), beacon.minor());

            // The removal comes before the region checks below, so hasBeaconFor and the UUID scan
            // no longer see these beacons.
            beaconEntries.remove(beaconKey);

            ArrayList<ElderexBeaconRegion> regions = regionsForBeacon(beacon);
            for (ElderexBeaconRegion beaconRegion : regions)
            {
                fireRules(4, beaconRegion, beacon);

                // We will check against all inside beacons
                toCheck.add(beaconRegion);
            }
        }

        // A region is deactivated only if it is still active and no remaining buffered beacon
        // falls inside it; for example, a UUID-wide region stays active while any other beacon
        // with its UUID is buffered.
        for (ElderexBeaconRegion beaconRegion : toCheck)
        {
            if (areaIsActive(beaconRegion) && hasBeaconFor(beaconRegion) == false)
            {
                // Deactivate the region when no detected beacon is left in it
                if (beaconRegion instanceof ElderexBeaconRegion)
                {
                    super.deactivateArea(beaconRegion);
                }
            }
        }

        // Time to calculate what proximity UUID's to exit
        for (ProximityEntry proximityEntry : proximityEntries.values())
        {
            // Keep a flag if the uuid was found, if it was found this means we shouldn't exit the region
            boolean found = false;
            String proximityUUID = proximityEntry.uuid;

            // Any buffered beacon with the same UUID, compared ignoring case, keeps the UUID
            // entered.
            for (BeaconEntry beaconEntry : beaconEntries.values())
            {
                String beaconUuid = beaconEntry.beacon.proximityUUID();

                if (beaconUuid.equalsIgnoreCase(proximityUUID))
                {
                    found = true;
                    break;
                }
            }

            if (found == false)
            {
                // The entry is removed now, not when the timer fires, so a sighting during the
                // delay counts as a new entry and cancels the timer in onBeaconsDetected.
                if (proximityEntries.get(proximityUUID) != null)
                {
                    // We exited the region, remove from buffer
                    proximityEntries.remove(proximityUUID);

                    // Start the exit timer
                    Timer timer = new Timer();
                    timers.put(proximityUUID, timer);
                    // The delay is given in minutes and scheduled in milliseconds: e.g. 2 minutes
                    // gives 2 * 60 * 1000 = 120000 ms.
                    int timerMinutes = sdk.regionExitMinDelay();
                    timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // This one run is the timer's last: its thread ends and its entry goes.
                            timers.remove(proximityUUID, timer);
                            timer.cancel();
                            // Code 2 fires with a null beacon on the regions with this UUID in the
                            // list as it stands when the timer fires, not as it stood when the
                            // UUID was lost.
                            ArrayList<ElderexBeaconRegion> regionsForUUID = ElderexBeaconManager.regionsForUuid(proximityUUID);
                            for (ElderexBeaconRegion area : regionsForUUID)
                            {
                                fireRules(2, area, null);
                            }
                        }
                    }, timerMinutes * 60 * 1000);
                }

                // The exit is logged as soon as the UUID is lost, before the delayed exit rules
                // run.
                logRegionEvent(proximityUUID, LogTriggerEventEnum.on_exit);
            }
        }

        // The delegate calls come last, after all rules for this batch; each beacon gets its own
        // exited call, and a throwing delegate does not stop the others.
        for (ElderexBeacon beacon : beacons)
        {
            ElderexBeaconRegion beaconRegion = new ElderexBeaconRegion(beacon.proximityUUID(), beacon.major(), beacon.minor());

            // Notify the delegate that a beacon was exited
            String message = String.format(" areaExited(proximityUUID: %s)", beaconRegion.proximityUUID());
            sdk.appendLog("ElderexBeaconManager" + message + "delegate = " + (areaDelegate() != null ? "true" : "false"));

            try
            {
                tellDelegateAreaExited(beaconRegion);
                logViewEvent(LogTriggerEventEnum.on_exit, beaconRegion.proximityUUID(), beaconRegion.major(), beaconRegion.minor());
            } catch (Exception e)
            {
                String errorMessage = String.format("Caught an exception in %s.areaExited(%s)", areaDelegate(), beaconRegion);
                logError("ElderexBeaconManager", errorMessage, e);
            }
        }
    }

    @Override
    public void setBeaconLifeTimeMillis(long beaconLifeTimeMillis)
    {
        // A static field, read afresh by the wipe-out loop on each pass, so a change takes effect
        // without restarting the thread.
        ElderexBeaconManager.beaconLifeTimeMillis = beaconLifeTimeMillis;
    }

    /* Handles the cleanup of the beacons when they aren't sending the detection signal anymore */
    protected final void startWipeOutThread()
    {
        // Does nothing while a thread exists. Each pass takes a cutoff of now minus
        // beaconLifeTimeMillis, collects the entries last seen before it, hands them to
        // onBeaconsLost, then sleeps 1157 ms. With the default 6312 ms, a beacon last seen at t =
        // 0 is expired on the first pass after t = 6.312 s, so at most about 7.5 s later.
        if (wipeOutThread == null)
        {
            wipeOutStopped = false;
            wipeOutThread = new Thread(new Runnable() {
                public void run()
                {
                    while (true)
                    {
                        try
                        {
                            // Time to invalidate the beacons
                            Time current = new Time();
                            current.setToNow();
                            // Time.set(long) moves this copy back by the lifetime, and before()
                            // then compares each entry's lastSeen against that cutoff.
                            current.set(current.toMillis(false) - beaconLifeTimeMillis);
                            ArrayList<ElderexBeacon> expiredBeacons = null;
                            for (BeaconEntry entry : beaconEntries.values())
                            {
                                if (entry.lastSeen.before(current))
                                {
                                    if (expiredBeacons == null)
                                    {
                                        expiredBeacons = new ArrayList<ElderexBeacon>();
                                    }

                                    expiredBeacons.add(entry.beacon);
                                }
                            }

                            if (expiredBeacons != null)
                            {
                                // Runs on this thread, so code 4 rules, the exit timers and the
                                // delegate exit calls for lost beacons all start here.
                                onBeaconsLost(expiredBeacons);
                            }
                        } catch (Exception e)
                        {
                            // An exception ends only the current pass; the loop keeps running.
                            logError(TAG, "wipeOutThread: caught exception in wipeBeaconsOut()", e);
                        }

                        try
                        {
                            Thread.sleep(1157);
                        } catch (InterruptedException e)
                        {
                        }

                        // The flag is checked only after the sleep. If it is set just after this
                        // check, one more full pass and sleep run before the loop ends.
                        if (wipeOutStopped)
                        {
                            break;
                        }
                    }
                }
            }, "Elderex Wipe Out Thread");

            wipeOutThread.start();
        }
    }

    protected final void stopWipeOutThread()
    {
        // Blocks the caller until the loop exits. An interrupt while waiting is swallowed and the
        // join retried, so the method returns only after the thread has ended. Clearing the field
        // afterwards lets startWipeOutThread create a new thread.
        this.wipeOutStopped = true;
        boolean retryJoin;

        do
        {
            retryJoin = false;
            try
            {
                if (wipeOutThread != null)
                {
                    wipeOutThread.join();
                }
            } catch (InterruptedException e)
            {
                retryJoin = true;
            }
        } while (retryJoin);

        wipeOutThread = null;
    }

    private boolean isRegionRanged(Region region)
    {
        // Compares by proximity UUID only, so any ranged region with the same UUID counts,
        // whatever its id, major or minor.
        for (Region currentRegion : rangedRegions)
        {
            if (currentRegion.getProximityUuid() != null)
            {
                if (currentRegion.getProximityUuid().equals(region.getProximityUuid()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected final String getStartAction()
    {
        return "com.elderex.sdk.service.ElderexService.action.START_MONITORING_BEACONS";
    }

    @Override
    protected final String getStopAction()
    {
        return "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_BEACONS";
    }

    @Override
    public void startMonitoring()
    {
        super.monitoring = true;

        if (rangeNotifier == null)
        {
            rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
        }
        // The listener is added on every call; stopMonitoring removes it, so ranged callbacks stop
        // reaching this manager until the next start.
        rangeNotifier.addListener(this);

        // We can't start the monitoring if there are ongoing background tasks
        if (serviceTaskRunning == false && registrationRunning == false && startPending == false)
        {
            // If a start, a registration or a pending fetch is in progress, no new task is
            // launched, and the work already running carries on.
            new ServiceStartTask().execute();
        }
    }

    /**
     *
     * @return true if the monitoring was stopped or its stop was scheduled, false if a scheduled stop is already waiting
     */
    @Override
    public boolean stopMonitoring()
    {
        // Removes the listener at once, then either runs MonitoringStopTask immediately or, while
        // a start or registration is busy, starts a thread that checks every 100 ms and runs the
        // stop task once both flags are clear.
        super.monitoring = false;

        if (rangeNotifier == null)
        {
            rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
        }

        rangeNotifier.removeListener(this);

        if (serviceTaskRunning == false && registrationRunning == false)
        {
            new MonitoringStopTask().execute();

            return true;
        } else
        {
            if (stopWaitRunning == false)
            {
                stopWaitRunning = true;
                final ElderexBeaconManager manager = ElderexBeaconManager.this;
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The thread needs a Looper so its Handler can repost the check;
                        // quitSafely ends Looper.loop, and with it the thread, once the stop task
                        // has been started.
                        Looper.prepare();
                        final Handler handler = new Handler();
                        Runnable runnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (manager.serviceTaskRunning == false && manager.registrationRunning == false)
                                {
                                    manager.stopWaitRunning = false;
                                    // Set before the task is created, so a startMonitoring call in
                                    // between sees a running task; the MonitoringStopTask
                                    // constructor sets it too.
                                    manager.serviceTaskRunning = true;
                                    new MonitoringStopTask().execute();

                                    handler.getLooper().quitSafely();
                                } else
                                {
                                    handler.postDelayed(this, 100);
                                }
                            }
                        };
                        handler.postDelayed(runnable, 0);

                        Looper.loop();
                    }
                }, "Waiting to stop thread").start();

                return true;
            }
        }

        // Reached only when a poller is already waiting; that poller will perform the stop.
        return false;
    }

    public final void registerRegions()
    {
        sdk.appendLog("ElderexBeaconManager registerRegions");
        // Posting to main means MonitoringStartTask is always created and executed on the main
        // thread, whichever thread calls this.
        mainHandler.post(registerRegionsTask);
    }

    final class MonitoringStopTask extends AsyncTask<Void, Void, Void>
    {
        private Handler handler;

        public MonitoringStopTask()
        {
            // Set in the constructor, on the creating thread, so other checks see a stop in
            // progress from the moment the task exists, before it is executed.
            serviceTaskRunning = true;
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Cleared on main after the background work, even when the teardown was skipped;
            // monitoringActive false lets the next MonitoringStartTask post SERVICE_STARTED again.
            serviceTaskRunning = false;
            monitoringActive = false;
            logInfo(TAG, "uBeacon monitoring stopped.");
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Without both a library manager and a consumer, no bind happened, so nothing is torn
            // down and no SERVICE_STOPPED is posted.
            if (beaconManager != null && beaconConsumer != null)
            {
                // We have to remove the beacon waiting task
                stopWipeOutThread();
                // The wipe-out thread is stopped first, so no expiry pass fires rules while
                // regions are unregistered; regions are unregistered both before and after
                // unbinding.
                unregisterAllRegions();
                beaconManager.unBind(beaconConsumer);
                serviceConnected = false;
                unregisterAllRegions();
                // A new empty map replaces the old one, so the next start sees no old sightings;
                // code still holding the old map keeps using it.
                beaconEntries = new ConcurrentHashMap<String, BeaconEntry>();
                ElderexBeaconManager.super.stopMonitoring();
                // Clearing startPending lets a later startMonitoring launch a ServiceStartTask
                // again.
                startPending = false;

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        askDelegateStatusChanged(ElderexBeaconRegionDelegate.SERVICE_STOPPED);
                    }
                });
            }

            return null;
        }
    }

    public final void applySettings(String antiHackingProtocol, String serviceProximityUuid, String secureProximityUuid, String normalProximityUuid, String verificationKey, String maxDistance)
    {
        // The values are applied in memory first, then saved under fixed keys that loadPreferences
        // reads back; maxDistanceMediumFar is static, so the new value applies to every reader in
        // the process.
        this.antiHackingProtocol = antiHackingProtocol;
        this.serviceProximityUuid = serviceProximityUuid;
        this.secureProximityUuid = secureProximityUuid;
        this.normalProximityUuid = normalProximityUuid;
        this.verificationKey = verificationKey;
        ElderexBeaconManager.maxDistanceMediumFar = maxDistance;

        // Save to preferences so they are available after a restart
        setPreferenceString("anti_hacking_protocol", this.antiHackingProtocol);
        setPreferenceString("service_proximity_uuid", this.serviceProximityUuid);
        setPreferenceString("secure_proximity_uuid", this.secureProximityUuid);
        setPreferenceString("normal_proximity_uuid", this.normalProximityUuid);
        setPreferenceString("verification_key", this.verificationKey);
        setPreferenceString("max_distance_medium_far", ElderexBeaconManager.maxDistanceMediumFar);
    }

    @Override
    protected final void loadPreferences()
    {
        super.loadPreferences();

        // The defaults match the field initializers, except for the verification key, which is
        // read without one.
        this.antiHackingProtocol = this.getPreferenceString("anti_hacking_protocol", "none");
        this.serviceProximityUuid = this.getPreferenceString("service_proximity_uuid", "");
        this.secureProximityUuid = this.getPreferenceString("secure_proximity_uuid", "");
        this.normalProximityUuid = this.getPreferenceString("normal_proximity_uuid", "");
        this.verificationKey = this.getPreferenceString("verification_key");
        this.maxDistanceMediumFar = this.getPreferenceString("max_distance_medium_far", "10.0");
    }

    public final class BeaconServiceConsumer implements IBeaconConsumer
    {
        // Reference to the parent of the class
        private ElderexBeaconManager manager;

        protected BeaconServiceConsumer()
        {
            this.manager = ElderexBeaconManager.this;
        }

        /* Service connects */
        public final void onIBeaconServiceConnect()
        {
            serviceConnected = true;

            if (rangeNotifier == null)
            {
                rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
            }
            // The same BeaconRangeNotifier instance receives both range and monitor callbacks;
            // this manager gets them through the addListener call in startMonitoring.
            beaconManager.setRangeNotifier(rangeNotifier);

            if (rangeNotifier == null)
            {
                rangeNotifier = BeaconRangeNotifier.getInstanceForApplication();
            }
            beaconManager.setMonitorNotifier(rangeNotifier);
        }

        public final Context getApplicationContext()
        {
            return this.manager.context;
        }

        public final boolean bindService(Intent intent, ServiceConnection connection, int mode)
        {
            // Binding and unbinding go through the SDK's service rather than through the
            // application context.
            return manager.sdk.getElderexService().bindService(intent, connection, mode);
        }

        public final void unbindService(ServiceConnection connection)
        {
            manager.sdk.getElderexService().unbindService(connection);
        }
    }

    final class MonitoringStartTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected final void onPreExecute()
        {
            // Removes queued copies of registerRegionsTask, so a retry posted earlier does not
            // start a second registration after this one.
            mainHandler.removeCallbacks(registerRegionsTask);
            registrationRunning = true;
        }

        private Void startMonitoringRegions()
        {
            // The list is loaded from the local area store only if nothing has been loaded or
            // received yet; a later server response replaces it.
            if (beaconRegions == null)
            {
                beaconRegions = new CopyOnWriteArrayList<ElderexBeaconRegion>(areaStore.loadAreas());
            }

            // Everything registered before is stopped first, so the monitored set always follows
            // the current list and UUID filter.
            unregisterAllRegions();

            String globalProximityUuid = proximityUUID();

            if (beaconRegions != null)
            {
                if (beaconRegions.size() > 0)
                {
                    ArrayList<String> uuids = new ArrayList<String>();

                    // The first region in list order for each UUID lends its id to the monitored
                    // Region. For example, regions A (UUID U, major 1), B (U, major 2) and C (UUID
                    // V) register A for U and C for V; B is covered by A's UUID-wide region, and
                    // library callbacks for U carry the id A.
                    for (ElderexBeaconRegion region : beaconRegions)
                    {
                        // Only one region per proximity UUID is monitored
                        if (!uuids.contains(region.proximityUUID()))
                        {
                            // Continue only if we give no preference to a specific uuid or this is the uuid we wish to monitor
                            if (!(globalProximityUuid == null || globalProximityUuid.equalsIgnoreCase(region.proximityUUID())))
                            {
                                continue;
                            }

                            try
                            {
                                // We monitor all beacons for this proximity UUID
                                Region monitoredRegion = new Region(region.id(), region.proximityUUID(), null, null);

                                ElderexBeaconManager.this.beaconManager.startMonitoringBeaconsInRegion(monitoredRegion);

                                // The UUID is recorded only after the start succeeded, so if it
                                // throws, the next region with that UUID is tried; the exceptions
                                // are otherwise dropped.
                                monitoredRegions.add(monitoredRegion);
                                uuids.add(region.proximityUUID());
                            } catch (RemoteException exception)
                            {
                            } catch (RuntimeException e)
                            {

                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Void s)
        {
            // Cleared on main, which releases a waiting registerRegionsTask retry or stop poller.
            registrationRunning = false;

            logInfo(TAG, "uBeacon monitoring started.");

            // The delegate is told only once that the monitoring started
            ElderexBeaconManager manager = outerManager();
            if (manager.monitoringActive == false)
            {
                manager.monitoringActive = true;
                Runnable runnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        askDelegateStatusChanged(ElderexBeaconRegionDelegate.SERVICE_STARTED);
                    }
                };
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(runnable);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return startMonitoringRegions();
        }

        private ElderexBeaconManager outerManager()
        {
            return ElderexBeaconManager.this;
        }
    }

    public void rangedBeacons(String id, List<IBeaconData> iBeacons)
    {
        boolean executeBeaconRangedThread = false;
        // The batch is processed only if a region in the current list has this id, compared
        // ignoring case; since monitored regions are named after list region ids, callbacks for
        // regions that have left the list are dropped.
        for (ElderexBeaconRegion area : beaconRegions)
        {
            if (id.equalsIgnoreCase(area.id()))
            {
                executeBeaconRangedThread = true;
                break;
            }
        }

        if ( executeBeaconRangedThread == true )
        { // Check to make sure that these beacons are related to a region we know about
            try
            {
                // SERIAL_EXECUTOR keeps batches in order and never runs two at once; if the
                // executor refuses the task, the batch is dropped silently.
                new RangedBeaconsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, iBeacons);
            } catch (RejectedExecutionException e)
            {
            }
        }
    }

    public void enteredRegionData(String beaconFretData, Region region)
    {
        // Do a "region health-check"
        if (region == null)
        {
            return;
        }

        // Starts ranging the library's region unless a region with the same UUID is already
        // ranged. The loop over the list only gates this: ranging starts if any region passes the
        // UUID filter, and after the first start isRegionRanged turns the remaining iterations
        // into no-ops.
        String uuid = proximityUUID();

        if (beaconRegions == null)
        {
            return;
        }

        for (ElderexBeaconRegion elderexRegion : beaconRegions)
        {
            // Continue only if we give no preference to a specific uuid or this is the uuid we wish to range
            if (!(uuid == null || uuid.equalsIgnoreCase(elderexRegion.proximityUUID())))
            {
                continue;
            }

            try
            {
                // Get beacons inside an ranged region
                if ( isRegionRanged(region) == false )
                {
                    // The Region passed in by the library is what is ranged and recorded, not the
                    // list region of this iteration.
                    beaconManager.startRangingBeaconsInRegion(region);
                    rangedRegions.add(region);
                    logInfo(TAG, "uBeacon ranging started.");
                }
            } catch (RemoteException e)
            {
            } catch (RuntimeException e)
            {
            }
        }
    }

    public void exitedRegionData(String beaconFretData, Region region)
    {
        // Do a "region health-check"
        if (region == null)
        {
            return;
        }

        // Exits for regions that are not being ranged are ignored before any list work.
        if ( isRegionRanged(region) == false )
        {
            return;
        }

        String uuid = proximityUUID();

        if (beaconRegions == null)
        {
            return;
        }

        for (ElderexBeaconRegion elderexRegion : beaconRegions)
        {
            // Continue only if we give no preference to a specific uuid or this is the uuid we wish to range
            if (!(uuid == null || uuid.equalsIgnoreCase(elderexRegion.proximityUUID())))
            {
                continue;
            }

            try
            {
                if ( isRegionRanged(region) == true )
                {
                    beaconManager.stopRangingBeaconsInRegion(region);
                    rangedRegions.remove(region);
                }
            } catch (RemoteException e)
            {
            } catch (RuntimeException e)
            {
            }
        }

        // When the last ranged region has stopped, registration is queued again on main; that run
        // unregisters and re-monitors all regions, keeping entered UUIDs because
        // registrationRunning is set.
        if ( rangedRegions == null || rangedRegions.size() == 0 )
        {
            logInfo(TAG, "uBeacon ranging stopped");
            mainHandler.post(registerRegionsTask);
        }
    }

    @Override
    public void receivedNewAreas()
    {
        sdk.appendLog("ElderexBeaconManagerreceivedNewAreas");
        // A new region list always leads to a fresh registration on main.
        registerRegions();
    }

    public final static class BeaconResponseHandler implements ResponseCallback
    {
        public BeaconResponseHandler(Context context)
        {
            // The response parser is created by name
            try
            {
                // A static class, so it reaches the manager through the SDK's shared instance. The
                // parser is an instance of class i made with its no-argument constructor; if that
                // fails, the cause is rethrown from this constructor.
                responseParser = (ResponseParser) ClassProvider.loadClass("com.elderex.sdk.obfuscated.i")
                        .getDeclaredConstructor()
                        .newInstance();
            } catch (Throwable throwable)
            {
                throw rethrow(throwable.getCause());
            }

            this.context = context;
        }

        ResponseParser<BeaconsResponse> responseParser;
        Context context;

        @Override
        public final void onResponse(final JSONObject json) throws Exception
        {
            // Parsing, metadata and database work run on a new thread per response, so onResponse
            // returns at once, and two responses can be handled at the same time.
            new Thread(new Runnable()
            {

                private JSONObject requestJson = json;

                @Override
                public void run()
                {
                    BeaconsResponse response = null;
                    try
                    {
                        ElderexSDK sdk = ElderexSDK.getSharedInstance();
                        ElderexBeaconManager manager = sdk.getBeaconManager();
                        Metadata data;
                        ArrayList<ElderexBeaconRegion> beaconRegions;
                        try
                        {
                            // A parse error, or any failure before the database step, is logged
                            // here and rethrown to the outer catch, which logs again and skips all
                            // database work.
                            response = responseParser.parse(requestJson.toString());
                            // Metadata about the received regions, such as the expiration, location and radius
                            data = new Metadata(manager.managerKey());

                            // If no valid until is set it means there is no expiration date, so set it to 3000 January 1
                            if (response.valid_until == null)
                            {
                                Calendar cal = Calendar.getInstance();
                                cal.set(Calendar.YEAR, 3000);
                                cal.set(Calendar.MONTH, Calendar.JANUARY);
                                cal.set(Calendar.DATE, 1);
                                cal.set(Calendar.HOUR_OF_DAY, 12);
                                data.setValidUntil(cal.getTime());
                            } else
                            {
                                data.setValidUntil(response.valid_until);
                            }

                            // Here we first check if there is a valid coordinate in the response, if not we use the current position
                            if (response.query_params.lat == null || response.query_params.lng == null)
                            {
                                // With no position yet, a new Location with only the fused
                                // provider set is fed in, so currentPosition() has something to
                                // read.
                                if (manager.currentPosition() == null)
                                {
                                    Location location = new Location("fused");
                                    manager.onPositionChanged(location);
                                }

                                Location currentPosition = manager.currentPosition();
                                data.setLatitude(currentPosition.getLatitude());
                                data.setLongitude(currentPosition.getLongitude());
                            } else
                            {
                                data.setLatitude(response.query_params.lat.doubleValue());
                                data.setLongitude(response.query_params.lng.doubleValue());
                            }

                            // Radius in meters, 100 km when the response has none
                            if (response.query_params.radius == null)
                            {
                                data.setRadius(100000.0);
                            } else
                            {
                                // The response radius is multiplied by 1000, e.g. 2.5 gives
                                // 2500.0.
                                data.setRadius(response.query_params.radius.doubleValue() * 1000.0);
                            }

                            // Beacon regions
                            beaconRegions = new ArrayList<ElderexBeaconRegion>(response.u_beacons == null ? 0 : response.u_beacons.size());

                            if (response.u_beacons != null)
                            {
                                for (BeaconRegion region : response.u_beacons)
                                {
                                    beaconRegions.add(new ElderexBeaconRegion(region));
                                }
                            }
                            // The shared list is replaced, not edited, and re-registration is
                            // triggered before the database write, so monitoring follows the
                            // response even if saving fails.
                            ElderexBeaconManager.beaconRegions = new CopyOnWriteArrayList<ElderexBeaconRegion>(beaconRegions);
                            manager.areasReceived = true;
                            manager.receivedNewAreas();
                        } catch (Exception e)
                        {
                            String message = String.format("Error when parsing beacons, we don't save any beacon (response %s)", response);
                            logError(TAG, message, e);
                            throw e;
                        }

                        // A missing remove_ids field gives an empty list.
                        ArrayList<String> expiredUUIDs = new ArrayList<String>(response.remove_ids == null ? 0 : response.remove_ids.size());
                        if (response.remove_ids != null)
                        {
                            for (String expiredUUID : response.remove_ids)
                            {
                                expiredUUIDs.add(expiredUUID);
                            }
                        }

                        // After an earlier update the stored regions are updated, else the received ones are saved
                        if (manager.getLatestUpdateFromServer() != null)
                        {
                            // Update beacon regions into db
                            DbHelper databaseHelper = null;
                            try
                            {
                                databaseHelper = OpenHelperManager.getHelper(context, DbHelper.class);
                            } catch (Exception ex)
                            {
                                String message = "Error cannot get access to the database to update the received beacon regions.";
                                logError(TAG, message, ex);
                                // A failure to get the helper is rethrown to the outer catch; the
                                // helper is then not released and latestUpdateFromServer is not
                                // set.
                                throw ex;
                            }
                            try
                            {
                                try
                                {
                                    // The callable receives the IDs to remove, the new regions and
                                    // the metadata in one transaction; a failure is logged and not
                                    // rethrown, so the timestamp below can still be set.
                                    TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new BeaconRegionsUpdateCallable(databaseHelper, expiredUUIDs, beaconRegions, data));
                                    logDebug("elderex.DbHelper", "Created/updated: " + beaconRegions.size() + " beacons.");
                                } catch (Exception e)
                                {
                                    logError("elderex.DbHelper", "Transaction failed in updateBeaconRegions", e);
                                }
                            } catch (Exception e)
                            {
                                logError(TAG, "Got error while updating becon regions", e);
                            }
                            finally
                            {
                                // Each successful getHelper is paired with releaseHelper in
                                // finally.
                                OpenHelperManager.releaseHelper();
                            }
                        } else
                        {
                            // Save beacon regions into db
                            DbHelper databaseHelper = null;
                            try
                            {
                                databaseHelper = OpenHelperManager.getHelper(context, DbHelper.class);
                            } catch (Exception ex)
                            {
                                String message = "Error cannot get access to the database to save the received beacon regions.";
                                logError(TAG, message, ex);
                                throw ex;
                            }
                            try
                            {
                                databaseHelper.saveBeaconRegions(beaconRegions, data);
                            } catch (Exception e)
                            {
                                logError(TAG, "Got error while saving becon regions", e);
                            }
                            finally
                            {
                                OpenHelperManager.releaseHelper();
                            }
                        }

                        // The timestamp advances only when the response reports success, so the
                        // next response takes the update branch instead of the save branch.
                        if (response.success == true)
                        {
                            manager.latestUpdateFromServer = new Date();
                        }
                    } catch (Exception e)
                    {
                        String message = String.format("Error when parsing beacons, we don't save any beacon (response %s)", response);
                        logError(TAG, message, e);
                    }
                }
            }, "ElderexHandleResponseThread").start();
        }

        @Override
        public final void onError(VolleyError error, String url)
        {
            Object[] args = new Object[]
                    {
                        url, error
                    };
            logError(TAG, "Got error while requesting becon regions (url %s) (exception %s)", args);
            try
            {
                ElderexSDK sdk = ElderexSDK.getSharedInstance();
                ElderexBeaconManager manager = sdk.getBeaconManager();
                // Clearing the flag after a failed fetch lets a later startMonitoring launch a new
                // ServiceStartTask; any exception here is ignored.
                manager.startPending = false;
            }
            catch (Exception e)
            {

            }
        }

    }

    @Override
    public void setMonitoringBetweenScanPeriods(long background, long foreground)
    {
        // Like setForegroundBetweenScanPeriod, each of these scan setters fetches the library
        // manager for the context itself rather than using the beaconManager field.
        IBeaconManager beaconManager = IBeaconManager.getInstanceForApplication(context);
        beaconManager.setMonitoringBetweenScanPeriods(background, foreground);
    }

    @Override
    public void setRangingBetweenScanPeriods(long background, long foreground)
    {
        IBeaconManager beaconManager = IBeaconManager.getInstanceForApplication(context);
        beaconManager.setRangingBetweenScanPeriods(background, foreground);
    }

    @Override
    public void setMonitoringScanPeriods(long background, long foreground)
    {
        IBeaconManager beaconManager = IBeaconManager.getInstanceForApplication(context);
        beaconManager.setMonitoringScanPeriods(background, foreground);
    }

    @Override
    public void setRangingScanPeriods(long background, long foreground)
    {
        IBeaconManager beaconManager = IBeaconManager.getInstanceForApplication(context);
        beaconManager.setRangingScanPeriods(background, foreground);
    }

    public final void enableBackgroundMode()
    {
        IBeaconManager beaconManager = IBeaconManager.getInstanceForApplication(context);
        beaconManager.setBackgroundMode(true);
    }

    /**
     * Returns true if bluetooth le is supported and beacon manager can be used, false below API level 18
     * or if the device has no Bluetooth LE.
     */
    public final boolean isBluetoothLeSupported()
    {
        // Check if Bluetooth LE scan is supported on this device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false)
            {
                return false;
            }

            return true;
        }

        return false;
    }

    /* Fetcher class creator */
    @Override
    protected final Object createListenerOwner()
    {
        // Built once and cached in fetcher. The RegionRequest carries both response handlers, and
        // class m is constructed with this manager, that request and the text BeaconRegion. Method
        // a of l$a is then called on the result, and its value is used only for the SDK log line.
        if (fetcher == null)
        {
            RegionRequest regionRequest = new RegionRequest(this.context, this, new BeaconResponseHandler(context), new ApplicationResponseHandler(context));

            Object created;
            try
            {
                created = ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.m").getDeclaredConstructor(ElderexAreaManager.class, AreaRequester.class, String.class).newInstance(this, regionRequest, "BeaconRegion");
            } catch (Throwable throwable)
            {
                throw rethrow(throwable.getCause());
            }
            this.fetcher = created;

            Object description;
            try
            {
                description = ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.l$a").getMethod("a").invoke(fetcher);
            } catch (Throwable throwable)
            {
                throw rethrow(throwable.getCause());
            }
            String message = String.format(" getFetcher: %s", description);
            sdk.appendLog("ElderexBeaconManager" + message);
        }

        return fetcher;
    }

    public static final class ApplicationResponseHandler implements ResponseCallback
    {
        public ApplicationResponseHandler(Context context)
        {
            this.context = context;
        }

        private Context context;

        @Override
        public final void onResponse(JSONObject json) throws Exception
        {
            ElderexSDK sdk = ElderexSDK.getSharedInstance(context);
            ElderexBeaconManager beaconManager = sdk.getBeaconManager();

            // Settings are applied only when success is true, namespace_uid equals this manager's
            // namespace ignoring case, and verification_key equals the locally computed hash
            // ignoring case; every other outcome is logged and changes nothing.
            if (json.optBoolean("success"))
            {
                String namespaceUID = json.optString("namespace_uid");

                if (namespaceUID.equalsIgnoreCase(beaconManager.namespace()))
                {
                    // The server's verification key is the SHA-1 of the namespace and the API base URL
                    String verificationKey = sha1Hex(beaconManager.namespace() + ElderexSDK.getSharedInstance(context).elderexApiBaseUrl());
                    String apiVerificationKey = json.optString("verification_key");

                    if (apiVerificationKey.equalsIgnoreCase(verificationKey))
                    {
                        // We now apply the settings coming from the server
                        String antiHackingProtocol = json.optString("anti_hacking_protocol", "none");
                        String serviceProximityUuid = json.optString("service_proximity_uuid", "");
                        String secureProximityUuid = json.optString("secure_proximity_uuid", "");
                        String normalProximityUuid = json.optString("normal_proximity_uuid", "");
                        String newVerificationKey = json.optString("verification_key", "");
                        String maxDistanceMediumFar = json.optString("max_distance_medium_far", "10.0");

                        // Each missing field falls back to the same default as the field
                        // initializers, and the key from the response replaces the stored one.
                        beaconManager.applySettings(antiHackingProtocol, serviceProximityUuid, secureProximityUuid, normalProximityUuid, newVerificationKey, maxDistanceMediumFar);
                    } else
                    {
                        String message = "Base URL not allowed";
                        logError(TAG, message);
                    }
                } else
                {
                    Object[] args = new Object[] { };
                    String message = "Application request wasn't successful.";
                    logError(TAG, message, args);
                }
            } else
            {
                Object[] args = new Object[] { };
                String message = "Application request wasn't successful.";
                logError(TAG, message, args);
            }
        }

        @Override
        public final void onError(VolleyError error, String url)
        {
            Object[] args = new Object[] { url, error };
            logError(TAG, "Application request produced an error (url %s) (exception %s)", args);
        }

        private static String sha1Hex(String text)
        {
            // Hashes the ASCII bytes of the text and returns 40 lowercase hex digits, or an empty
            // string when the algorithm or the charset is unavailable.
            String sha1 = "";
            MessageDigest md = null;

            try
            {
                md = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e)
            {
                String message = "Application request produced an error while validating verification key";
                logError(TAG, message, e);
                return sha1;
            }

            try
            {
                md.update(text.getBytes("ASCII"));
            } catch (UnsupportedEncodingException exception)
            {
                String message = "Couldn't get data from input to generate SHA-1 hash";
                logError(TAG, message, exception);
                return sha1;
            }
            byte[] sha1hash = md.digest();

            for (int i = 0; i < sha1hash.length; i++)
            {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two,
                // padded with zero: byte 0x0A gives 266, "10a", then "0a", and byte -1 gives 255 +
                // 256 = 511, "1ff", then "ff".
                sha1 += Integer.toString((sha1hash[i] & 0xFF) + 0x100, 16).substring(1);
            }

            return sha1;
        }
    }

    final class ServiceStartTask extends AsyncTask<Void, Void, Void>
    {
        private Handler handler;

        @Override
        protected void onPreExecute()
        {
            ElderexBeaconManager manager = outerManager();
            // Set in onPreExecute, before the background work, so startMonitoring and the stop
            // poller see a start in progress; the handler is bound to main for the status posts.
            manager.serviceTaskRunning = true;
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        protected void onPostExecute(Void result)
        {
            ElderexBeaconManager manager = outerManager();
            // Cleared on main after the background work; the stop poller and startMonitoring wait
            // on it.
            manager.serviceTaskRunning = false;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // We stop the previously running monitoring
            ElderexBeaconManager manager = outerManager();
            // A restart first stops whatever is registered and discards old sightings by replacing
            // the buffer.
            manager.unregisterAllRegions();

            // Clears the library buffer
            manager.beaconEntries = new ConcurrentHashMap<String, BeaconEntry>();

            boolean postponeRegionRegistration = false;

            // The connectivity check is looked up by name on the network listener
            Network.NetworkChangeListener networkListener = manager.networkListener();
            boolean networkConnected;
            try
            {
                // Method j of class l is invoked on the network listener, and its result is
                // unboxed as Boolean; a reflective failure rethrows the cause.
                networkConnected = (Boolean) ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.l").getMethod("j").invoke(networkListener);
            } catch (Throwable throwable)
            {
                throw rethrow(throwable.getCause());
            }
            if (networkConnected)
            {
                // With a connection, the base class start runs and registration waits:
                // receivedNewAreas registers once the response arrives, and startPending blocks
                // another start meanwhile. Without a connection, registration uses the stored
                // regions right away.
                manager.startPending = true;
                ElderexBeaconManager.super.startMonitoring();
                postponeRegionRegistration = true;
            } else
            {
                manager.startPending = false;
            }

            // Obtain the beacon library's manager
            manager.beaconManager = IBeaconManager.getInstanceForApplication(manager.context.getApplicationContext());

            // Start running the beacon service only if bluetooth le is supported
            if (manager.isBluetoothLeSupported())
            {
                // Start searching for beacons
                manager.beaconConsumer = manager.new BeaconServiceConsumer();
                // The consumer is created only here, so on a device without Bluetooth LE it stays
                // null, and MonitoringStopTask has nothing to tear down.
                manager.beaconManager.bind(manager.beaconConsumer);
                // The wipe-out thread starts together with the bind; startWipeOutThread ignores
                // the call if a thread already exists.
                manager.startWipeOutThread();

                if ( !postponeRegionRegistration )
                {
                    manager.registerRegions();
                }
                manager.sdk.setPreference("com.elderex.sdk.PERFERENCE_LAST_SCAN_TYPE", 1);
                logInfo(TAG, "uBeacon service starting...");

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        askDelegateStatusChanged(3);
                    }
                });
            } else
            {
                logWarning(TAG, "uBeacon service is not available.");

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        askDelegateStatusChanged(ElderexBeaconRegionDelegate.SERVICE_UNAVAILABLE);
                    }
                });
            }

            return null;
        }

        private ElderexBeaconManager outerManager()
        {
            return ElderexBeaconManager.this;
        }
    }

    public static String beaconKey(String proximityUuid, Integer major, Integer minor)
    {
        // Null parts become empty segments: (abc, 5, 7) gives abc/5/7, and (abc, null, null) gives
        // abc//. The UUID is used as given, so two spellings that differ only in case give
        // different keys.
        return String.format("%s/%s/%s", proximityUuid, major == null ? "" : major, minor == null ? "" : minor);
    }

    /* Finds the regions for the given beacon, a beacon can belong to multiple regions */
    private ArrayList regionsForBeacon(ElderexBeacon beacon)
    {
        // Returns every region in the shared list that the beacon matches, possibly none, and
        // callers fire rules on each. In the plain branch a region missing its major or minor
        // matches on UUID alone, ignoring case: e.g. region (U, 1, null) matches beacon (U, 9, 9),
        // while region (U, 1, 2) needs major 1 and minor 2.
        ArrayList data = new ArrayList();

        if (beaconRegions != null)
        {
            // With rotating advertisement the region's major is compared to the value decoded from the beacon's major and minor.
            // A region without a major has nothing to check the beacon against and gets only its UUID-wide entry and exit.
            if (antiHackingProtocol.equalsIgnoreCase("rotating_advertisement"))
            {
                for (ElderexBeaconRegion region : beaconRegions)
                {
                    if (region.proximityUUID().equalsIgnoreCase(beacon.proximityUUID()) && region.major() != null)
                    {
                        int regionMajor = region.major();
                        int receivedMajor = beacon.major();
                        int receivedMinor = beacon.minor();
                        int decodedMajor;
                        try
                        {
                            // Static method a of class k receives the beacon's major and minor,
                            // and its Integer result is compared with the region's major; a
                            // reflective failure rethrows the cause.
                            decodedMajor = (Integer) ClassLocator.loadClass("com.elderex.sdk.obfuscated.k").getMethod("a", int.class, int.class).invoke(null, receivedMajor, receivedMinor);
                        } catch (Throwable throwable)
                        {
                            throw rethrow(throwable.getCause());
                        }

                        if (regionMajor == decodedMajor)
                        {
                            data.add(region);
                        }
                    }
                }
            } else
            {
                // Filters in only the regions that have the same UUID as the received beacon
                for (ElderexBeaconRegion region : beaconRegions)
                {
                    if (region.major() == null || region.minor() == null)
                    {
                        // Compare the proximity UUID only
                        if (region.proximityUUID().equalsIgnoreCase(beacon.proximityUUID()))
                        {
                            data.add(region);
                        }
                    } else
                    {
                        // Compare the proximity UUID, major and minor
                        if (region.proximityUUID().equalsIgnoreCase(beacon.proximityUUID()))
                        {
                            // The region's major and minor are unboxed only in this branch, after
                            // the null check above.
                            if (region.major().intValue() == beacon.major())
                            {
                                if (region.minor().intValue() == beacon.minor())
                                {
                                    data.add(region);
                                }
                            }
                        }
                    }
                }
            }
        }

        return data;
    }

    protected static final ArrayList regionsForUuid(String uuid)
    {
        // Static because onBeaconsDetected and the exit TimerTask both read the shared list; with
        // nothing loaded it returns an empty list, so callers loop over nothing.
        ArrayList data = new ArrayList();

        if (beaconRegions != null)
        {
            // Filters in only the regions that have the same UUID
            for (ElderexBeaconRegion region : beaconRegions)
            {
                // Compare the proximity UUID only
                if (region.proximityUUID().equalsIgnoreCase(uuid))
                {
                    data.add(region);
                }
            }
        }

        return data;
    }

    /* The SDK's log class is resolved by name at runtime */
    static void logError(String tag, String message)
    {
        // Each log helper calls a static method of class w by name (a for the error variants, b
        // for warning, c for info, d for debug) and drops the Integer result; a reflective failure
        // rethrows the cause to the caller.
        try
        {
            ((Integer) ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.w").getMethod("a", String.class, String.class).invoke(null, new Object[] { tag, message })).intValue();
        } catch (Throwable throwable)
        {
            throw rethrow(throwable.getCause());
        }
    }

    static void logError(String tag, String message, Throwable error)
    {
        try
        {
            ((Integer) ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.w").getMethod("a", String.class, String.class, Throwable.class).invoke(null, new Object[] { tag, message, error })).intValue();
        } catch (Throwable throwable)
        {
            throw rethrow(throwable.getCause());
        }
    }

    static void logError(String tag, String message, Object[] args)
    {
        try
        {
            ((Integer) ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.w").getMethod("a", String.class, String.class, Object[].class).invoke(null, new Object[] { tag, message, args })).intValue();
        } catch (Throwable throwable)
        {
            throw rethrow(throwable.getCause());
        }
    }

    static void logWarning(String tag, String message)
    {
        try
        {
            ((Integer) ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.w").getMethod("b", String.class, String.class).invoke(null, new Object[] { tag, message })).intValue();
        } catch (Throwable throwable)
        {
            throw rethrow(throwable.getCause());
        }
    }

    static void logInfo(String tag, String message)
    {
        try
        {
            ((Integer) ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.w").getMethod("c", String.class, String.class).invoke(null, new Object[] { tag, message })).intValue();
        } catch (Throwable throwable)
        {
            throw rethrow(throwable.getCause());
        }
    }

    static void logDebug(String tag, String message)
    {
        try
        {
            ((Integer) ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.w").getMethod("d", String.class, String.class).invoke(null, new Object[] { tag, message })).intValue();
        } catch (Throwable throwable)
        {
            throw rethrow(throwable.getCause());
        }
    }

    /* Rethrows any throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked, so any Throwable, checked ones included, leaves here
        // undeclared. The RuntimeException return type lets callers write throw rethrow(...), so
        // their catch blocks end in a throw. A null argument makes the throw raise
        // NullPointerException.
        throw (T) thrown;
    }

}
