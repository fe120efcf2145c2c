/*
 * Tracks geofence areas through Google Play services. A single shared manager connects a
 * GoogleApiClient and registers the stored areas, plus one exit-only catch-all fence, with the
 * geofencing API. It then turns transition intents delivered to ElderexService back into enter and
 * exit delegate calls and per-rule events. Fused location updates feed the inherited position, and
 * whenever that position is no longer within half the fetched radius of the fetched center, method
 * e is invoked on networkListener by reflection. The nested response listener parses server
 * downloads and writes geofences and their metadata to the database in one transaction. The
 * requestPending flag, guarded by the instance lock, lets only one connect, add or remove request
 * be outstanding, and shouldReconnect decides whether a dropped client is rebuilt five seconds
 * later.
 */
package com.elderex.sdk.implementation;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexAreaDelegateNotifyUserForEventCallback;
import com.elderex.sdk.ElderexDelayedCustomEventHandlingAreaDelegate;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dto.GeofencesResponse;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTriggerEventEnum;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.ReflectionHelper;
import com.elderex.sdk.obfuscated.ResponseListener;
import com.elderex.sdk.obfuscated.AreaStore;
import com.elderex.sdk.obfuscated.JsonParser;
import com.elderex.sdk.obfuscated.ParseException;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.service.ElderexService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * This class manages geofencing related services.
 */
public class ElderexGeofenceManager extends AreaManager implements GoogleApiClient.ConnectionCallbacks,
                                                                            GoogleApiClient.OnConnectionFailedListener,
                                                                            ResultCallback<Result>,
                                                                            LocationListener {
    // log messages go through the logger class com.elderex.sdk.obfuscated.B, looked up by reflection
    private static final String TAG = "elderex.ElderexGeofenceManager";

    // --------------------------------------------------------------------------------------------

    /**
     * Return list of monitored regions
     * @return
     *      list of monitored regions
     */
    public List<com.elderex.sdk.ElderexGeofence> geofences () {
        // Builds a new ArrayList from the store's areas, so callers can reorder or trim the
        // returned list without altering the list areaStore handed out.
        return new ArrayList<>(areaStore.getAreas());
    }

    @Override
    public List<com.elderex.sdk.ElderexArea> areas () {
        // Same copy as geofences(), returned under the base area type that the parent contract
        // declares.
        return new ArrayList<>(areaStore.getAreas());
    }

    @Override
    public boolean areaIsMonitored ( com.elderex.sdk.ElderexArea area ) {
        // Only ElderexGeofence ids are matched; any other area type is never monitored here.
        if ( !(area instanceof ElderexGeofence) ) {
            return false;
        }
        // Linear scan of the stored geofences by id equality; the first match answers true, so the
        // cost grows with the number of stored areas.
        for ( ElderexGeofence geofence: areaStore.getAreas() ) {
            if ( geofence.id().equals(area.id()) )
                return true;
        }
        return false;
    }

    @Override
    public boolean areaIsActive(com.elderex.sdk.ElderexArea area) {
        // Any area that is not an ElderexGeofence reports inactive without consulting the parent's
        // state.
        if ( !(area instanceof ElderexGeofence) ) {
            return false;
        }
        return super.areaIsActive(area);
    }
    // --------------------------------------------------------------------------------------------

    /**
     * @return
     *      null upon success, the area manager error otherwise
     */
    @Override
    public Error start() {
        Error error =null;
        // Calling start while already monitoring is a no-op that reports success (null) and leaves
        // monitoringStarted untouched.
        if (isMonitoring()) return null;

        // googleServiceIsAvailable also refreshes playServicesStatus, and the else branch reads
        // that refreshed code to build its error text.
        if ( googleServiceIsAvailable() ) {
            error = super.start();
        } else {
            error = new Error(GooglePlayServicesUtil.getErrorString(playServicesStatus));
            String logMessage = String.format("%s monitoring not started for error %s", serviceTitle(), error);
            try {
                // The message goes to static method a of a class loaded by name; if the reflective
                // call itself throws, the cause of that throwable is rethrown unchecked through
                // rethrow.
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class)
                        .invoke(null, TAG, logMessage);
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
        }
        // monitoringStarted becomes true only when no error was produced, which covers both
        // super.start() returning null and the services check passing.
        monitoringStarted = (null == error);
        return error;
    }

    /**
     * @return
     *      what this type of area manager tells external entities this manager handles
     */
    @Override
    public String managerKey() {
        // The key also names the metadata row: the response listener creates Metadata with it and
        // receivedNewAreas reads areaStore.getMetadata with it, so changing "G" detaches
        // previously saved metadata.
        return "G";
    }

    /**
     * @return
     *      title of geofencing service used in log messages
     */
    @Override
    protected final String serviceTitle () {
        // Used inside log messages such as the one start() builds when services are unavailable.
        return "uGeofence";
    }

    /**
     * @return
     *      action string that starts monitoring this type of areas
     */
    @Override
    protected final String startMonitoringAction () {
        // Paired with stopMonitoringAction; both are action strings on ElderexService.
        return "com.elderex.sdk.service.ElderexService.action.START_MONITORING_GEOFENCES";
    }

    // --------------------------------------------------------------------------------------------

    /**
     * @return
     *      true if the area is a geofence
     */
    @Override
    protected final boolean handleAreaEntered ( ElderexArea area ) {
        // Non-geofence areas are left untouched and reported with false. Geofences run the parent
        // handling first, then the delegate call, which also adds an on_entry log item.
        if ( !(area instanceof ElderexGeofence) ) {
            return false;
        }
        super.handleAreaEntered(area);
        tellDelegateAreaEntered((ElderexGeofence)area);
        return true;
    }

    /**
     * @return
     *      true if the area is a geofence
     */
    @Override
    protected final boolean handleAreaExited ( ElderexArea area ) {
        // Mirror of handleAreaEntered: parent handling first, then tellDelegateAreaExited, which
        // adds an on_exit log item.
        if ( !(area instanceof ElderexGeofence) ) {
            return false;
        }
        super.handleAreaExited(area);
        tellDelegateAreaExited((ElderexGeofence) area);
        return true;
    }

    /**
     * Parent implementation wrapped to notify networkListener of changed position
     */
    @Override
    protected final void updatePosition ( Location position ) {
        // lastPosition keeps the position before the update, but the movement test below measures
        // the new position against areaCenter, not against lastPosition.
        lastPosition = currentPosition();
        // ...and then update the position
        super.updatePosition(position);
        if ( !isPositionUnchanged() ) {
            try {
                // Runs only when isPositionUnchanged is false, that is, with no known area center
                // or with the position at or beyond half the fetched radius; method e on
                // networkListener is called reflectively with no arguments.
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.n").getMethod("e").invoke(networkListener);
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
        }
    }

    /**
     * @return
     *      action string that disables monitoring this type of areas
     */
    @Override
    protected final String stopMonitoringAction () {
        // Counterpart of startMonitoringAction for the same service.
        return "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_GEOFENCES";
    }

    // --------------------------------------------------------------------------------------------

    private static ElderexGeofenceManager instance = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private ElderexGeofenceManager(Context context, ElderexSDK elderex){
        super(context,elderex);
    }

    /**
     * The first caller's context and sdk build the instance and later arguments are ignored.
     * Because the method itself is synchronized, creation happens once even with concurrent
     * callers.
     */
    public static synchronized ElderexGeofenceManager getInstance(final Context context, final ElderexSDK ubudy) {
        if ( instance == null ) {
            synchronized ( ElderexGeofenceManager.class ) {
                if ( instance == null ) {
                    instance = new ElderexGeofenceManager(context, ubudy);
                }
            }
        }
        return instance;
    }

    @Override
    public String elderexApiEntityPath() {
        // Relative path of the server query; it ends with '?' so parameters can follow directly.
        return "/u_geofences/query.json?";
    }

    @Override
    public boolean askDelegateStatusChanged(int status) {
        try {
            // A normal return passes the parent's answer through; only the exception path falls
            // through to false.
            return super.askDelegateStatusChanged(status);
        } catch (Exception e) {
            String logMessage = String.format(
                    "Caught exception in %s.statusChanged(%s)",
                    areaDelegate(),
                    status
            );
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class, Throwable.class)
                        .invoke(null, TAG, logMessage, e);
            } catch (Throwable reflectionError) {
                throw rethrow(reflectionError.getCause());
            }
        }
        return false;
    }

    @Override
    public void tellDelegatePositionChanged(Location position) {
        try {
            super.tellDelegatePositionChanged(position);
        } catch (Exception e) {
            String logMessage = String.format(
                    "Caught an exception in %s.positionChanged(%s)",
                    areaDelegate(),
                    position
            );
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class, Throwable.class)
                        .invoke(null, TAG, logMessage, e);
            } catch (Throwable reflectionError) {
                throw rethrow(reflectionError.getCause());
            }
        }
    }

    @Override
    public boolean askDelegateNotifyServer(URL notifyServerURL, ElderexArea area, ElderexRule rule) {
        // The notify_server log item is added before the parent call, so it is recorded even when
        // the parent call then throws; the method returns true whenever no exception escapes,
        // false after one.
        try {
            // LOG
            LogItem logItem = new LogItem(
                    LogTypeEnum.action,
                    LogActionTypeEnum.notify_server,
                    ElderexSDK.logSession());
            logItem.getData().setForTypeAction(LogActionTypeEnum.notify_server, LogAreaTypeEnum.geofence,
                    area.id());
            // A null rule throws here inside the try, which sends control to the logging catch and
            // a false result.
            logItem.getData().setRuleId(rule.id());
            CollectLogData.addLog(logItem);

            super.askDelegateNotifyServer(notifyServerURL, area, rule);
            return true;
        } catch (Exception e) {
            String logMessage = String.format(
                    "Caught an exception in %s.notifyServer(%s)",
                    areaDelegate(),
                    notifyServerURL
            );
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class, Throwable.class)
                        .invoke(null, TAG, logMessage, e);
            } catch (Throwable reflectionError) {
                throw rethrow(reflectionError.getCause());
            }
        }
        return false;
    }

    public void tellDelegateAreaEntered(ElderexGeofence region) {
        // The on_entry log item is added only when the parent notification returns normally; an
        // exception skips the log and is only reported.
        try {
            super.tellDelegateAreaEntered(region);
            // Log
            CollectLogData.addLog(new LogItem(LogTypeEnum.action, LogTriggerEventEnum.on_entry, LogAreaTypeEnum.geofence,
                    region.id(), ElderexSDK.logSession()));

        } catch (Exception e) {
            String logMessage = String.format(
                    "Caught an exception in %s.areaEntered(%s)",
                    areaDelegate(),
                    region
            );
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class, Throwable.class)
                        .invoke(null, TAG, logMessage, e);
            } catch (Throwable reflectionError) {
                throw rethrow(reflectionError.getCause());
            }
        }
    }

    public void tellDelegateAreaExited(ElderexGeofence region) {
        // Same pattern as tellDelegateAreaEntered: the on_exit item is logged only after the
        // parent call succeeds.
        try {
            super.tellDelegateAreaExited(region);
            // Log
            CollectLogData.addLog(new LogItem(LogTypeEnum.action, LogTriggerEventEnum.on_exit, LogAreaTypeEnum.geofence,
                    region.id(), ElderexSDK.logSession()));
        } catch (Exception e) {
            String logMessage = String.format(
                    "Caught an exception in %s.areaExited(%s)",
                    areaDelegate(),
                    region
            );
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class, Throwable.class)
                        .invoke(null, TAG, logMessage, e);
            } catch (Throwable reflectionError) {
                throw rethrow(reflectionError.getCause());
            }
        }
    }

    public void tellDelegateRuleFiredForEvent(ElderexGeofenceEvent event) {
        try {
            // The rule passed on is the one carried by the event, so callers need not supply it
            // separately.
            super.tellDelegateRuleFiredForEvent(event, event.rule());
        } catch (Exception e) {
            String logMessage = String.format(
                    "Caught an exception in %s.ruleFiredForEvent(%s)",
                    areaDelegate(),
                    event
            );
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class, Throwable.class)
                        .invoke(null, TAG, logMessage, e);
            } catch (Throwable reflectionError) {
                throw rethrow(reflectionError.getCause());
            }
        }
    }

    public void tellDelegateNotifyUserForEvent(final ElderexGeofenceEvent event, final ElderexRule rule) {
        // Three paths: no delegate uses the default notification, a delayed-handling delegate
        // answers later through a callback, and any other delegate answers synchronously. In every
        // path the notify_user item is logged only when the delegate accepts.
        try {
            // The notify_user action is logged once, when the delegate accepts the notification.
            final ElderexAreaDelegate delegate = areaDelegate();
            if (null != delegate) {
                if (delegate instanceof ElderexDelayedCustomEventHandlingAreaDelegate) {
                    ((ElderexDelayedCustomEventHandlingAreaDelegate)delegate)
                            .shouldNotifyUserForEvent(
                                    event,
                                    new ElderexAreaDelegateNotifyUserForEventCallback() {
                                        @Override
                                        public void shouldNotifyUser(boolean shouldNotifyUser) {
                                            // The callback may run after this method has returned,
                                            // outside the surrounding try, so an exception thrown
                                            // here is not caught by this method's handler.
                                            if (shouldNotifyUser) {

                                                // Called through the class name because
                                                // logRuleAction is static and this code runs inside
                                                // an anonymous class.
                                                ElderexGeofenceManager.logRuleAction(
                                                        LogActionTypeEnum.notify_user,
                                                        event.area().id(),
                                                        rule.id()
                                                );

                                                delegate.notifyUserForEvent(event);
                                            } else {
                                                // A refusal falls back to the default notification
                                                // path with the same event and rule.
                                                ElderexGeofenceManager.defaultNotifyUserForEvent(event, rule);
                                            }
                                        }

                                    }
                            );
                } else {
                    // The synchronous variant blocks on the delegate's answer before choosing
                    // between its own notification and the default one.
                    if (delegate.shouldNotifyUserForEvent(event)) {

                        logRuleAction(LogActionTypeEnum.notify_user, event.area().id(), rule.id());
                        delegate.notifyUserForEvent(event);
                    } else {
                        defaultNotifyUserForEvent(event, rule);
                    }
                }
            } else {
                defaultNotifyUserForEvent(event, rule);
            }
        } catch (Exception e) {
            String logMessage = String.format(
                    "Caught an exception in %s.notifyUserForEvent(%s)",
                    areaDelegate(),
                    event
            );
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class, Throwable.class)
                        .invoke(null, TAG, logMessage, e);
            } catch (Throwable reflectionError) {
                throw rethrow(reflectionError.getCause());
            }
        }
    }

    /**
     * Builds one action log item for a geofence area and rule; for example notify_user with area
     * "a1" and rule "r1" records both ids under the current log session.
     */
    private static void logRuleAction(LogActionTypeEnum type, String areaId, String ruleId) {
        LogItem logItem = new LogItem(
                LogTypeEnum.action,
                type,
                ElderexSDK.logSession());
        logItem.getData().setForTypeAction(type, LogAreaTypeEnum.geofence,
                areaId);
        logItem.getData().setRuleId(ruleId);
        CollectLogData.addLog(logItem);
    }

    // --------------------------------------------------------------------------------------------

    private LocationRequest locationRequest = null;

    /**
     * Set to a fresh client by connectClient and dropped to null by disconnectClient, both under
     * the instance lock; other methods read it without the lock and check for null first.
     */
    private GoogleApiClient googleApiClient;

    /**
     * True while a connect, add or remove request is outstanding. It is cleared by onConnected,
     * onResult, disconnectClient and when a new client is built, and while it is true
     * receivedNewAreas and unregisterAllRegions return without acting.
     */
    private boolean requestPending=false;
    private boolean newAreasReceived=false;

    // should we keep trying to reconnect?
    private  boolean shouldReconnect=false;

    // used to figure out whether an area download is in order
    private Date validUntil = new Date(0);
    /**
     * Fetched zone radius in meters, defaulting to 100000 (100 km); isPositionUnchanged uses half
     * of it, 50 km by default, as the movement threshold.
     */
    private double radius = 100000;
    /**
     * Evaluated while the instance is being constructed, before any client exists, so it comes
     * from the parent's lookup or is null without fine-location permission.
     */
    private Location areaCenter = getLastKnownPosition();

    // used to figure out whether the system's location was updated
    private Location lastPosition = getLastKnownPosition();

    // --------------------------------------------------------------------------------------------

    private HashSet<String> registeredIds=new HashSet<>();

    // --------------------------------------------------------------------------------------------

    // Label for geofencing errors
    public static String locationStatusCodesLabel(int code) {
        // Maps geofencing status codes to readable text; any unlisted code falls to the default,
        // so code 42 yields "Unknown geofence status code 42".
        switch (code) {
            case GeofenceStatusCodes.SUCCESS:
                return "The operation was successful.";
            case GeofenceStatusCodes.ERROR:
                return "An unspecified error occurred; no more specific information is available.";
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence service is not available now.";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "The application has registered more than 100 geofences.";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "The application has provided more than 5 different PendingIntents to the " +
                        "addGeofences(List, PendingIntent, OnAddGeofencesResultListener) call.";
            default:
                return String.format("Unknown geofence status code %d", code);
        }
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Find a geofence with a given identifier
     * @param geofences geofences to search
     * @param id
     *      geofence identifier to look for
     * @return
     *      geofence or null (if not found)
     */
    public ElderexGeofence findGeofenceWithId(List<ElderexGeofence> geofences, String id) {
        // String.valueOf turns a null geofence id into "null", so a null id on either side never
        // matches a real id; the first matching geofence in list order is returned.
        for ( ElderexGeofence geofence: geofences ) {
            if (String.valueOf(geofence.id()).equals(id)) {
                return geofence;
            }
        }
        return null;
    }

    // --------------------------------------------------------------------------------------------

    private int playServicesStatus = ConnectionResult.SUCCESS;

    public boolean googleServiceIsAvailable() {
        // Stores the raw status as a side effect; start() reads playServicesStatus afterwards to
        // describe the error.
        playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if ( ConnectionResult.SUCCESS == playServicesStatus ) {
            return true;
        } else {
            // The status code and its error string are passed as a varargs array to method b of
            // the class loaded by name, filling the %s in the format.
            Object[] args = {
                    playServicesStatus, GooglePlayServicesUtil.getErrorString(playServicesStatus)
            };
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("b", String.class, String.class, Object[].class)
                        .invoke(null, TAG, "GooglePlayServices are not available: %s", args);
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
        }
        return false;
    }

    @Override
    public Location getLastKnownPosition () {

        // Below API 23 permissions are granted at install time, so only Marshmallow and later
        // return null early when fine location is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return null;
            }
        }

        // The fused provider is asked only through a connected client and may still return null
        // when no fix exists; otherwise the parent's lookup answers.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            return LocationServices.FusedLocationApi.getLastLocation(
                    googleApiClient);
        } else {
            return super.getLastKnownPosition();
        }
    }

    /**
     * Does not disconnect the client itself; callers disconnect first and this method only
     * detaches updates from a still-connected client, drops the reference and possibly schedules a
     * reconnect.
     */
    private void disconnectClient() {
        // nothing to do
        if (googleApiClient==null) {
            return;
        }

        // Shares the instance lock with connectClient and receivedNewAreas so the client reference
        // and requestPending change together.
        synchronized (this) {
            if (googleApiClient.isConnected()) {
                // unsubscribe from location updates
                LocationServices.FusedLocationApi.removeLocationUpdates( googleApiClient,
                        this);
            }
            // Clearing the flag here lets the next connectClient call issue a fresh connect.
            requestPending=false;
            googleApiClient = null;
        }

        // should try to reconnect?
        if (shouldReconnect) {
            // start new reconnection request with a delay
            final Handler reconnectionHandler = new Handler();
            // The Handler binds to the calling thread's Looper, which the thread must have; after
            // 5000 ms connectClient builds and connects a new client, and that call sets
            // shouldReconnect back to true.
            reconnectionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectClient();
                }
            }, 5000);
        }
    }

    private void connectClient() {
        synchronized (this) {
            // Setting this first means any later drop goes through disconnectClient's retry until
            // stopMonitoring clears the flag.
            shouldReconnect=true;
            if (googleApiClient==null) {
                // Built on the application context so the client does not hold a shorter-lived
                // context; this manager receives both connection callbacks and failures.
                googleApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                requestPending=false;
            }
        }

        // Availability is checked after the client is built, so when services are missing the
        // client stays built, not connected, and status 0 is reported.
        if (googleServiceIsAvailable()) {
            boolean weInitiateConnection=false;
            synchronized (this) {
                // Only the caller that flips requestPending from false to true issues connect; a
                // concurrent caller just reports that a connection is already in progress.
                if (!requestPending) {
                    requestPending=true;
                    weInitiateConnection=true;
                }
            }
            if (weInitiateConnection) {
                // Registrations from any earlier connection are forgotten before the new
                // connection registers its own.
                registeredIds.clear();

                // note: following call is asynchronous
                googleApiClient.connect();

                // save preferences
                SharedPreferences.Editor editor = sdk.preferences.edit();
                // Records scan type 2 under the preference key; commit writes synchronously before
                // the method continues.
                editor.putInt("com.elderex.sdk.PERFERENCE_LAST_SCAN_TYPE" , 2);
                editor.commit();

                try {
                    ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                            .getMethod("c", String.class, String.class)
                            .invoke(null, TAG, "uGeofence service activated -- Connection to Location Client started.");
                } catch (Throwable e) {
                    throw rethrow(e.getCause());
                }

                // Status 1 is reported only after connect has been issued; a refusal by the
                // delegate ends the method here.
                if (!askDelegateStatusChanged(1)) {
                    // if delegate's decision is no, just leave
                    return;
                }

            } else {
                try {
                    ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                            .getMethod("c", String.class, String.class)
                            .invoke(null, TAG, "Connection to Location Client already in progress.");
                } catch (Throwable e) {
                    throw rethrow(e.getCause());
                }
            }
        } else {
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("b", String.class, String.class)
                        .invoke(null, TAG, "uGeofence service is not available -- Could not connect to GooglePlayServices.");
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }

            // Status 0 tells the delegate that Play services are unavailable.
            askDelegateStatusChanged(0);
            return;
        }
    }

    @Override
    public void startMonitoring() {
        // Parent bookkeeping runs before the client connects; onConnected later registers
        // geofences and location updates.
        super.startMonitoring();
        connectClient();
    }

    @Override
    public boolean stopMonitoring() {
        // Connected case: regions are removed while the client can still talk to the service, then
        // the client is disconnected; shouldReconnect must be false before disconnectClient or a
        // reconnect would be scheduled.
        if (googleApiClient!=null && googleApiClient.isConnected()) {
            unregisterAllRegions();
            googleApiClient.disconnect();

            shouldReconnect=false;
            disconnectClient();

            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("c", String.class, String.class)
                        .invoke(null, TAG, "uGeofence service shut down.");
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            // Status 2 is reported only on the connected path, after the shutdown has been logged.
            askDelegateStatusChanged(2);
        } else if (googleApiClient!=null) {
            // A connect still in progress is cancelled without a reconnect, so onConnected does
            // not register geofences and location updates after the stop.
            shouldReconnect=false;
            googleApiClient.disconnect();
            disconnectClient();
        }

        // tell the service the manager was stopped
        Intent intent=new Intent(context, ElderexService.class);
        // The service is told about the stop on every path, even when no client existed.
        intent.setAction("com.elderex.sdk.service.ElderexService.action.GEOFENCE_MANAGER_STOPPED");
        context.startService(intent);

        // finally this
        return super.stopMonitoring();
    }
    // --------------------------------------------------------------------------------------------

    @Override
    protected final Object createProxy () {
        // lazily create the area proxy through reflection
        if ( null == cachedProxy ) {
            // The proxy is built once and cached; the store gets its own response listener bound
            // to this manager, and class o is constructed reflectively with this manager, the
            // store and the label "Geofence".
            AreaStore store = new AreaStore(context,this,new GeofencesResponseListener(context, this));
            try {
                cachedProxy = ReflectionHelper
                        .loadClass("com.elderex.sdk.obfuscated.o")
                        .getDeclaredConstructor(
                                AreaManager.class,
                                AreaStore.class,
                                String.class
                        ).newInstance(this, store, "Geofence");
            } catch (Throwable e) {
                // Reflection failures surface as the cause of the thrown error, rethrown without
                // declaration.
                throw rethrow(e.getCause());
            }
        }
        return cachedProxy;
    }

    /**
     * Holds the proxy between createProxy calls; null until the first call.
     */
    private Object cachedProxy;

    /**
     * Receives server responses for geofence queries; each instance owns its parser and writes
     * results through the manager and the database helper.
     */
    static final class GeofencesResponseListener implements ResponseListener {

        private Context context;
        /**
         * One parser per listener, reused for every response it receives.
         */
        private JsonParser parser = new JsonParser();

        private ElderexGeofenceManager manager;

        public GeofencesResponseListener(final Context context, final ElderexGeofenceManager manager) {
            this.context=context;
            this.manager=manager;

        }

        /**
         * Flow: parse, build metadata (expiry, center, radius), convert geofences, collect removal
         * ids, then save or update in one transaction. Only when the database work succeeds and
         * the response reports success is the manager's latest update time stamped.
         */
        @Override
        public final void onResponse ( JSONObject response ) throws Exception {

            GeofencesResponse geofencesResponse = null;
            Metadata metadata;

            List<ElderexGeofence> geofences;
            List<String> removeGeofenceIds;

            try {
                // On a ParseException geofencesResponse is still null, so the log message shows
                // null and the exception is rethrown after logging.
                geofencesResponse = (GeofencesResponse) parser.parse(response.toString());

                metadata = new Metadata(manager.managerKey());

                // set expiration date to 1st January 3000 or last one from server
                if (geofencesResponse.valid_until == null) {
                    // Calendar.getInstance starts from now, so only year, month, day and hour are
                    // overridden; minutes, seconds and milliseconds keep their current values.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, 3000);
                    calendar.set(Calendar.MONTH, 0); /* 0 - 11 */
                    calendar.set(Calendar.DATE, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 12);

                    metadata.setValidUntil(calendar.getTime());
                } else {
                    metadata.setValidUntil(geofencesResponse.valid_until);
                }

                // set zone center to the one sent from server or last position
                if (geofencesResponse.query_params.lat == null || geofencesResponse.query_params.lng == null) {
                    // zone lat/lng not received from server apply last position as zone center

                    if (manager.currentPosition() == null) {
                        // manager last position is null
                        manager.updatePosition(new Location("fused"));
                    }

                    // apply last position
                    Location position = manager.currentPosition();
                    // With no position known, the manager first receives a fused Location at 0,0,
                    // so the stored center becomes 0,0.
                    metadata.setLatitude(position.getLatitude());
                    metadata.setLongitude(position.getLongitude());
                } else {
                    // apply server query lat/lng
                    metadata.setLatitude(geofencesResponse.query_params.lat);
                    // Server coordinates win whenever both latitude and longitude are present; one
                    // missing value sends the code to the position branch.
                    metadata.setLongitude(geofencesResponse.query_params.lng);
                }

                // set zone radius to the one sent from server (convert radius from kilometers to meters)
                // or default one
                if (geofencesResponse.query_params.radius == null) {
                    // The default is 100000 meters; a server radius of 25 km is stored as 25 *
                    // 1000 = 25000 meters.
                    metadata.setRadius(100000);
                } else {
                    metadata.setRadius(geofencesResponse.query_params.radius*1000);
                }

                // A missing u_geofences list gives an empty list, so the save or update still
                // runs, only with no geofences.
                geofences = new ArrayList<>(geofencesResponse.u_geofences == null ? 0 : geofencesResponse.u_geofences.size());
                if (geofencesResponse.u_geofences != null) {
                    for (com.elderex.sdk.dto.Geofence geofence : geofencesResponse.u_geofences) {
                        geofences.add(new ElderexGeofence(geofence));
                    }
                }
            } catch ( ParseException e ) {
                String logMessage = String.format(
                        "Error when parsing geofences, we don't save any geofence (response %s)", geofencesResponse);
                try {
                    ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                            .getMethod("a", String.class, String.class, Throwable.class)
                            .invoke(null, TAG, logMessage, e);
                } catch (Throwable reflectionError) {
                    throw rethrow(reflectionError.getCause());
                }
                throw e;
            }

            // Removal ids are copied into a new list; a null list becomes empty.
            removeGeofenceIds = new ArrayList<>(geofencesResponse.remove_ids== null ? 0 : geofencesResponse.remove_ids.size());
            if (geofencesResponse.remove_ids != null) {
                for (String removeId : geofencesResponse.remove_ids) {
                    removeGeofenceIds.add(removeId);
                }
            }

            // If we have already downloded a region list previously, just update the database
            if (manager.getLatestUpdateFromServer() != null) {

                // Update path, used once an earlier download has been recorded: removals and new
                // geofences are applied to existing rows.
                DbHelper dbHelper = null;
                try {
                    // The helper obtained here is released in the finally below; if obtaining it
                    // fails, the exception propagates before that try, so there is nothing to
                    // release.
                    dbHelper = (DbHelper) OpenHelperManager.getHelper(context, DbHelper.class);

                } catch (Exception e) {
                    try {
                        ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                                .getMethod("a", String.class, String.class, Throwable.class)
                                .invoke(null, TAG, "Error cannot get access to the database to update the received beacon regions.", e);
                    } catch (Throwable reflectionError) {
                        throw rethrow(reflectionError.getCause());
                    }
                    // Failing to obtain the helper propagates. Failures inside the transaction are
                    // logged twice, and the outer catch returns without recording the update.
                    throw e;
                }

                try {
                    try {
                        // ORMLite's callInTransaction commits when the callable returns and rolls
                        // back when it throws, so removals and additions land together or not at
                        // all.
                        TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                new DbHelper.UpdateGeofencesTransaction(dbHelper, removeGeofenceIds, geofences, metadata));
                    } catch (Exception e) {
                        try {
                            ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                                    .getMethod("a", String.class, String.class, Throwable.class)
                                    .invoke(null, "elderex.DbHelper", "Transaction failed in updateGeofences", e);
                        } catch (Throwable reflectionError) {
                            throw rethrow(reflectionError.getCause());
                        }
                        throw e;
                    }
                } catch (Exception e) {
                    try {
                        ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                                .getMethod("a", String.class, String.class, Throwable.class)
                                .invoke(null, TAG, "Got error while updating becon regions", e);
                    } catch (Throwable reflectionError) {
                        throw rethrow(reflectionError.getCause());
                    }
                    // Returning here skips the timestamp, so the next response takes the update
                    // path or the save path exactly as before.
                    return;
                } finally {
                    // Runs on success, failure and the early return alike, balancing getHelper.
                    OpenHelperManager.releaseHelper();
                }
            } else {
                // first download: save the received geofences
                DbHelper dbHelper = null;
                try {
                    // First-download path: nothing has been recorded yet, so the geofences are
                    // saved outright with their metadata.
                    dbHelper = (DbHelper) OpenHelperManager.getHelper(context, DbHelper.class);

                } catch (Exception e) {
                    try {
                        ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                                .getMethod("a", String.class, String.class, Throwable.class)
                                .invoke(null, TAG, "Error cannot get access to the database to save the received geofences.", e);
                    } catch (Throwable reflectionError) {
                        throw rethrow(reflectionError.getCause());
                    }
                    throw e;
                }

                try {
                    try {
                        // Same all-or-nothing behaviour as the update transaction, but without
                        // removal ids.
                        TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                new DbHelper.SaveGeofencesTransaction(dbHelper, geofences, metadata));
                    } catch (Exception e) {
                        try {
                            ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                                    .getMethod("a", String.class, String.class, Throwable.class)
                                    .invoke(null, "elderex.DbHelper", "Transaction failed in saveGeofences", e);
                        } catch (Throwable reflectionError) {
                            throw rethrow(reflectionError.getCause());
                        }
                        // Rethrown so the outer catch logs it a second time under the manager tag
                        // and returns without the timestamp.
                        throw e;
                    }
                } catch (Exception e) {
                    try {
                        ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                                .getMethod("a", String.class, String.class, Throwable.class)
                                .invoke(null, TAG, "Got error while saving geofences", e);
                    } catch (Throwable reflectionError) {
                        throw rethrow(reflectionError.getCause());
                    }
                    return;
                } finally {
                    // Balances the getHelper call above on every path.
                    OpenHelperManager.releaseHelper();
                }
            }

            // Reached only when the database work above succeeded; then the response flag decides.
            if (geofencesResponse.success) {
                // remember the time of the latest successful update
                manager.latestUpdateFromServer = new Date();
            }

        }

        @Override
        public final void onError ( VolleyError error, final String url ) {
            // The URL and error fill the two %s slots; nothing is retried from here.
            Object[] args = {url, error};
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class, Object[].class)
                        .invoke(null, TAG, "Got error while requesting geofences (url %s) (exception %s)", args);
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
        }

        // throws the given throwable without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so checked exceptions pass through without a
            // throws clause; the RuntimeException return type lets callers write "throw
            // rethrow(...)".
            throw (T) thrown;
        }

    }

    // --------------------------------------------------------------------------------------------

    // returns true if the current position is still close enough to the center of the fetched area
    private boolean isPositionUnchanged() {
        // Without a fetched center the position counts as changed, which both triggers a fetch and
        // calls e on networkListener.
        if (areaCenter==null) {
            return false;
        }
        // a '0,0' position counts as unchanged
        if (currentPosition()!=null && currentPosition().getLatitude()==0 && currentPosition().getLongitude()==0) {
            // The 0,0 placeholder Location created when no fix exists never counts as movement.
            return true;
        }
        if (currentPosition()!=null) {
            // within half of the fetched radius
            if (areaCenter.distanceTo(currentPosition())<radius/2) {
                return true;
            }
        }
        // A null current position also counts as changed.
        return false;
    }

    // returns true if there is something to do with regions
    @Override
    public boolean shouldFetchAreas(boolean areAreasValid) {
        // When the caller already marked the areas invalid, this returns true straight away;
        // otherwise expiry or movement decides.
        if (!areAreasValid) {
            if (validUntil==null) {
                // A null expiry becomes the epoch, so the time test below forces a fetch.
                validUntil=new Date(0);
            }
            Date now=new Date();

            // With the default expiry in the year 3000 this test stays false, and only movement
            // can trigger a fetch.
            if (now.after(validUntil)) {
                // enough time has passed
                return true;
            }

            // Movement beyond half the fetched radius, or having no center at all, triggers a
            // fetch.
            if (!isPositionUnchanged()) {
                // location has moved
                return true;
            }
            // clearly nothing is to be done
            return false;
        } else {
            // it has already been decided that we should check for geofences
            return true;
        }
    }

    @Override
    public void receivedNewAreas() {
        // Flow: check services and the connection, claim requestPending, remove every fence tied
        // to the transition intent, add the stored areas plus the catch-all fence, then cache the
        // store's metadata for the movement and expiry tests.
        newAreasReceived = true;

        // unregister everything at first:
        if (!googleServiceIsAvailable()) {
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("b", String.class, String.class)
                        .invoke(null, TAG, "(registerRegions google service is not available)");
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            return;
        }

        // Without a connected client nothing is sent and the cached metadata is left as it was.
        if (googleApiClient==null || !googleApiClient.isConnected()) {
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class)
                        .invoke(null, TAG, "(unregisterAllRegions location client is not connected.)");
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            return;
        }

        synchronized (this) {
            // The flag stays true until onResult runs for a request sent below; onConnected clears
            // it before calling here, so the first registration after a connect proceeds.
            if (requestPending) {
                try {
                    ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                            .getMethod("b", String.class, String.class)
                            .invoke(null, TAG, "(registerRegions request in progress)");
                } catch (Throwable e) {
                    throw rethrow(e.getCause());
                }
                return;
            } else {
                requestPending = true;
            }
        }

        // Read before the removal below, so the list reflects the store at this moment.
        List<ElderexGeofence> currentlyActiveRegions = areaStore.getAreas();
        // We need to remove first temporary geofence that will be added to track exiting
        // previously active geofences. This bit of code removes this temporary geofence
        List<String> removedRegionIds = new ArrayList<>();
        removedRegionIds.add("0");
        // Sends a remove request for the transition intent; its result, like the add result,
        // arrives at onResult.
        unregisterRegions(removedRegionIds);

        registeredIds.clear();

        // now register everything one by one
        List<Geofence> geofenceList = new ArrayList<>(currentlyActiveRegions.size()+1);
        // Every stored id is recorded in registeredIds, but an area whose toGoogleGeofence returns
        // null is left out of the request.
        for (ElderexGeofence region: currentlyActiveRegions) {
            registeredIds.add(region.id());
            Geofence googleGeofence = region.toGoogleGeofence();

            if (googleGeofence != null) {
                geofenceList.add(googleGeofence);
            }

        }

        // Create Geofence that will or start inside or outside
        Location loc = currentPosition();
        // Catch-all fence "0": a 100 km circle around the current position that fires only on
        // exit. currentPosition must not be null here; onConnected applies a placeholder when no
        // fix exists.
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId("0");
        builder.setCircularRegion(loc.getLatitude(), loc.getLongitude(), 100000.0F);
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
        geofenceList.add(builder.build());

        // and now do the actual registration
        if (!geofenceList.isEmpty()) {
            // INITIAL_TRIGGER_ENTER makes the service report an enter right away for fences the
            // device is already inside; the exit-only catch-all is unaffected.
            LocationServices.GeofencingApi.addGeofences(
                    googleApiClient,
                    new GeofencingRequest.Builder().setInitialTrigger(
                            GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(geofenceList).build(),
                    getTransitionPendingIntent()).setResultCallback(this);
        }

        // update region status cache for future re-use
        Metadata metadata = this.areaStore.getMetadata(managerKey());

        // The store's metadata for this manager key must exist; its expiry, radius and center
        // become the values that shouldFetchAreas and isPositionUnchanged use.
        validUntil = metadata.getValidUntil();
        radius = metadata.getRadius();
        areaCenter = new Location("fused");
        areaCenter.setLatitude(metadata.getLatitude());
        areaCenter.setLongitude(metadata.getLongitude());
    }

    private void unregisterRegions(List<String> regionIds) {
        // The ids only decide whether a request is sent; removeGeofences with a PendingIntent
        // removes every geofence registered with that intent.
        if (!regionIds.isEmpty()) {
            LocationServices.GeofencingApi.removeGeofences(
                    googleApiClient,
                    getTransitionPendingIntent()).setResultCallback(this);
        }
    }

    private void unregisterAllRegions() {
        // Same guards as receivedNewAreas: services present, client connected and no request
        // outstanding, each logging and returning on failure.
        if (!googleServiceIsAvailable()) {
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("b", String.class, String.class)
                        .invoke(null, TAG, "(unregisterAllRegions google service is not available)");
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            return;
        }

        if (googleApiClient==null || !googleApiClient.isConnected()) {
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class)
                        .invoke(null, TAG, "(unregisterAllRegions location client is not connected.)");
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            return;
        }

        synchronized (this) {
            if (requestPending) {
                try {
                    ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                            .getMethod("b", String.class, String.class)
                            .invoke(null, TAG, "(unregisterAllRegions request in progress)");
                } catch (Throwable e) {
                    throw rethrow(e.getCause());
                }
                return;
            } else {
                // Claimed under the lock; onResult clears the flag when the removal result
                // arrives.
                requestPending = true;
            }
        }

        // Collects every stored id plus "0" so the list is non-empty and the removal request is
        // sent even with an empty store.
        List<ElderexGeofence> currentlyActiveRegions = areaStore.getAreas();

        // collect region ids first
        List<String> removedRegionIds = new ArrayList<>();
        for ( ElderexGeofence region: currentlyActiveRegions ) {
            removedRegionIds.add(region.id());
        }
        // Ensuring that temporary geofence will be removed
        removedRegionIds.add("0");
        // Forgets local registrations right after the removal request, without waiting for its
        // result.
        unregisterRegions(removedRegionIds);

        registeredIds.clear();
    }

    private PendingIntent getTransitionPendingIntent() {
        // Request code 0 and the same action give an equal PendingIntent each time, so add and
        // remove refer to one intent; FLAG_UPDATE_CURRENT keeps its extras current.
        Intent intent=new Intent(context,ElderexService.class);
        intent.setAction("com.elderex.sdk.service.ElderexService.action.GEOFENCE_TRANSITION");
        return PendingIntent.getService(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void processGeofenceTransition(final Intent intent) {
        Object[] args = {
                intent
        };
        try {
            // The incoming intent fills the %s slot of the logged message.
            ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                    .getMethod("c", String.class, String.class, Object[].class)
                    .invoke(null, TAG, "(processGeofenceTransition (intent %s))", args);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }

        // First, get the Geofencing API result from the Intent.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Next, test for errors
        if (geofencingEvent.hasError()) {

            // Get the error code from the geofence service
            int errorCode = geofencingEvent.getErrorCode();

            // Log the error
            args = new Object[]{
                    locationStatusCodesLabel(errorCode)
            };
            // On an error event the label from locationStatusCodesLabel is logged and no
            // transition is processed.
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class, Object[].class)
                        .invoke(null, TAG, "Location Services error: %s ", args);
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            // Error events carry no transition, so processing stops here.
            return;
        }

        // The expected transition type
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Test that a valid transition was reported
        if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER &&
                geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Log unknown geofence transition error
            args = new Object[]{
                    geofenceTransition
            };
            // Transitions other than enter or exit, such as dwell, are logged with their code and
            // ignored.
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class, Object[].class)
                        .invoke(null, TAG, "Geofence transition error: got unexpected transition type %d", args);
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            return;
        }

        // Get the geofence that was triggered
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        // Collect the ids of the triggering geofences
        List<String> triggeringGeofencesIdsList = new ArrayList<String>(triggeringGeofences.size());
        // Request ids are the area ids given at registration, with "0" for the catch-all fence.
        for (Geofence geofence: triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }

        // First check for entry geofence
        List<ElderexGeofence> triggeredGeofenceList = areaStore.getAreasWithIds(triggeringGeofencesIdsList);
        // Code 1 for enter and 2 for exit equal Geofence.GEOFENCE_TRANSITION_ENTER and
        // GEOFENCE_TRANSITION_EXIT, which lets notifyAreaTransitions switch on those constants.
        int eventCode = 1;

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Exit cases
            eventCode = 2;
        }

        // Only ids that the store resolves to areas are notified, through the list returned by
        // getAreasWithIds.
        notifyAreaTransitions(eventCode, triggeredGeofenceList);

        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT &&
                triggeringGeofencesIdsList.contains("0")) {
            // Geofence.GEOFENCE_TRANSITION_EXIT event for temporary geofence
        }
    }

    /**
     * Refreshes the position before notifying, then for each region calls the enter or exit
     * delegate and raises one event per rule; an eventCode matching neither case skips the
     * delegate call but still raises rule events.
     */
    private void notifyAreaTransitions(final int eventCode, final List<ElderexGeofence> regions) {
        // in here get notified about the regions that are being entered/exited and notify delegate...
        Location loc=getLastKnownPosition();

        // Update position
        lastPosition = currentPosition();
        // The parent update is called directly rather than this class's updatePosition, with the
        // same reflective call to e on networkListener when the position has moved.
        super.updatePosition(loc);
        if ( !isPositionUnchanged() ) {
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.n").getMethod("e").invoke(networkListener);
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
        }

        // Delegate exceptions are caught inside tellDelegateAreaEntered and
        // tellDelegateAreaExited, so one failing region does not stop the loop.
        for (ElderexGeofence region: regions) {

            switch (eventCode) {
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                    tellDelegateAreaEntered(region);
                    break;

                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    tellDelegateAreaExited(region);
                    break;
            }

            // notify rules for regions
            for ( ElderexRule rule: region.rules() ) {
                ElderexRule.Action action = rule.action();

                // Each rule's action templates and data, together with the context, build the
                // notification attached to that rule's event.
                ElderexNotification notification = new ElderexNotification(
                        action.messageTemplate(),
                        action.webPageUrlTemplate(),
                        action.passbookUrlTemplate(),
                        action.serverNotificationUrlTemplate(),
                        action.notificationData(), context);

                // One event per rule, each carrying the transition code, region, rule and
                // notification.
                region.triggerEvent(new ElderexGeofenceEvent(eventCode, region, rule, notification));
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Cleared first so that receivedNewAreas below can claim the flag for its own add request.
        requestPending=false;
        try {
            // With a connected client this asks the fused provider and may be null when no fix
            // exists.
            Location loc = getLastKnownPosition();

            // Update position
            lastPosition = currentPosition();
            super.updatePosition(loc);
            if ( !isPositionUnchanged() ) {
                try {
                    ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.n").getMethod("e").invoke(networkListener);
                } catch (Throwable e) {
                    throw rethrow(e.getCause());
                }
            }

            // Without any position, a fused Location at 0,0 is applied so the catch-all fence in
            // receivedNewAreas has a center; isPositionUnchanged treats 0,0 as unchanged.
            if (currentPosition() == null) {
                loc = new Location("fused");

                // Update position
                lastPosition = currentPosition();
                super.updatePosition(loc);
                if ( !isPositionUnchanged() ) {
                    try {
                        ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.n").getMethod("e").invoke(networkListener);
                    } catch (Throwable e) {
                        throw rethrow(e.getCause());
                    }
                }
            }

            // rebuild
            synchronized (this) {
                // Created once and reused across reconnects: high accuracy, with updates only
                // after at least 10 meters of movement.
                if (locationRequest==null) {
                    locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setSmallestDisplacement(10 /* meters */);
                }
            }

            // start normally from here on
            // on first request, don't care if there are no new areas received from server or not
            receivedNewAreas();

            // subscribe to location updates
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        } catch (SecurityException se) {
            // Missing location permission makes the fused API throw SecurityException. It is
            // reported as a broadcast with action "com.elderex.sdk.error" and the exception in extra
            // "error", and is not propagated.
            Intent intent = new Intent();
            // Broadcast to receivers registered for this action; the exception travels as a
            // Serializable extra.
            intent.setAction("com.elderex.sdk.error");
            intent.putExtra("error", se);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The callback and failure listener are detached and the client disconnected before it is
        // dropped. connectClient registers them again on the next client it builds.
        googleApiClient.unregisterConnectionCallbacks(this);
        // shouldReconnect is left as it is, so while monitoring, disconnectClient schedules a new
        // client five seconds later.
        googleApiClient.unregisterConnectionFailedListener(this);
        googleApiClient.disconnect();
        // disconnect and connect again, soon
        disconnectClient();
    }

    @Override
    public void onLocationChanged(Location loc) {
        // update internal location...
        lastPosition = currentPosition();
        // Same position refresh as updatePosition: the parent stores the fix and method e on
        // networkListener is called when the position has moved.
        super.updatePosition(loc);
        if ( !isPositionUnchanged() ) {
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.n").getMethod("e").invoke(networkListener);
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only the failure listener is detached; disconnectClient then drops the client and, while
        // monitoring, schedules a reconnect.
        googleApiClient.unregisterConnectionFailedListener(this);
        // disconnect and connect again, soon
        disconnectClient();

        Object[] args = {
                connectionResult
        };
        // The ConnectionResult fills the %s slot of the logged message.
        try {
            ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                    .getMethod("a", String.class, String.class, Object[].class)
                    .invoke(null, TAG, "Failed to connect to Location Manager %s", args);
        } catch (Throwable e) {
            throw rethrow(e.getCause());
        }
    }

    @Override
    public void onResult(Result result) {
        // Results of both add and remove requests arrive here, since receivedNewAreas and
        // unregisterRegions register this manager as their callback.
        int code=result.getStatus().getStatusCode();
        if (code!=GeofenceStatusCodes.SUCCESS) {
            String operation="adding geofences";
            // On any failure the local record of registrations is emptied, since the service state
            // can no longer be assumed.
            registeredIds.clear();
            Object[] args={
                    operation,
                    locationStatusCodesLabel(code)
            };
            try {
                ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.B")
                        .getMethod("a", String.class, String.class, Object[].class)
                        .invoke(null, TAG, "While %s: %s", args);
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            // Thread.dumpStack prints the current thread's stack trace to standard error next to
            // the logged failure.
            Thread.dumpStack();
        }
        // Every result, success or failure, frees the flag for the next request.
        requestPending=false;
    }

    // throws the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in the nested listener: erasure lets checked causes escape
        // without a throws clause, and the return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }

}
