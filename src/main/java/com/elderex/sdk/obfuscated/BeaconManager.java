/*
 * Manages beacon monitoring for the SDK: it fetches beacon-region definitions from the server,
 * keeps them in the database and in regions, registers one monitor region per distinct proximity
 * UUID and turns the monitor's ranging batches into rule events. A start runs StartTask, which
 * clears old registrations and starts the wipe thread. It then either waits on a fetch, whose
 * BeaconsCallback later posts registerRunnable, or posts registerRunnable itself, and
 * registerRunnable leads to MonitoringStartTask. A stop runs MonitoringStopTask, at once or
 * through StopWaiter. The volatile flags keep these tasks apart, while RangingTask and the wipe
 * thread share beaconsByKey, uuidEntries and exitTimers.
 */
package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.j256.ormlite.misc.TransactionManager;
import com.elderex.beacon.Beacon;
import com.elderex.beacon.Identifier;
import com.elderex.beacon.Region;
import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexBeaconRegionEvent;
import com.elderex.sdk.ElderexCustomEventHandlingAreaDelegate;
import com.elderex.sdk.ElderexEvent;
import com.elderex.sdk.ElderexGeofence;
import com.elderex.sdk.ElderexGeofenceEvent;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.ElderexRangedBeaconsNotifier;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dao.BeaconRegionsCallable;
import com.elderex.sdk.dto.BeaconRegion;
import com.elderex.sdk.dto.BeaconsResponse;
import com.elderex.sdk.implementation.ElderexBeacon;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTriggerEventEnum;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.service.ElderexService;
import com.elderex.ubeacon.EventListener;
import com.elderex.ubeacon.UBeacon;
import com.elderex.ubeacon.UBeaconMonitor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on members it does not declare, such as monitoring, delegate, sdk, context, dbHelper,
 * forceFetch and the notify methods of AreaManager, and adds beacon matching, registration and
 * event dispatch. As an EventListener it receives the monitor's callbacks; rangedBeacons,
 * enteredRegion and exitedRegion act only on regions listed in monitoredRegions.
 */
public class BeaconManager extends AreaManager implements EventListener
{
    /**
     * Proximity UUIDs currently counted as entered. While a UUID is a key here, the next ranging
     * batch queues no UUID-wide entry for it. RangingTask adds keys, removeBeacons removes a key
     * once no known beacon of that UUID is left and arms an exit timer, and the start and stop
     * cleanups remove monitored UUIDs unless a registration is running.
     */
    private ConcurrentHashMap<String, UuidEntry> uuidEntries = new ConcurrentHashMap<String, BeaconManager.UuidEntry>();
    /**
     * Pending exit timers, one per proximity UUID. A beacon of that UUID reappearing cancels its
     * timer, so a short gap produces no exit event. A timer that fires removes its entry and ends.
     */
    ConcurrentHashMap<String, Timer> exitTimers = new ConcurrentHashMap<String,Timer>();

    /**
     * Value stored in uuidEntries; only its presence and the uuid it carries are read, the latter
     * in removeBeacons.
     */
    public static final class UuidEntry
    {
        String uuid;

        public UuidEntry(String uuid)
        {
            this.uuid = uuid;
        }
    }

    /**
     * Handles the application query response. The server settings are accepted only when success
     * is true, namespace_uid equals this manager's namespace ignoring case, and verification_key
     * matches a hash built from the namespace and the SDK's base URL; otherwise the response is
     * only logged.
     */
    public static final class ApplicationCallback implements ResponseListener
    {
        private Context context;

        public ApplicationCallback(Context context)
        {
            this.context = context;
        }

        @Override
        public void onResponse(JSONObject json) throws Exception
        {
            // The manager is looked up through the SDK at response time; the callback itself holds
            // only the context.
            BeaconManager beaconManager = ElderexSDK.getInstance(this.context).getBeaconManager();
            // A missing success flag reads as false through optBoolean, so such a response is only
            // logged.
            if (json.optBoolean("success") && json.optString("namespace_uid").equalsIgnoreCase(beaconManager.namespace))
            {
                String baseUrl = ElderexSDK.getInstance(this.context).baseUrl;
                // The expected key is the lower-case hex SHA-1 of the namespace followed by the
                // base URL, built by sha1Hex; the comparison below ignores case.
                String verificationKey = sha1Hex(beaconManager.namespace + baseUrl);

                if (json.optString("verification_key").equalsIgnoreCase(verificationKey))
                {
                    // Missing keys fall back to the same defaults as the field initialisers and
                    // loadPreferences: none for the protocol and 10.0 for the distance.
                    beaconManager.antiHackingProtocol = json.optString("anti_hacking_protocol", "none");
                    beaconManager.serviceProximityUuid = json.optString("service_proximity_uuid", "");
                    beaconManager.secureProximityUuid = json.optString("secure_proximity_uuid", "");
                    beaconManager.normalProximityUuid = json.optString("normal_proximity_uuid", "");
                    beaconManager.verificationKey = json.optString("verification_key", "");
                    beaconManager.maxDistanceMediumFar = json.optString("max_distance_medium_far", "10.0");

                    // Each accepted value is also written to preferences, so loadPreferences
                    // restores the same settings when a new manager is constructed.
                    beaconManager.setStringPreference("anti_hacking_protocol", beaconManager.antiHackingProtocol);
                    beaconManager.setStringPreference("service_proximity_uuid", beaconManager.serviceProximityUuid);
                    beaconManager.setStringPreference("secure_proximity_uuid", beaconManager.secureProximityUuid);
                    beaconManager.setStringPreference("normal_proximity_uuid", beaconManager.normalProximityUuid);
                    beaconManager.setStringPreference("verification_key", beaconManager.verificationKey);
                    beaconManager.setStringPreference("max_distance_medium_far", beaconManager.maxDistanceMediumFar);
                }
                else
                {
                    Logger.d("ElderexBeaconManager", "Base URL not allowed");
                }
            }
            else
            {
                Logger.info("ElderexBeaconManager", "Application request wasn't successful.", new Object[0]);
            }
        }

        @Override
        public void onError(VolleyError error, String url)
        {
            Logger.info("ElderexBeaconManager", "Application request produced an error (url %s) (exception %s)", url, error);
        }
    }

    /**
     * Handles the beacon-region query response. Parsing and storage run on a separate thread; they
     * replace the in-memory regions, save them to the database either fully or as an update,
     * record the latest update and trigger a new registration when monitoring is on.
     */
    public final class BeaconsCallback implements ResponseListener
    {
        BeaconsParser responseParser = new BeaconsParser();

        @Override
        public void onResponse(JSONObject json) throws Exception
        {
            if (BatteryReporter.peekInstance() != null) {
                BatteryReporter.peekInstance().sendEvent("FETCHING_RULES_END");
            }
            // setData stores the response on the runnable and returns it, so the anonymous class
            // is built and filled in one expression at its end.
            Runnable handleResponse = new Runnable()
            {
                private JSONObject json;

                public Runnable setData(JSONObject json)
                {
                    this.json = json;
                    return this;
                }

                @Override
                public void run()
                {
                    // Declared outside the try so both catch blocks can put whatever was parsed
                    // into their log text.
                    BeaconsResponse beaconsResponse = null;
                    try
                    {
                        BeaconManager beaconManager = ElderexSDK.getExistingInstance().getBeaconManager();
                        Metadata metadata;
                        ArrayList<ElderexBeaconRegion> beaconRegions;
                        try
                        {
                            String jsonString = this.json.toString();

                            // The response is turned back into text and run through BeaconsParser
                            // to get the typed BeaconsResponse.
                            beaconsResponse = (BeaconsResponse) responseParser.parse(jsonString);

                            // The metadata stored with the set is tagged with this manager's key
                            // prefix, B.
                            metadata = new Metadata(beaconManager.getKeyPrefix());

                            // Without valid_until the stored set is stamped noon of 1 January 3000
                            // in the local calendar, which keeps it valid for any realistic run.
                            if(beaconsResponse.valid_until == null)
                            {
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, 3000);
                                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.HOUR_OF_DAY, 12);
                                metadata.setValidUntilDatetime(calendar.getTime());
                            }
                            else
                            {
                                metadata.setValidUntilDatetime(beaconsResponse.valid_until);
                            }

                            // The stored centre comes from the query's own lat and lng when both
                            // are present, otherwise from the last known location.
                            if (beaconsResponse.query_params.lat != null && beaconsResponse.query_params.lng != null)
                            {
                                metadata.setCenterLatitude(beaconsResponse.query_params.lat);
                                metadata.setCenterLongitude(beaconsResponse.query_params.lng);
                            }
                            else
                            {
                                // When no location has been seen yet, a new Location with provider
                                // fused is handed to updateLocation before lastLocation is read.
                                if (beaconManager.lastLocation == null)
                                {
                                    beaconManager.updateLocation(new Location("fused"));
                                }
                                Location loc = beaconManager.lastLocation;
                                metadata.setCenterLatitude(loc.getLatitude());
                                metadata.setCenterLongitude(loc.getLongitude());
                            }

                            // The query radius is in kilometres and metadata takes metres: a
                            // missing radius becomes 100 km, stored as 100000, and a radius of 2
                            // is stored as 2000.
                            if (beaconsResponse.query_params.radius == null)
                            {
                                metadata.setRadius(100 /* km */ * 1000 /* m */);
                            }
                            else
                            {
                                metadata.setRadius(beaconsResponse.query_params.radius * 1000 /* m */);
                            }

                            // A response without u_beacons yields an empty list, which still
                            // replaces the in-memory regions below.
                            beaconRegions = new ArrayList<ElderexBeaconRegion>(beaconsResponse.u_beacons == null ? 0 : beaconsResponse.u_beacons.size());
                            if (beaconsResponse.u_beacons != null)
                            {
                                for (BeaconRegion region: beaconsResponse.u_beacons)
                                {
                                    beaconRegions.add(new ElderexBeaconRegion(region));
                                }
                            }
                            // The field gets a new list rather than being edited; an iteration
                            // already running over the old CopyOnWriteArrayList keeps seeing its
                            // old snapshot.
                            beaconManager.regions = new CopyOnWriteArrayList<ElderexBeaconRegion>(beaconRegions);
                            beaconManager.areasReceived = true;
                            beaconManager.sdk.writeDebugLog("ElderexBeaconManager" + "receivedNewAreas");

                            beaconManager.sdk.writeDebugLog("ElderexBeaconManager" + " registerRegions");//$NON-NLS-1$
                            // Registration is redone from the new list only while monitoring is
                            // on. It goes through registerRunnable on the main thread, which waits
                            // for any registration in progress.
                            if (beaconManager.monitoring)
                            {
                                beaconManager.mainHandler.post(beaconManager.registerRunnable);
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.d("ElderexBeaconManager", String.format("Error when parsing beacons, we don't save any beacon (response %s)", beaconsResponse), e);
                            // Rethrown so the outer catch logs again and clears pendingRestart;
                            // nothing below runs, so nothing is stored.
                            throw e;
                        }

                        // IDs the server lists for deletion; they are passed on only in the
                        // incremental update below.
                        ArrayList<String> removeIds = new ArrayList<String>(beaconsResponse.remove_ids == null ? 0 : beaconsResponse.remove_ids.size());
                        if (beaconsResponse.remove_ids != null)
                        {
                            for (String removeId: beaconsResponse.remove_ids)
                            {
                                removeIds.add(removeId);
                            }
                        }

                        // A full save runs when nothing has been stored yet or a forced fetch is
                        // pending. Otherwise the new regions and the deletions go to the database
                        // together in one transaction.
                        if (beaconManager.getLatestUpdate() == null || forceFetch)
                        {

                            try
                            {
                                dbHelper.saveBeaconRegions(beaconRegions, metadata);
                            }
                            catch (Exception e)
                            {
                                Logger.d("ElderexBeaconManager", "Got error while saving becon regions", e);
                                // Nothing was stored: the latest update, the saved-areas flag and
                                // a forced fetch stay as they were, so the next fetch saves the
                                // whole set again.
                                return;
                            }

                            // Cleared only after a successful full save, so a forced fetch is
                            // applied once.
                            forceFetch = false;
                        }
                        else
                        {
                            try
                            {
                                DbHelper helper = dbHelper;
                                if (BatteryReporter.peekInstance() != null)
                                {
                                    BatteryReporter.peekInstance().sendEvent("UPDATING_BEACONS_BEGIN");
                                }
                                try
                                {
                                    // ORMLite's callInTransaction commits only when the callable
                                    // returns and rolls back on an exception, so a failed update
                                    // leaves the stored regions as they were.
                                    TransactionManager.callInTransaction(helper.getConnectionSource(), new BeaconRegionsCallable(helper, removeIds, beaconRegions, metadata));
                                    if (BatteryReporter.peekInstance() != null)
                                    {
                                        BatteryReporter.peekInstance().sendEvent("UPDATING_BEACONS_END");
                                    }
                                }
                                catch (Exception e)
                                {
                                    Logger.d("elderex.DbHelper", "Transaction failed in updateBeaconRegions", e);
                                    // Nothing was updated: the latest update stays, so the next
                                    // fetch asks for the same changes again.
                                    return;
                                }
                            }
                            catch (Exception e)
                            {
                                // Failures around the transaction, such as in the reporter calls,
                                // are only logged; the flag and the latest update below are still
                                // written.
                                Logger.d("ElderexBeaconManager", "Got error while updating becon regions", e);
                            }
                        }

                        // The flag is written true after every parsed response, unless the save
                        // or update above failed.
                        final boolean hasSavedAreas = true;
                        // Save the user prefs
                        SharedPreferences.Editor editor = ElderexSDK.getExistingInstance().prefs.edit();
                        // commit writes the preference synchronously before the response thread
                        // moves on.
                        editor.putBoolean("DATABASE_NOT_EMPTY", hasSavedAreas);
                        editor.commit();

                        // A response that parses and is stored but is not marked successful leaves
                        // the latest update unchanged. An empty store therefore still takes the
                        // full-save path on the next response.
                        if (beaconsResponse.success)
                        {
                            beaconManager.setLatestUpdate(new Date());
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.d("ElderexBeaconManager", String.format("Error when parsing beacons, we don't save any beacon (response %s)", beaconsResponse), e);
                        // As after a failed request: a start waiting for this fetch may run again.
                        BeaconManager.this.pendingRestart = false;
                    }
                }
            }.setData(json);
            // Each response gets its own thread, so the network callback returns at once.
            Thread thread = new Thread(handleResponse, "ElderexHandleResponseThread");
            thread.start();
        }

        @Override
        public void onError(VolleyError volleyError, String url)
        {
            Logger.info("ElderexBeaconManager", "Got error while requesting becon regions (url %s) (exception %s)", url, volleyError);
            try
            {
                // A failed request clears pendingRestart, so a later startMonitoring may launch a
                // StartTask again; any exception from the lookup is ignored.
                ElderexSDK.getExistingInstance().getBeaconManager().pendingRestart = false;
            }
            catch (Exception e)
            {
            }
        }
    }

    private static BeaconManager instance;

    /**
     * Null until a fetch response sets it or MonitoringStartTask loads it from the database. Each
     * change assigns a new list, so readers iterate a stable snapshot.
     */
    public CopyOnWriteArrayList<ElderexBeaconRegion> regions;
    /**
     * Beacons seen recently, keyed by buildKey. RangingTask replaces an entry on every sighting,
     * the wipe thread removes stale ones through removeBeacons, and both the start and stop tasks
     * swap in an empty map.
     */
    public ConcurrentHashMap<String, ElderexBeacon> beaconsByKey;
    /**
     * Raw list of ElderexRangedBeaconsNotifier objects; while it is null or empty, RangingTask
     * neither merges nor reports ranged beacons.
     */
    public ArrayList rangedBeaconsNotifiers;
    /**
     * When set, MonitoringStartTask registers only regions whose proximity UUID equals it ignoring
     * case; null registers every UUID.
     */
    public String proximityFilter;
    /**
     * Shared UBeacon monitor obtained from its getInstance; every region start and stop goes
     * through it.
     */
    public UBeaconMonitor monitor;

    /**
     * Loop condition of the wipe thread. The stop task sets it true before joining, and StartTask
     * resets it to false before creating a new thread.
     */
    boolean wipeStopped = false;
    /**
     * Non-null while a wipe thread exists. StartTask creates one only when this is null, and
     * MonitoringStopTask joins it and then sets it back to null.
     */
    private Thread wipeOutThread;

    /**
     * Set once a fetch response has been parsed into regions.
     */
    private volatile boolean areasReceived = false;
    /**
     * True while StartTask or MonitoringStopTask runs, and set again by StopWaiter. Neither
     * startMonitoring nor the direct path of stopMonitoring launches a task while it is true.
     */
    volatile boolean starting = false;
    /**
     * True while a StopWaiter thread waits; further stopMonitoring calls return false until it
     * clears the flag.
     */
    volatile boolean stopping = false;
    /**
     * True while a start waits on a fetch. It is cleared when the request fails, when the response
     * cannot be handled and when monitoring stops; while it is true, startMonitoring launches
     * nothing.
     */
    private volatile boolean pendingRestart = false;
    /**
     * True from the moment registerRunnable starts a MonitoringStartTask until that task's
     * onPostExecute; retries and stop requests wait on it.
     */
    volatile boolean registering = false;
    /**
     * Set in MonitoringStartTask.onPreExecute and cleared in MonitoringStopTask.onPostExecute;
     * while true, startMonitoring does not launch a StartTask.
     */
    private volatile boolean monitoringActive = false;
    /**
     * At most one Region per proximity UUID, added by MonitoringStartTask; callbacks for a Region
     * whose unique id is not listed here are ignored.
     */
    private CopyOnWriteArrayList<Region> monitoredRegions = new CopyOnWriteArrayList<Region>();
    /**
     * Regions the monitor reported as entered. Monitor callbacks and the start and stop tasks
     * touch it from different threads, so it is a concurrent set.
     */
    private Set<Region> insideRegions = Collections.newSetFromMap(new ConcurrentHashMap<Region, Boolean>());

    /**
     * Only the value rotating_advertisement, in any case, changes behaviour here: regionsForBeacon
     * then matches on a rebuilt major and dispatchEvent checks the beacon's CRC.
     */
    private String antiHackingProtocol = "none";
    /**
     * This and the following settings are kept in step with preferences by ApplicationCallback and
     * loadPreferences.
     */
    private String serviceProximityUuid = "";
    private String secureProximityUuid = "";
    private String normalProximityUuid = "";
    private String verificationKey = "";
    private String maxDistanceMediumFar = "10.0";
    /**
     * Beacons reported to the ranged-beacon notifiers. mergeBeacons updates it from each batch and
     * drops entries not seen within 5000 ms.
     */
    private List<ElderexBeacon> recentBeacons;

    /**
     * Handler on the main looper; registerRunnable is posted and retried through it, so every
     * check and set of registering in that runnable happens on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Starts region registration, or retries every second while a registration is running
    final Runnable registerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Check and set happen in one main-thread run, so two queued copies of this runnable
            // cannot both start a task.
            if (!registering)
            {
                registering = true;
                new MonitoringStartTask().execute();
                return;
            }
            // A registration is running, so this tries again in one second instead of starting a
            // second one beside it.
            mainHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Private so that getInstance is the only way to build one. The monitor is initialised before
     * any event listener is added, and the server settings are restored from preferences.
     */
    private BeaconManager(Context context, ElderexSDK sdk)
    {
        super(context, sdk);
        monitor = UBeaconMonitor.getInstance(context);
        monitor.init(this.context);
        beaconsByKey = new ConcurrentHashMap<String, ElderexBeacon>();
        loadPreferences();
    }

    /**
     * The first call's context and SDK build the single instance; arguments to later calls are
     * ignored.
     */
    public static synchronized BeaconManager getInstance(Context context, ElderexSDK sdk)
    {
        if (instance == null)
        {
            synchronized (BeaconManager.class)
            {
                if (instance == null)
                {
                    instance = new BeaconManager(context, sdk);
                }
            }
        }
        return instance;
    }

    /**
     * Stops everything beacon-related in a fixed order: the wipe thread ends first, then every
     * monitored and entered region is stopped, the known beacons are dropped, the base class stops
     * and a pending restart is forgotten. On the main thread it then resets the flags, tells the
     * service and reports SERVICE_STOPPED.
     */
    final class MonitoringStopTask extends AsyncTask<Void, Void, Void>
    {
        private Handler handler;


        public MonitoringStopTask()
        {
            // Set in the constructor, on the caller's thread and before execute, so
            // startMonitoring cannot launch a StartTask between the stop request and this task's
            // run; onPostExecute clears it.
            starting = true;
            this.handler = new Handler(Looper.getMainLooper());
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (monitor != null)
            {
                {
                    BeaconManager outerInstance = getOuter();
                    // The flag is set before the join, so the wipe loop ends after its current
                    // pass and sleep of 1157 ms.
                    outerInstance.wipeStopped = true;
                    boolean retry;
                    do
                    {
                        retry = false;
                        try
                        {
                            if (outerInstance.wipeOutThread != null)
                            {
                                outerInstance.wipeOutThread.join();
                            }
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupted join is retried, so the code below runs only once the
                            // wipe thread has ended.
                            retry = true;
                        }
                    }
                    while (retry);
                    outerInstance.wipeOutThread = null;
                }


                {
                    BeaconManager outerInstance = getOuter();
                    // Without Bluetooth LE support nothing is unregistered and both region lists
                    // are left as they are.
                    if (outerInstance.monitor != null && outerInstance.isBluetoothLeSupported() && outerInstance.monitoredRegions != null)
                    {
                        for (Region r: outerInstance.monitoredRegions)
                        {
                            outerInstance.monitor.stopMonitoring(r);
                            if (BatteryReporter.peekInstance() != null) {
                                if (BatteryReporter.peekInstance().enabled) {
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("type", "MONITORING_STOPPED");
                                        obj = BatteryReporter.addTimestamps(obj);
                                        obj.put("uuid", r.getId1().toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    new DumpFileTask().execute(obj);
                                }
                            }
                            // While a registration runs, UUID entries stay, so beacons already
                            // counted as entered raise no second UUID-wide entry.
                            if (!outerInstance.registering)
                            {
                                outerInstance.uuidEntries.remove(r.getId1().toString());
                            }
                        }
                        // Regions the monitor reported as entered are stopped as well, and both
                        // lists are then emptied.
                        for (Region r: outerInstance.insideRegions)
                        {
                            outerInstance.monitor.stopMonitoring(r);
                            if (!outerInstance.registering)
                            {
                                outerInstance.uuidEntries.remove(r.getId1().toString());
                            }
                        }
                        outerInstance.monitoredRegions.clear();
                        outerInstance.insideRegions.clear();
                    }
                }


                {
                    // A fresh map drops every known beacon without exit events; a beacon seen
                    // again later counts as unknown and raises areaEntered.
                    getOuter().beaconsByKey = new ConcurrentHashMap<String, ElderexBeacon>();
                }


                {
                    // AreaManager's own stop runs after the beacon cleanup, and a start still
                    // waiting on a fetch is forgotten.
                    BeaconManager.super.stopMonitoring();
                    getOuter().pendingRestart = false;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Runs on the main thread; clearing starting, set in the constructor, makes a new
            // start possible again.
            starting = false;
            getOuter().monitoringActive = false;

            // The service learns of the stop through an intent with the BEACON_MANAGER_STOPPED
            // action.
            Intent intent = new Intent(getOuter().context, ElderexService.class);
            intent.setAction("com.elderex.sdk.service.ElderexService.action.BEACON_MANAGER_STOPPED");
            getOuter().context.startService(intent);

            Logger.info("ElderexBeaconManager", "uBeacon monitoring stopped.");
            if (BatteryReporter.peekInstance() != null)
            {
                BatteryReporter.peekInstance().sendEvent("ELDEREX_SDK_STOPPED");
            }

            // The handler was made on the main looper, so SERVICE_STOPPED reaches the status
            // listeners on the main thread.
            this.handler.post(new MonitoringStoppedNotifier(this));
        }

        /**
         * Lets the notifier classes, which hold only the task, reach the manager.
         */
        BeaconManager getOuter() {
            return BeaconManager.this;
        }
    }

    /**
     * Starts monitoring in the background. Old registrations are cleared, AreaManager starts
     * (waiting on a fetch if one is advised), the wipe thread is started and registration is
     * posted unless a fetch will post it; a missing Bluetooth LE reports SERVICE_UNAVAILABLE
     * instead.
     */
    final class StartTask extends AsyncTask<Void, Void, Boolean>
    {
        private Handler handler;

        @Override
        protected void onPreExecute()
        {
            // Set on the main thread before the background work, so a second startMonitoring
            // during this task does nothing; onPostExecute clears it.
            BeaconManager.this.starting = true;
            this.handler = new Handler(Looper.getMainLooper());
            if (BatteryReporter.peekInstance() != null) {
                BatteryReporter.peekInstance().sendEvent("ELDEREX_SDK_STARTING");
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            if (isBluetoothLeSupported())
            {
                {
                    // The same cleanup as the stop task, so registration later starts from empty
                    // monitor lists.
                    BeaconManager outerInstance = getOuter();
                    if (outerInstance.monitor != null && outerInstance.isBluetoothLeSupported() && outerInstance.monitoredRegions != null)
                    {
                        for (Region r: outerInstance.monitoredRegions)
                        {
                            outerInstance.monitor.stopMonitoring(r);
                            if (BatteryReporter.peekInstance() != null) {
                                if (BatteryReporter.peekInstance().enabled) {
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("type", "MONITORING_STOPPED");
                                        obj = BatteryReporter.addTimestamps(obj);
                                        obj.put("uuid", r.getId1().toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    new DumpFileTask().execute(obj);
                                }
                            }
                            if (!outerInstance.registering)
                            {
                                outerInstance.uuidEntries.remove(r.getId1().toString());
                            }
                        }
                        for (Region r: outerInstance.insideRegions)
                        {
                            outerInstance.monitor.stopMonitoring(r);
                            if (!outerInstance.registering)
                            {
                                outerInstance.uuidEntries.remove(r.getId1().toString());
                            }
                        }
                        outerInstance.monitoredRegions.clear();
                        outerInstance.insideRegions.clear();
                    }
                }


                {
                    getOuter().beaconsByKey = new ConcurrentHashMap<String, ElderexBeacon>();
                }


                // True when the start waits for a fetch. Registration is then left to
                // BeaconsCallback, which posts registerRunnable once the regions arrive and
                // monitoring is on.
                boolean noStop = false;

                if (getOuter().getAreaMonitor().fetchAreasIfAdvised())
                {
                    noStop = true;
                    getOuter().pendingRestart = true;
                    // Both branches run AreaManager's startMonitoring; they differ only in
                    // pendingRestart and in whether registration is posted below.
                    BeaconManager.super.startMonitoring();
                }
                else
                {
                    getOuter().pendingRestart = false;
                    BeaconManager.super.startMonitoring();
                }


                {
                    BeaconManager outerInstance = getOuter();
                    // A thread already running is reused; a new one gets wipeStopped reset first,
                    // otherwise its loop would stop after a single pass.
                    if (outerInstance.wipeOutThread == null)
                    {
                        outerInstance.wipeStopped = false;
                        outerInstance.wipeOutThread = new Thread(new WipeOutRunnable(outerInstance), "Elderex Wipe Out Thread");
                        outerInstance.wipeOutThread.start();
                    }
                }


                if (noStop == false)
                {
                    BeaconManager outerInstance = getOuter();
                    outerInstance.sdk.writeDebugLog("ElderexBeaconManager" + " registerRegions");//$NON-NLS-1$
                    if (outerInstance.monitoring)
                    {
                        outerInstance.mainHandler.post(outerInstance.registerRunnable);
                    }
                }


                {
                    SharedPreferences.Editor editor = getOuter().sdk.prefs.edit();
                    // Records that the manager was running; this code only ever writes true.
                    editor.putBoolean("com.elderex.sdk.PREF_BEACON_MANAGER_WAS_RUNNING", true);
                    editor.commit();
                }

                Logger.info("ElderexBeaconManager", "uBeacon service starting...");
                // The handler was made on the main looper in onPreExecute, so the SERVICE_STARTING
                // notice runs on the main thread while this code is still in the background.
                this.handler.post(new StartSuccessNotifier(this));
                return true;
            }
            else
            {
                Logger.e("ElderexBeaconManager", "uBeacon service is not available.");
                this.handler.post(new StartFailureNotifier(this));
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean status)
        {
            // A false result, from missing Bluetooth LE, shuts the monitoring service down through
            // stopMonitoringService.
            starting = false;
            if (status == false)
            {
                getOuter().stopMonitoringService();
            }
        }

        BeaconManager getOuter() {
            return BeaconManager.this;
        }
    }

    /**
     * Registers the regions with the monitor. onPreExecute runs on the main thread, drops queued
     * retries of registerRunnable and undoes every earlier registration. The background step
     * starts one Region per distinct proximity UUID, and onPostExecute clears registering and
     * reports SERVICE_STARTED.
     */
    final class MonitoringStartTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute()
        {
            // Any queued retry of registerRunnable is dropped, because this task is the
            // registration those retries were waiting to start.
            mainHandler.removeCallbacks(registerRunnable);

            {
                // Every earlier registration is undone first, so a new region list never adds to
                // old monitors.
                BeaconManager outerInstance = BeaconManager.this;
                if (outerInstance.monitor != null && outerInstance.isBluetoothLeSupported() && outerInstance.monitoredRegions != null)
                {
                    for (Region r: outerInstance.monitoredRegions)
                    {
                        outerInstance.monitor.stopMonitoring(r);
                        if (BatteryReporter.peekInstance() != null) {
                            if (BatteryReporter.peekInstance().enabled) {
                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("type", "MONITORING_STOPPED");
                                    obj = BatteryReporter.addTimestamps(obj);
                                    obj.put("uuid", r.getId1().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                new DumpFileTask().execute(obj);
                            }
                        }
                        if (!outerInstance.registering)
                        {
                            outerInstance.uuidEntries.remove(r.getId1().toString());
                        }
                    }
                    for (Region r: outerInstance.insideRegions)
                    {
                        outerInstance.monitor.stopMonitoring(r);
                        if (!outerInstance.registering)
                        {
                            outerInstance.uuidEntries.remove(r.getId1().toString());
                        }
                    }
                    outerInstance.monitoredRegions.clear();
                    outerInstance.insideRegions.clear();
                }
            }

            if (monitoringActive == false)
            {
                monitoringActive = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Without fetched regions the stored ones are read from the database; a later fetch
            // response replaces them.
            if (regions == null)
            {
                regions = new CopyOnWriteArrayList<ElderexBeaconRegion>(dbHelper.listBeaconRegions());
            }

            // The filter is read once, so the whole loop uses a single value.
            String uuidFilter = proximityFilter;

            if (regions != null && regions.size() > 0)
            {
                ArrayList<String> registeredUuids = new ArrayList<String>();
                // Only the first region of each proximity UUID is registered, checked through
                // registeredUuids by exact string and through isMonitoringUuid ignoring case.
                // Three regions sharing one UUID give a single Region.
                for (int i = 0; i < regions.size(); i++)
                {
                    ElderexBeaconRegion r = regions.get(i);
                    if (registeredUuids.contains(r.proximityUUID()) == false)
                    {
                        if (uuidFilter == null || uuidFilter.equalsIgnoreCase(r.proximityUUID()))
                        {
                            try
                            {
                                // The unique id comes from the first region of that UUID: its id,
                                // or its list index when the id is null or the text null. The
                                // third region in the list without an id gives
                                // ContextualInteractionsRegion_2.
                                String regionId = "ContextualInteractionsRegion_";
                                if (r.id() != null && r.id().equals("null") == false)
                                {
                                    regionId += r.id();
                                }
                                else
                                {
                                    regionId += i;
                                }

                                // Only the UUID is set and major and minor stay null, so the
                                // Region covers every beacon of that UUID. UUID.fromString throws
                                // on a malformed string, and the catch below handles it.
                                Region region = new Region(regionId, Identifier.fromUuid(UUID.fromString(r.proximityUUID())), null, null);
                                if (isMonitoringUuid(r.proximityUUID()) == false)
                                {
                                    // Started regions are recorded in monitoredRegions, which
                                    // rangedBeacons and the enter and exit callbacks check by
                                    // unique id.
                                    monitor.startMonitoring(region);
                                    monitoredRegions.add(region);
                                    registeredUuids.add(r.proximityUUID());
                                    if (BatteryReporter.peekInstance() != null)
                                    {
                                        if (BatteryReporter.peekInstance().enabled)
                                        {
                                            JSONObject obj = new JSONObject();
                                            try
                                            {
                                                obj.put("type", "MONITORING_STARTED");
                                                obj = BatteryReporter.addTimestamps(obj);
                                                obj.put("uuid", region.getId1().toString());
                                            } catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                            new DumpFileTask().execute(obj);
                                        }
                                    }
                                }
                            }
                            catch (RuntimeException e)
                            {
                                // Skip regions that can't be monitored, e.g. with an invalid UUID
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         * True when a region with this UUID, compared ignoring case, is already registered.
         */
        private boolean isMonitoringUuid(String uuid)
        {
            for (Region r: monitoredRegions)
            {
                if (r.getId1().toString().equalsIgnoreCase(uuid))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Cleared on the main thread, so the next registerRunnable run may start another
            // registration.
            registering = false;

            Logger.info("ElderexBeaconManager", "uBeacon monitoring started.");
            if (BatteryReporter.peekInstance() != null) {
                BatteryReporter batteryReporter = BatteryReporter.peekInstance();
                // Reporting is switched on whenever a registration finishes, not only when the
                // dump file was enabled.
                batteryReporter.enabled = true;
                batteryReporter.sendEvent("ELDEREX_SDK_STARTED");
            }
            new Handler(Looper.getMainLooper()).post(new MonitoringStartedNotifier(this));
        }

        BeaconManager getOuter() {
            return BeaconManager.this;
        }
    }

    /**
     * Handles one batch of ranged beacons. It reports them to the ranged-beacon notifiers, queues
     * a UUID-wide entry for each newly seen UUID and calls areaEntered for beacons not yet known.
     * It then refreshes beaconsByKey, queues a transition for each region a beacon belongs to, and
     * finally dispatches all queued transitions in priority order.
     */
    final class RangingTask extends AsyncTask<List<UBeacon>,Void,Void>
    {
        private ArrayList<ElderexBeacon> toElderexBeacons(ArrayList<UBeacon> uBeacons)
        {
            ArrayList<ElderexBeacon> elderexBeacons = new ArrayList<ElderexBeacon>();

            for (UBeacon b: uBeacons)
            {
                elderexBeacons.add(new ElderexBeacon(b));
            }

            return elderexBeacons;
        }

        @Override
        protected Void doInBackground(List<UBeacon>... params)
        {
            // The batch is copied, and the copy is what both loops below iterate.
            ArrayList<UBeacon> uBeacons = new ArrayList<UBeacon>(params[0]);

            // Any exception is logged and drops the rest of this batch.
            try
            {
                // Merging, sorting and reporting happen only when someone listens for ranged
                // beacons.
                if (rangedBeaconsNotifiers != null && rangedBeaconsNotifiers.size() > 0)
                {
                    mergeBeacons(toElderexBeacons(uBeacons));
                    sortByDistance(recentBeacons);

                    if (rangedBeaconsNotifiers != null && getOuter().rangedBeaconsNotifiers.size() > 0)
                    {
                        notifyRangedBeacons(recentBeacons);
                    }
                }

                BeaconManager outerInstance = BeaconManager.this;

                // The location is refreshed for every batch before any event is dispatched.
                outerInstance.updateLocation(getLastKnownLocation());

                ArrayList<RegionTransition> transitions = new ArrayList<RegionTransition>();

                // The first beacon of a UUID not in uuidEntries adds the entry and queues a code-1
                // transition for every region of that UUID. Later beacons of that UUID in the same
                // batch then find the entry and queue nothing here.
                for (UBeacon beacon: uBeacons)
                {
                    String uuid = beacon.getProximityUUID();

                    boolean uuidEntryExists = outerInstance.uuidEntries.containsKey(uuid);

                    if (uuidEntryExists == false)
                    {
                        UuidEntry entryForUuid = outerInstance.uuidEntries.get(uuid);

                        if (entryForUuid == null)
                        {
                            // A pending exit timer for this UUID is cancelled and removed, so its
                            // exit events never go out; the entry events below are still queued.
                            Timer timer = outerInstance.exitTimers.get(uuid);
                            if (timer != null)
                            {
                                timer.cancel();
                                timer.purge();
                                outerInstance.exitTimers.remove(uuid);
                            }
                            entryForUuid = new UuidEntry(uuid);
                            outerInstance.uuidEntries.put(uuid, entryForUuid);
                        }

                        logRegionEvent(uuid, LogTriggerEventEnum.on_entry);

                        for (ElderexBeaconRegion r: outerInstance.regionsForUuid(uuid))
                        {
                            transitions.add(new RegionTransition(1, r, null));
                        }
                    }
                }

                // A beacon not yet in beaconsByKey raises areaEntered once, before the map is
                // updated for it.
                for(UBeacon beacon: uBeacons)
                {
                    if (outerInstance.isKnownBeacon(beacon) == false)
                    {
                        boolean found = false;
                        for (ElderexBeaconRegion r: outerInstance.regions)
                        {
                            // A stored region matches only when UUID (ignoring case), major and
                            // minor all agree; the first match wins.
                            if (r.proximityUUID().equalsIgnoreCase(beacon.getProximityUUID()) && r.minor() != null && r.minor() == beacon.getMinor() && r.major() != null && r.major() == beacon.getMajor())
                            {
                                outerInstance.areaEntered(r);
                                found = true;
                                break;
                            }
                        }

                        if (!found)
                        {
                            // With no matching stored region, a region built from the beacon's own
                            // UUID, major and minor is entered instead.
                            outerInstance.areaEntered(new ElderexBeaconRegion(beacon.getProximityUUID(), beacon.getMajor(),beacon.getMinor()));
                        }
                    }

                    ElderexBeacon beaconToUse;
                    // Key format as in buildKey: UUID, major and minor joined by slashes.
                    String key = BeaconManager.buildKey(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor());

                    ElderexBeacon existingBeacon = outerInstance.beaconsByKey.get(key);
                    if (existingBeacon == null)
                    {
                        beaconToUse = new ElderexBeacon(beacon);
                        outerInstance.beaconsByKey.put(key, beaconToUse);
                    }
                    else
                    {
                        // The previous reading is copied into storedProximity and storedDistance
                        // of the replacement, so the new object carries both the previous and the
                        // current proximity and distance.
                        int oldProximity = existingBeacon.getProximity();
                        double oldDistance = existingBeacon.getDistance();

                        // The two-argument remove deletes only if the key still maps to this exact
                        // object.
                        outerInstance.beaconsByKey.remove(key, existingBeacon);

                        beaconToUse = new ElderexBeacon(beacon);
                        beaconToUse.storedProximity = oldProximity;
                        beaconToUse.storedDistance = oldDistance;

                        outerInstance.beaconsByKey.put(key, beaconToUse);
                    }

                    // This local list hides the regions field inside the loop.
                    final ArrayList<ElderexBeaconRegion> regions = outerInstance.regionsForBeacon(beaconToUse);

                    for (ElderexBeaconRegion r: regions)
                    {
                        // Areas not yet active are activated through activateArea.
                        if (outerInstance.isAreaActive(r) == false)
                        {
                            outerInstance.activateArea(r);
                        }
                        // One code-3 transition per matching region per beacon: a beacon that lies
                        // in two regions queues two.
                        transitions.add(new RegionTransition(3, r, beaconToUse));
                    }
                }

                // Collections.sort is stable, so transitions of equal priority keep their queue
                // order and entries from the first loop stay ahead of the per-beacon ones.
                Collections.sort(transitions);

                for(RegionTransition t: transitions)
                {
                    // Dispatch starts only after the whole batch has been queued and sorted.
                    outerInstance.dispatchEvent(t.kind, t.region, t.beacon);
                }
            }
            catch (Exception e)
            {
                Logger.d("ElderexBeaconManager", "Caught an exception while handling ranged beacons", e);
            }

            return null;
        }

        /**
         * Bubble sort in place by ascending distance, returning the same list. Distances 3, 1, 2
         * become 1, 3, 2 after the first pass and 1, 2, 3 after the second.
         */
        private List<ElderexBeacon> sortByDistance(List<ElderexBeacon> data)
        {
            for (int i = 0; i < data.size() - 1; i++)
            {
                for (int j = 1; j < data.size() - i; j++)
                {
                    if (data.get(j - 1).getDistance() > data.get(j).getDistance())
                    {
                        ElderexBeacon aux = data.get(j - 1);
                        data.set(j - 1, data.get(j));
                        data.set(j, aux);
                    }
                }
            }

            return data;
        }

        private void mergeBeacons(ArrayList<ElderexBeacon> beacons) {
            if (recentBeacons == null) {
                // The first batch's list becomes recentBeacons itself and is not pruned on that
                // call.
                recentBeacons = beacons;
            } else {
                if (beacons != null) {
                    for (ElderexBeacon beacon : beacons) {
                        // contains and indexOf use ElderexBeacon.equals; a match is replaced by
                        // the newer object at the same position, and anything else is appended.
                        if (!recentBeacons.contains(beacon)) {
                            recentBeacons.add(beacon);
                        } else {
                            int index = recentBeacons.indexOf(beacon);
                            recentBeacons.set(index, beacon);
                        }
                    }
                }

                synchronized (recentBeacons) {
                    Iterator<ElderexBeacon> it = getOuter().recentBeacons.iterator();
                    while (it.hasNext()) {
                        ElderexBeacon beacon = it.next();
                        // Entries whose last sighting is more than 5000 ms old are removed: one
                        // seen 6 s ago goes, one seen 4 s ago stays.
                        long cutoff = System.currentTimeMillis() - 5000;
                        if (beacon.getLastSeen().getTime() < cutoff) {
                            it.remove();
                        }
                    }
                }
            }
        }

        private void notifyRangedBeacons(List<ElderexBeacon> beacons)
        {
            // The notifiers get a copy, so later merges do not change the list they were handed.
            ArrayList<ElderexBeacon> beaconList = new ArrayList<ElderexBeacon>();
            for (ElderexBeacon b: beacons)
            {
                beaconList.add(b);
            }

            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The notifier list is read when the runnable runs on the main thread, not
                    // when it was posted.
                    for (Object notifier : rangedBeaconsNotifiers)
                    {
                        ((ElderexRangedBeaconsNotifier) notifier).didRangeBeacons(beaconList);
                    }
                }
            });
        }

        private BeaconManager getOuter()
        {
            return BeaconManager.this;
        }
    }

    /**
     * Rule event waiting to be dispatched after a ranging batch, ordered by the integer priority
     * of the region's first rule. A region without rules, or whose priority does not parse as an
     * int, sorts last.
     */
    static final class RegionTransition implements Comparable
    {
        /**
         * Event code handed to dispatchEvent. Ranging queues 1 for a UUID's first beacon and 3 for
         * each region a beacon lies in; codes 2 and 4 are dispatched directly by ExitTimerTask and
         * removeBeacons.
         */
        int kind;
        ElderexBeaconRegion region;
        ElderexBeacon beacon;

        public RegionTransition(int kind, ElderexBeaconRegion region, ElderexBeacon beacon)
        {
            this.kind = kind;
            this.region = region;
            this.beacon = beacon;
        }

        @Override
        public String toString() {
            // Shows the first rule's priority as its raw string, together with the kind and the
            // area id.
            return String.format("(priority \"%s\") (transitionKind \"%s\") (area \"%s\") ", ((ElderexRule) new ArrayList(region.mRules).get(0)).antecedant().priority(), this.kind, region.id());
        }

        @Override
        public int hashCode() {
            return 37 + region.hashCode() + kind + this.beacon.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RegionTransition)) return false;

            RegionTransition transition = (RegionTransition) other;
            // Two transitions count as equal when the first rules of their regions have priorities
            // that parse to the same int, whatever their kinds or beacons.
            return Integer.parseInt(((ElderexRule) new ArrayList(this.region.mRules).get(0)).antecedant().priority()) == Integer.parseInt(((ElderexRule) new ArrayList(transition.region.mRules).get(0)).antecedant().priority());
        }

        @Override
        public int compareTo(Object another) {
            RegionTransition t = (RegionTransition) another;
            // Lower numbers come first: priorities 1 and 5 dispatch 1 before 5, and a priority
            // that does not parse maps to Integer.MAX_VALUE and goes last.
            int thisp = priority(this.region);
            int thatp = priority(t.region);

            if (thisp == thatp) return 0;
            if (thisp > thatp) return 1;
            return -1;
        }

        /** The priority of the region's first rule; none, or one that is not a number, sorts last. */
        private static int priority(ElderexBeaconRegion region) {
            try {
                return Integer.parseInt(((ElderexRule) new ArrayList(region.mRules).get(0)).antecedant().priority());
            } catch (RuntimeException e) {
                return Integer.MAX_VALUE;
            }
        }

    }

    /**
     * True when a beacon with the same UUID, major and minor key is already in beaconsByKey.
     */
    private synchronized boolean isKnownBeacon(UBeacon beacon)
    {
        String key = BeaconManager.buildKey(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor());
        ElderexBeacon elderexBeacon = this.beaconsByKey.get(key);
        if (elderexBeacon != null)
        {
            return true;
        }
        return false;
    }

    /**
     * True when any known beacon matches the region by matches(); removeBeacons uses it to decide
     * whether to deactivate the region.
     */
    public final boolean hasBeaconInRegion(ElderexBeaconRegion r)
    {
        Collection<ElderexBeacon> values = beaconsByKey.values();
        for (ElderexBeacon beacon: values)
        {
            if (r.matches(beacon))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the regions that a ranged beacon falls into, using the matching rule set by
     * antiHackingProtocol; the list is empty when no regions are loaded.
     */
    private ArrayList<ElderexBeaconRegion> regionsForBeacon(ElderexBeacon beacon)
    {
        ArrayList<ElderexBeaconRegion> regionsForBeacon = new ArrayList<ElderexBeaconRegion>();

        if (regions != null)
        {
            // With rotating advertisement, the region's major is rebuilt from the beacon's high
            // major byte and low minor byte. Major 0x12AB with minor 0x34CD gives 0x12CD. The
            // region's minor is not compared. A region without a major has nothing to check the
            // beacon against and gets only its UUID-wide entry and exit.
            if (antiHackingProtocol.equalsIgnoreCase("rotating_advertisement"))
            {
                for (ElderexBeaconRegion region: regions)
                {
                    if (region.proximityUUID().equalsIgnoreCase(beacon.getProximityUUID()) && region.major() != null && region.major() == ((beacon.getMajor() & 0xFF00) | (beacon.getMinor() & 0xFF)))
                    {
                        regionsForBeacon.add(region);
                    }
                }
            }
            else
            {
                for (ElderexBeaconRegion region: regions)
                {
                    // Regions with both major and minor need an exact match. Otherwise a missing
                    // major or minor matches any value, as in matches().
                    if (region.major() != null && region.minor() != null)
                    {
                        if (region.proximityUUID().equalsIgnoreCase(beacon.getProximityUUID()) && region.major() == beacon.getMajor() && region.minor() == beacon.getMinor())
                        {
                            regionsForBeacon.add(region);
                        }
                    }
                    else
                    {
                        if (region.matches(beacon))
                        {
                            regionsForBeacon.add(region);
                        }
                    }
                }
            }
        }

        return regionsForBeacon;
    }

    /**
     * Every region whose proximity UUID equals the given one ignoring case; used for UUID-wide
     * entries and by the exit timer.
     */
    ArrayList<ElderexBeaconRegion> regionsForUuid(String uuid)
    {
        ArrayList<ElderexBeaconRegion> regionsForBeacon = new ArrayList<ElderexBeaconRegion>();

        if (regions != null)
        {
            for (ElderexBeaconRegion region: regions)
            {
                if (region.proximityUUID().equalsIgnoreCase(uuid))
                {
                    regionsForBeacon.add(region);
                }
            }
        }

        return regionsForBeacon;
    }

    /**
     * Runs the region's rules against one event code. Under rotating_advertisement with a beacon,
     * the beacon's CRC must first match a payload for today, tomorrow or yesterday. The event kind
     * then comes from the code alone for a UUID-wide region, or from the rule and beacon
     * otherwise. Each rule that yields a kind gets a notification and an event that the region
     * handles.
     */
    final void dispatchEvent(int eventCode, ElderexBeaconRegion region, ElderexBeacon beacon)
    {
        // The rules are copied before the loop.
        ArrayList<ElderexRule> rules = new ArrayList<ElderexRule>(region.mRules);

        for (ElderexRule rule: rules)
        {
            // The CRC check applies only under rotating_advertisement and only with a beacon;
            // exit-timer events, which carry no beacon, skip it.
            if (antiHackingProtocol.equalsIgnoreCase("rotating_advertisement") && beacon != null)
            {
                // The beacon's CRC must match the payload of today, tomorrow or yesterday
                int major = region.mMajor;
                String sharedSecret = region.mSharedSecret;
                String serialNumber = region.mSerialNumber;
                int crc16 = beacon.getCrc16();

                Calendar calendarToday = Calendar.getInstance();
                int year = calendarToday.get(Calendar.YEAR);
                // Calendar months count from 0, so one is added for the payload and subtracted
                // again when the date is set.
                int month = calendarToday.get(Calendar.MONTH) + 1;
                int day = calendarToday.get(Calendar.DATE);

                boolean matches;
                if (RequestParams.encodeBeaconPayload(year, month, day, major, sharedSecret, serialNumber) == crc16)
                {
                    matches = true;
                }
                else
                {
                    // The calendar is lenient, so an overflowing day rolls over: on 31 December,
                    // day 32 becomes 1 January of the next year.
                    calendarToday.set(year, month - 1, day + 1);
                    if (RequestParams.encodeBeaconPayload(calendarToday.get(Calendar.YEAR), calendarToday.get(Calendar.MONTH) + 1, calendarToday.get(Calendar.DATE), major, sharedSecret, serialNumber) == crc16)
                    {
                        matches = true;
                    }
                    else
                    {
                        // Day 0 rolls back the same way: on 1 March it becomes the last day of
                        // February.
                        calendarToday.set(year, month - 1, day - 1);
                        matches = RequestParams.encodeBeaconPayload(calendarToday.get(Calendar.YEAR), calendarToday.get(Calendar.MONTH) + 1, calendarToday.get(Calendar.DATE), major, sharedSecret, serialNumber) == crc16;
                    }
                }

                if (matches == false)
                {
                    // A failed check returns from the whole method, so the region's later rules
                    // are not tried either.
                    return;
                }
            }

            int kind;

            // A region with neither major nor minor takes its kind from the code alone; any other
            // region has its kind decided by the rule and the beacon.
            if (region.major() == null && region.minor() == null)
            {
                kind = ElderexBeaconRegion.kindFromCode(eventCode);
            }
            else
            {
                kind = ElderexBeaconRegion.evaluateProximityEvent(eventCode, rule, beacon);
            }

            // A kind of -1 means no event for this rule; nothing is built for it.
            if (kind != -1)
            {
                ElderexRule.Action action = rule.getAction();
                action.getPayload();

                final String alertTitle;
                if (action.alertTitle != null) {
                    alertTitle = action.alertTitle;
                } else {
                    // cache the alert title
                    action.alertTitle = action.payload.optString("alertTitle", null);
                    alertTitle = action.alertTitle;
                }

                // The notification carries the cached title, the action's payload and URL
                // templates and the app icon; the event wraps it with the kind, region, rule and
                // beacon.
                ElderexNotification notification = new ElderexNotification(alertTitle, action.getPayload(), ElderexSDK.getAppIconResId(context), action.webPageUrlTemplate(), action.passbookUrlTemplate(), action.serverNotificationUrlTemplate(), action.getDeepLinkUrlTemplate(), context);
                com.elderex.sdk.implementation.ElderexBeaconRegionEvent event = new com.elderex.sdk.implementation.ElderexBeaconRegionEvent(kind, region, rule, beacon, notification);

                region.handleEvent(event);
            }
        }
    }

    /**
     * Logs a region-level item for a whole UUID, without major or minor.
     */
    private void logRegionEvent(String uuid, LogTriggerEventEnum triggerEvent){
        LogItem logItem = new LogItem(LogTypeEnum.region, triggerEvent, LogAreaTypeEnum.beacon, this.sdk.getDeviceUuid());
        logItem.getData().setProximityUUID(uuid);
        CollectLogData.addLog(this.context, logItem);
    }

    /**
     * Logs an action taken for a beacon area and rule, tagged with the device UUID.
     */
    private void logActionEvent(LogActionTypeEnum actionEvent, String areaId, String ruleId){
        LogItem logItem = new LogItem(LogTypeEnum.action, actionEvent, this.sdk.getDeviceUuid());
        logItem.getData().setForTypeAction(actionEvent, LogAreaTypeEnum.beacon, areaId);
        logItem.getData().setRuleId(ruleId);
        CollectLogData.addLog(this.context, logItem);
    }

    /**
     * String.valueOf turns a missing major or minor into the text null in the log.
     */
    private void logViewEvent(String proximityUuid, LogTriggerEventEnum triggerEvent, Integer major, Integer minor){
        LogItem logItem = new LogItem(LogTypeEnum.view, triggerEvent, LogAreaTypeEnum.beacon, this.sdk.getDeviceUuid());
        logItem.getData().setProximityUUID(proximityUuid);
        logItem.getData().setMajor(String.valueOf(major));
        logItem.getData().setMinor(String.valueOf(minor));
        CollectLogData.addLog(this.context, logItem);
    }


    /**
     * Handles beacons that were not seen for too long: they leave beaconsByKey and dispatch code 4
     * to every region they were in. Regions with no beacon left are deactivated, and each UUID
     * with no beacon left loses its entry and gets a delayed exit timer. Each beacon also raises
     * areaExited. It runs on the wipe thread.
     */
    void removeBeacons(ArrayList<ElderexBeacon> beacons)
    {
        BeaconManager outerInstance = BeaconManager.this;

        outerInstance.updateLocation(getLastKnownLocation());

        Set<ElderexBeaconRegion> involvedRegions = new HashSet<ElderexBeaconRegion>();
        for (ElderexBeacon beacon: beacons)
        {
            String key = BeaconManager.buildKey(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor());
            outerInstance.beaconsByKey.remove(key);

            ArrayList<ElderexBeaconRegion> regions = regionsForBeacon(beacon);
            // Regions are sorted by their natural order, so one beacon's exit events go out in
            // that order.
            Collections.sort(regions);
            for (ElderexBeaconRegion r: regions)
            {
                dispatchEvent(4, r, beacon);
                involvedRegions.add(r);
            }
        }

        // Deactivation waits until all beacons are removed, so hasBeaconInRegion sees the final
        // map; two beacons of one region removed together deactivate it once.
        for (ElderexBeaconRegion region: involvedRegions)
        {
            if (outerInstance.isAreaActive(region) && outerInstance.hasBeaconInRegion(region) == false)
            {
                outerInstance.deactivateArea(region);
            }
        }

        Collection<UuidEntry> uuidEntryValues = outerInstance.uuidEntries.values();

        // Iteration over ConcurrentHashMap values is weakly consistent, so removing entries inside
        // the loop does not throw.
        for (UuidEntry uuidEntry:uuidEntryValues)
        {
            String uuid = uuidEntry.uuid;
            boolean uuidExistsInBeaconsByKey = false;
            Collection<ElderexBeacon> beaconValues = outerInstance.beaconsByKey.values();
            for (ElderexBeacon beacon: beaconValues)
            {
                if (beacon.getProximityUUID().equalsIgnoreCase(uuid))
                {
                    uuidExistsInBeaconsByKey = true;
                    break;
                }
            }

            if (uuidExistsInBeaconsByKey == false)
            {
                // The entry is looked up again; a timer is armed only if it is still present,
                // while on_exit is logged either way.
                UuidEntry entry = outerInstance.uuidEntries.get(uuid);
                if (entry != null)
                {
                    outerInstance.uuidEntries.remove(uuid);

                    Timer timer = new Timer();
                    outerInstance.exitTimers.put(uuid, timer);
                    // The exit fires regionExitMinDelay minutes later: a value of 2 gives 120 s, so
                    // 120000 ms, and 0 fires at once. A beacon of the UUID seen first cancels it.
                    long seconds = outerInstance.sdk.regionExitMinDelay * 60L;
                    timer.schedule(new ExitTimerTask(outerInstance, uuid, timer), seconds * 1000);
                }
                // Logged once for each UUID that has no known beacon left.
                logRegionEvent(uuid, LogTriggerEventEnum.on_exit);
            }
        }

        for (ElderexBeacon beacon: beacons)
        {
            // areaExited always gets a region built from the beacon's ids, even when areaEntered
            // was given a stored region.
            ElderexBeaconRegion defaultRegion = new ElderexBeaconRegion(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor());
            outerInstance.areaExited(defaultRegion);
        }
    }

    /**
     * Joins UUID, major and minor with slashes and writes a missing part as nothing: U, 5, 7 give
     * U/5/7, and a null major gives U//7.
     */
    public static String buildKey(String uuid, Integer major, Integer minor) {
        return String.format("%s/%s/%s", uuid, major == null ? "" : major, minor == null ? "" : minor);
    }

    /**
     * B tags the metadata stored with each fetched beacon set.
     */
    @Override
    public final String getKeyPrefix() {
        return "B";
    }

    @Override
    protected final String getAreaTag() {
        return "uBeacon";
    }

    @Override
    protected final String getMonitorAction() {
        return "com.elderex.sdk.service.ElderexService.action.START_MONITORING_BEACONS";
    }

    @Override
    protected final String getStopAction() {
        return "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_BEACONS";
    }

    @Override
    public final String getQueryPath() {
        return "/u_beacons/query.json?";
    }

    public static String getApplicationsQueryPath() {
        return "/u_applications/query.json?";
    }

    /**
     * Age in milliseconds after which the wipe thread removes a beacon; 30000 by default.
     */
    public long lastSeenTimeoutMs = 30000;

    /**
     * Nothing happens when the monitor reports it is ready.
     */
    public void onMonitorReady()
    {
    }

    /**
     * Batches for regions this manager did not register are ignored.
     */
    public void rangedBeacons(Region region, Collection<Beacon> collection)
    {
        if (isRegionMonitored(region.getUniqueId()))
        {
            try
            {
                // SERIAL_EXECUTOR runs tasks one at a time in submission order, so ranging batches
                // never overlap one another.
                new RangingTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new List[]{(List) collection});
            }
            catch (RejectedExecutionException e)
            {
                // The executor may reject the task; this batch is skipped
            }
        }
    }

    /**
     * Compares the monitor's unique id, the ContextualInteractionsRegion_ string, exactly.
     */
    private boolean isRegionMonitored(String uniqueId)
    {
        for (Region r: monitoredRegions)
        {
            if (r.getUniqueId().equals(uniqueId))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Entered regions are kept, so the start and stop cleanups stop them too.
     */
    public void enteredRegion(Region region)
    {
        if(region != null && isRegionMonitored(region.getUniqueId()))
        {
            insideRegions.add(region);
            if (BatteryReporter.peekInstance() != null)
            {
                BatteryReporter batteryReporter = BatteryReporter.peekInstance();
                if (batteryReporter.enabled) {
                    JSONObject obj = new JSONObject();
                    try
                    {
                        obj.put("type", "RANGING_STARTED");
                        obj = BatteryReporter.addTimestamps(obj);
                        obj.put("uuid", region.getId1().toString());
                        obj.put("major", region.getId2().toInt());
                        obj.put("minor", region.getId3().toInt());
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    new DumpFileTask().execute(obj);
                }
            }
        }
    }

    /**
     * Hashes the ASCII bytes of the text with SHA-1 and writes the digest as lower-case hex, two
     * digits per byte; either failure is logged and returns an empty string.
     */
    private static String sha1Hex(String str) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Logger.d("ElderexBeaconManager", "Application request produced an error while validating verification key", e);
            return "";
        }
        try {
            md.update(str.getBytes("ASCII"));
        } catch (UnsupportedEncodingException e) {
            Logger.d("ElderexBeaconManager", "Couldn't get data from input to generate SHA-1 hash", e);
            return "";
        }
        byte[] digest = md.digest();
        StringBuffer hexStr = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps two with any
            // leading zero: byte 0x0A gives 0x10A, text 10a, then 0a.
            hexStr.append(Integer.toString((digest[i] & 0xFF) + 0x100, 16).substring(1));
        }
        return hexStr.toString();
    }

    /**
     * Removes a reported region from insideRegions only when an inside region with the same UUID
     * text is found.
     */
    public void exitedRegion(Region region)
    {
        if(region != null && isRegionMonitored(region.getUniqueId()))
        {
            Iterator<Region> iter = insideRegions.iterator();
            boolean alreadyIn = false;
            while (iter.hasNext()) {
                Region next = iter.next();
                if (next.getId1().toString() != null && next.getId1().toString().equals(region.getId1().toString()))
                {
                    alreadyIn = true;
                    break;
                }
            }
            if (alreadyIn)
            {
                insideRegions.remove(region);
                if (BatteryReporter.peekInstance() != null)
                {
                    BatteryReporter batteryReporter = BatteryReporter.peekInstance();
                    if (batteryReporter.enabled) {
                        JSONObject obj = new JSONObject();
                        try
                        {
                            obj.put("type", "RANGING_STOPPED");
                            obj = BatteryReporter.addTimestamps(obj);
                            obj.put("uuid", region.getId1().toString());
                            obj.put("major", region.getId2().toInt());
                            obj.put("minor", region.getId3().toInt());
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        new DumpFileTask().execute(obj);
                    }
                }
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Passing false stops periodic dumping and turns reporting off. Passing true deletes the old
     * dump file every time, and starts periodic dumping only when reporting is off and external
     * storage is mounted.
     */
    public final void setDumpFileEnabled(boolean enabled)
    {
        if (enabled)
        {
            BatteryReporter batteryReporter = BatteryReporter.getInstance(context);
            new File(Environment.getExternalStorageDirectory(), "ElderexSDKActivityDumpFile.json").delete();
            if (!batteryReporter.enabled && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                // The handler and runnable are created once and kept across later disable and
                // enable calls.
                if (batteryReporter.handler == null)
                {
                    batteryReporter.handler = new Handler(Looper.getMainLooper());
                }
                if (batteryReporter.batteryRunnable == null)
                {
                    batteryReporter.batteryRunnable = new BatteryRunnable(batteryReporter);
                }
                batteryReporter.handler.post(batteryReporter.batteryRunnable);
                batteryReporter.enabled = true;
            }
        }
        else if (BatteryReporter.peekInstance() != null && BatteryReporter.peekInstance().enabled)
        {
            BatteryReporter batteryReporter = BatteryReporter.peekInstance();
            // Only the posted runnable is removed; the handler and runnable objects are kept for
            // the next enable.
            batteryReporter.handler.removeCallbacks(batteryReporter.batteryRunnable);
            batteryReporter.enabled = false;
        }
    }

    public final void setDumpInterval(long interval)
    {
        BatteryReporter.getInstance(context);
        BatteryReporter.setReportIntervalMs(interval);
    }

    /**
     * False below API level 18 (JELLY_BEAN_MR2) without checking anything; from that level it is
     * true only when the package manager reports FEATURE_BLUETOOTH_LE.
     */
    private boolean isBluetoothLeSupported()
    {
        boolean supported = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            boolean hasBluetoothLe = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            if (hasBluetoothLe == false)
            {
                Logger.d("ElderexBeaconManager", "Bluetooth LE not supported by this device");
                supported = false;
            }
            else
            {
                supported = true;
            }
        }

        return supported;
    }

    /**
     * Zero when no regions are loaded.
     */
    @Override
    public final int getAreaCount()
    {
        if (regions != null)
        {
            return regions.size();
        }
        return 0;
    }

    @Override
    public final boolean isAutomaticRestartEnabled()
    {
        // Backed by the same preference that setAutomaticRestart writes; false when never set.
        return sdk.prefs.getBoolean("com.elderex.sdk.PREF_BEACONS_AUTO_RESTART_ENABLED", false);
    }

    /**
     * The flag is set and the listener added on every call, but a StartTask is launched only when
     * no start, registration, pending fetch or active monitoring is under way.
     */
    @Override
    public final void startMonitoring()
    {
        monitoring = true;

        // Start forwarding beacon events to this instance
        monitor.addEventListener(this);

        if (starting == false && registering == false && pendingRestart == false && monitoringActive == false)
        {
            new StartTask().execute();
        }
    }

    /**
     * Returns false when a deferred stop is already waiting. Otherwise it stops at once when
     * nothing is starting or registering, or hands the stop to a StopWaiter thread.
     */
    @Override
    public final boolean stopMonitoring()
    {
        if (stopping == false)
        {
            monitoring = false;

            // Stop forwarding beacon events to this instance
            monitor.removeEventListener(this);

            if (starting == false && registering == false)
            {
                // Queued on SERIAL_EXECUTOR, behind any ranging batches already waiting there.
                new MonitoringStopTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
            else
            {
                if (stopping == false)
                {
                    stopping = true;
                    // The waiter polls until the start or registration finishes and then queues
                    // the stop task.
                    new Thread(new StopWaiter(this), "Waiting to stop thread").start();
                }
                else
                {
                    return false;
                }
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Runs the base class first, then restores the settings written by ApplicationCallback, with
     * the field initialisers' defaults; verificationKey is read without a default.
     */
    @Override
    protected final void loadPreferences()
    {
        super.loadPreferences();
        antiHackingProtocol = getStringPreferenceWithDefault("anti_hacking_protocol", "none");
        serviceProximityUuid = getStringPreferenceWithDefault("service_proximity_uuid", "");
        secureProximityUuid = getStringPreferenceWithDefault("secure_proximity_uuid", "");
        normalProximityUuid = getStringPreferenceWithDefault("normal_proximity_uuid", "");
        verificationKey = getStringPreference("verification_key");
        maxDistanceMediumFar = getStringPreferenceWithDefault("max_distance_medium_far", "10.0");
    }

    private AreaFetchTask fetcher;

    /**
     * The fetch task is built on first use and reused after that; it pairs the region callback
     * with the application callback.
     */
    @Override
    public final AreaFetchTask getAreaFetchTask()
    {
        if (fetcher == null)
        {
            fetcher = new AreaFetchTask(this, new BeaconsFetcher(context, this, new BeaconsCallback(), new ApplicationCallback(context)), "BeaconRegion");

            this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" getFetcher: %s", fetcher.getAreaSource()));//$NON-NLS-1$
        }
        return fetcher;
    }

    /**
     * Returns a copy, or null while no regions are loaded.
     */
    @Override
    public final ArrayList getAreas()
    {
        if (regions != null)
        {
            return new ArrayList<ElderexBeaconRegion>(regions);
        }
        return null;
    }

    /**
     * Matches by id against the current regions; false when none are loaded.
     */
    @Override
    public final boolean isAreaMonitored(ElderexArea area)
    {
        String areaId = area.id();

        if (this.regions == null)
        {
            return false;
        }

        for (com.elderex.sdk.ElderexBeaconRegion region: this.regions)
        {
            if (areaId.equals(region.id()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Only beacon regions can be active here; any other area returns false.
     */
    @Override
    public final boolean isAreaActive(ElderexArea area)
    {
        if (area instanceof ElderexBeaconRegion)
        {
            if (super.isAreaActive(area))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the preference that isAutomaticRestartEnabled reads.
     */
    @Override
    public final void setAutomaticRestart(boolean enabled)
    {
        SharedPreferences.Editor editor = sdk.prefs.edit();
        editor.putBoolean("com.elderex.sdk.PREF_BEACONS_AUTO_RESTART_ENABLED", enabled);
        editor.commit();
    }

    /**
     * Logs a notify_server action for the area and rule before the base class handles the URL;
     * always returns true.
     */
    @Override
    public final boolean notifyServer(URL url, com.elderex.sdk.implementation.ElderexArea area, ElderexRule rule)
    {
        this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" notifyServer(%s)", url) + "delegate = " + (this.delegate != null ? "true":"false"));
        logActionEvent(LogActionTypeEnum.notify_server, area.id(), rule.id());
        super.notifyServer(url, area, rule);

        return true;
    }

    /**
     * An exception from the base class or delegate is logged, and the method then returns false.
     */
    @Override
    public final boolean notifyStatusChanged(int newStatus)
    {
        this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" statusChanged(%s)", newStatus));

        boolean retval = false;

        try
        {
            retval = super.notifyStatusChanged(newStatus);
        }
        catch (Exception e)
        {
            Logger.d("ElderexBeaconManager", String.format("Caught exception in %s.statusChanged(%s)", this.delegate, newStatus), e);
        }

        return retval;
    }

    /**
     * Exceptions from the base call are logged, not rethrown.
     */
    @Override
    public final void notifyPositionChanged(Location location)
    {
        try
        {
            super.notifyPositionChanged(location);
        }
        catch (Exception e)
        {
            Logger.d("ElderexBeaconManager", String.format("Caught an exception in %s.positionChanged(%s)", this.delegate, location), e);
        }
    }

    /**
     * Areas that are not beacon regions are refused and false is returned.
     */
    @Override
    protected final boolean activateArea(com.elderex.sdk.implementation.ElderexArea area)
    {
        if (area instanceof ElderexBeaconRegion == false)
        {
            return false;
        }
        super.activateArea(area);
        return true;
    }

    @Override
    protected final boolean deactivateArea(com.elderex.sdk.implementation.ElderexArea area)
    {
        if (area instanceof ElderexBeaconRegion == false)
        {
            return false;
        }
        super.deactivateArea(area);
        return true;
    }

    /**
     * Records the entry, tells the base class and logs an on_entry view. An exception from the
     * base call also skips the view log, since both share one try.
     */
    private void areaEntered(ElderexBeaconRegion r)
    {
        this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" areaEntered(proximityUUID: %s)", r.proximityUUID()) + "delegate = " + (this.delegate != null ? "true":"false"));
        if (BatteryReporter.peekInstance() != null) {
            BatteryReporter batteryReporter = BatteryReporter.peekInstance();
            if (!(r instanceof ElderexGeofence) && r instanceof com.elderex.sdk.ElderexBeaconRegion) {
                com.elderex.sdk.ElderexBeaconRegion beaconRegion = r;
                if (batteryReporter.enabled)
                {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("type", "ELDEREX_AREA_ENTERED");
                        obj = BatteryReporter.addTimestamps(obj);
                        obj.put("uuid", beaconRegion.proximityUUID());
                        obj.put("major", beaconRegion.major());
                        obj.put("minor", beaconRegion.minor());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new DumpFileTask().execute(obj);
                }
            }
        }
        try
        {
            super.notifyAreaEntered(r);
            logViewEvent(r.proximityUUID(),LogTriggerEventEnum.on_entry, r.major(), r.minor());
        }
        catch (Exception e)
        {
            Logger.d("ElderexBeaconManager", String.format("Caught an exception in %s.areaEntered(%s)", this.delegate, r), e);
        }
    }

    /**
     * Mirror of areaEntered for leaving: record, base call and on_exit view log.
     */
    private void areaExited(ElderexBeaconRegion r)
    {
        this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" areaExited(proximityUUID: %s)", r.proximityUUID()) + "delegate = " + (this.delegate != null ? "true":"false"));
        if (BatteryReporter.peekInstance() != null) {
            BatteryReporter batteryReporter = BatteryReporter.peekInstance();
            if (!(r instanceof ElderexGeofence)) {
                com.elderex.sdk.ElderexBeaconRegion beaconRegion = r;
                if (batteryReporter.enabled)
                {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("type", "ELDEREX_AREA_EXITED");
                        obj = BatteryReporter.addTimestamps(obj);
                        obj.put("uuid", beaconRegion.proximityUUID());
                        obj.put("major", beaconRegion.major());
                        obj.put("minor", beaconRegion.minor());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new DumpFileTask().execute(obj);
                }
            }
        }
        try
        {
            super.notifyAreaExited(r);
            logViewEvent(r.proximityUUID(), LogTriggerEventEnum.on_exit, r.major(), r.minor());
        }
        catch (Exception e)
        {
            Logger.d("ElderexBeaconManager", String.format("Caught an exception in %s.areaExited(%s)", this.delegate, r), e);
        }
    }

    /**
     * The event is passed through personalizeEvent before the base class sees it; exceptions are
     * logged.
     */
    @Override
    public final void notifyRuleFired(ElderexEvent event, ElderexRule rule)
    {
        this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" ruleFiredForEvent(%d)", event.eventKind()) + "delegate = " + (this.delegate != null ? "true":"false"));
        ElderexEvent personalizedEvent = personalizeEvent(event);
        try
        {
            super.notifyRuleFired(personalizedEvent, rule);
        }
        catch (Exception e)
        {
            Logger.d("ElderexBeaconManager", String.format("Caught an exception in %s.ruleFiredForEvent(%s)", this.delegate, personalizedEvent), e);
        }
    }

    @Override
    public final void notifyUserForEvent(ElderexEvent event, ElderexRule rule)
    {
        this.sdk.writeDebugLog("ElderexBeaconManager" + String.format(" notifyUserForEvent(%d)", event.eventKind()) + "delegate = " + (this.delegate != null ? "true":"false"));
        // Only beacon-region events produce a rule-fired record, and proximity is added only when
        // the event carries a beacon.
        if (BatteryReporter.peekInstance() != null) {
            BatteryReporter batteryReporter = BatteryReporter.peekInstance();
            if (!(event instanceof ElderexGeofenceEvent)) {
                if (event instanceof ElderexBeaconRegionEvent) {
                    ElderexBeaconRegionEvent beaconEvent = (ElderexBeaconRegionEvent) event;
                    if (batteryReporter.enabled) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("type", "ELDEREX_RULE_FIRED");
                            obj = BatteryReporter.addTimestamps(obj);
                            obj.put("name", beaconEvent.area().name());
                            if (beaconEvent.beacon() != null) {
                                obj.put("proximity", beaconEvent.beacon().getProximity());
                            }
                            obj.put("uuid", beaconEvent.beaconRegion().proximityUUID());
                            obj.put("major", beaconEvent.beaconRegion().major());
                            obj.put("minor", beaconEvent.beaconRegion().minor());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new DumpFileTask().execute(obj);
                    }
                }
            }
        }
        // With a delegate set, the user notification is left to it and logged here; otherwise, or
        // for a custom event-handling delegate, the base class notifies.
        ElderexEvent personalizedEvent = personalizeEvent(event);
        ElderexAreaDelegate delegate = this.delegate;
        if (delegate != null && !(delegate instanceof ElderexCustomEventHandlingAreaDelegate))
        {
            logActionEvent(LogActionTypeEnum.notify_user, personalizedEvent.area().id(), rule.id());
            delegate.notifyUserForEvent(personalizedEvent);
        }
        else
        {
            super.notifyUserForEvent(personalizedEvent, rule);
        }
    }
}
