/*
 * Keeps a server-supplied set of circular geofences registered with Google Play services and turns
 * their enter and exit transitions into area events, log entries and rule notifications.
 * Monitoring connects a GoogleApiClient. Once connected, onConnected records the location and asks
 * the area monitor to fetch when the device is outside the anchor circle. It then registers the
 * stored geofences plus a large exit-only region "0" around the last location, and requests
 * location updates. Fetched responses are parsed by the inner handler, saved with their metadata,
 * and then re-registered; registration reloads the validity time, radius and anchor from that
 * metadata. The shared flags requestInProgress and forceRegister keep connect, add and remove
 * requests from overlapping and queue a registration behind a pending one.
 */
package com.elderex.sdk.obfuscated;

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
import android.support.v4.app.ActivityCompat;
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
import com.j256.ormlite.misc.TransactionManager;
import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexEvent;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dao.GeofenceSaveCallable;
import com.elderex.sdk.dao.GeofencesCallable;
import com.elderex.sdk.dto.GeofencesResponse;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.implementation.ElderexGeofenceEvent;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTriggerEventEnum;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.service.ElderexService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Geofence-specific AreaManager that is also the client's connection and failure callback, the
 * result callback for add and remove requests, and the fused location listener, so all of those
 * calls land on this one instance.
 */
public class GeofenceManager extends AreaManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback, LocationListener {
    /**
     * Single shared instance, created by the first getInstance call.
     */
    private static GeofenceManager instance = null;
    @Override
    protected final String getMonitorAction() {
        return "com.elderex.sdk.service.ElderexService.action.START_MONITORING_GEOFENCES";
    }

    @Override
    protected final String getStopAction() {
        return "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_GEOFENCES";
    }

    /**
     * Returns a new list copied from the database on each call.
     */
    @Override
    public final ArrayList getAreas() {
        return new ArrayList(dbHelper.listGeofences());
    }

    /**
     * Only ElderexGeofence instances can match. The match is by id against a linear scan of the
     * stored geofences, so a different object with the same id counts as monitored.
     */
    @Override
    public final boolean isAreaMonitored(ElderexArea area) {
        boolean found = false;
        if ((area instanceof ElderexGeofence)) {
            Iterator iterator = this.dbHelper.listGeofences().iterator();
            while (iterator.hasNext()) {
                if (((com.elderex.sdk.implementation.ElderexArea) iterator.next()).id().equals(area.id())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Areas that are not geofences are reported inactive without asking the base class.
     */
    @Override
    public final boolean isAreaActive(ElderexArea area) {
        boolean active = false;
        if ((area instanceof ElderexGeofence)) {
            active = super.isAreaActive(area);
        }
        return active;
    }

    /**
     * The base class marks the area active first, then the entry is reported and logged. Returns
     * false with no effect for areas that are not geofences.
     */
    @Override
    protected final boolean activateArea(com.elderex.sdk.implementation.ElderexArea area) {
        if (!(area instanceof ElderexGeofence)) {
            return false;
        }
        super.activateArea(area);
        onGeofenceEntered((ElderexGeofence) area);
        return true;
    }

    /**
     * Mirrors activateArea: the base class deactivates first, then the exit is reported and
     * logged.
     */
    @Override
    protected final boolean deactivateArea(com.elderex.sdk.implementation.ElderexArea area) {
        if (!(area instanceof ElderexGeofence)) {
            return false;
        }
        super.deactivateArea(area);
        onGeofenceExited((ElderexGeofence) area);
        return true;
    }

    /**
     * After the base class records the location, a position outside the anchor circle (see
     * isNearAnchor) forces a fetch of fresh geofences.
     */
    @Override
    protected final void updateLocation(Location location) {
        super.updateLocation(location);
        if (!isNearAnchor()) {
            this.areaMonitor.forceFetch = true;
            this.areaMonitor.requestFetch();
        }
    }

    private GeofenceManager(Context context, ElderexSDK sdk) {
        super(context, sdk);
    }

    /**
     * The static synchronized method already locks the class, the same monitor as the inner block.
     * context and sdk are used only on the first call; later calls return the existing instance.
     */
    public static synchronized GeofenceManager getInstance(Context context, ElderexSDK sdk)
    {
        if (instance == null) {
            synchronized (GeofenceManager.class)
            {
                if (instance == null) {
                    instance = new GeofenceManager(context, sdk);
                }
            }
        }
        return instance;
    }

    /**
     * "G" is also the key under which this manager's Metadata is read in registerRegions and
     * written by the response handler.
     */
    @Override
    public final String getKeyPrefix() {
        return "G";
    }

    @Override
    protected final String getAreaTag() {
        return "uGeofence";
    }

    @Override
    public final String getQueryPath() {
        return "/u_geofences/query.json?";
    }

    /**
     * Any exception from the base notification is logged together with the delegate and status,
     * and false is returned instead.
     */
    @Override
    public final boolean notifyStatusChanged(int status) {
        try
        {
            return super.notifyStatusChanged(status);
        }
        catch (Exception exception)
        {
            Logger.d("elderex.ElderexGeofenceManager", String.format("Caught exception in %s.statusChanged(%s)", this.delegate, status), exception);
        }
        return false;
    }

    /**
     * Exceptions from the base notification are logged and swallowed, so a location update never
     * fails here.
     */
    @Override
    public final void notifyPositionChanged(Location location) {
        try
        {
            super.notifyPositionChanged(location);
        }
        catch (Exception exception)
        {
            Logger.d("elderex.ElderexGeofenceManager", String.format("Caught an exception in %s.positionChanged(%s)", this.delegate, location), exception);
        }
    }

    /**
     * The log entry is added before the base class contacts the server, so it is recorded even
     * when that call throws. Any exception results in false.
     */
    @Override
    public final boolean notifyServer(URL url, com.elderex.sdk.implementation.ElderexArea area, ElderexRule rule) {
        try {
            LogItem logItem = new LogItem(LogTypeEnum.action, LogActionTypeEnum.notify_server, this.sdk.getDeviceUuid());
            logItem.getData().setForTypeAction(LogActionTypeEnum.notify_server, LogAreaTypeEnum.geofence, area.id());
            logItem.getData().setRuleId(rule.id());
            CollectLogData.addLog(context, logItem);
            super.notifyServer(url, area, rule);

            return true;
        } catch (Exception exception) {
            Logger.d("elderex.ElderexGeofenceManager", String.format("Caught an exception in %s.notifyServer(%s)", this.delegate, url), exception);
        }
        return false;
    }

    /**
     * Counts by copying the stored list, so it equals getAreas().size().
     */
    @Override
    public final int getAreaCount() {
        return new ArrayList(dbHelper.listGeofences()).size();
    }

    @Override
    public final boolean isAutomaticRestartEnabled() {
        // Reads the flag that setAutomaticRestart writes; it is false when never set.
        return sdk.prefs.getBoolean("com.elderex.sdk.PREF_GEOFENCES_AUTO_RESTART_ENABLED", false);
    }

    /**
     * commit writes synchronously, so isAutomaticRestartEnabled sees the new value as soon as this
     * returns.
     */
    @Override
    public final void setAutomaticRestart(boolean enabled) {
        SharedPreferences.Editor editor = sdk.prefs.edit();
        editor.putBoolean("com.elderex.sdk.PREF_GEOFENCES_AUTO_RESTART_ENABLED", enabled);
        editor.commit();
    }

    /**
     * The base notification runs before the entry is logged. If it throws, no log item is written
     * and the exception is only logged.
     */
    private void onGeofenceEntered(ElderexGeofence geofence) {
        try {
            super.notifyAreaEntered(geofence);

            LogItem logItem = new LogItem(LogTypeEnum.action, LogTriggerEventEnum.on_entry, LogAreaTypeEnum.geofence, geofence.id(), this.sdk.getDeviceUuid());
            CollectLogData.addLog(this.context, logItem);
        } catch (Exception exception) {
            Logger.d("elderex.ElderexGeofenceManager", String.format("Caught an exception in %s.areaEntered(%s)", this.delegate, geofence), exception);
        }
    }

    /**
     * Same order as onGeofenceEntered: notify, then log the exit. An exception skips the log item.
     */
    private void onGeofenceExited(ElderexGeofence geofence) {
        try {
            super.notifyAreaExited(geofence);

            LogItem logItem = new LogItem(LogTypeEnum.action, LogTriggerEventEnum.on_exit, LogAreaTypeEnum.geofence, geofence.id(), this.sdk.getDeviceUuid());
            CollectLogData.addLog(this.context, logItem);
        } catch (Exception exception) {
            Logger.d("elderex.ElderexGeofenceManager", String.format("Caught an exception in %s.areaExited(%s)", this.delegate, geofence), exception);
        }
    }

    /**
     * Built once in onConnected and reused on every later connection.
     */
    private LocationRequest locationRequest = null;
    /**
     * Created lazily by connectClient and set back to null by disconnectClient.
     */
    private GoogleApiClient apiClient;
    /**
     * True while a connect, add or remove request is pending. onConnected, onResult and
     * disconnectClient clear it, and registerRegions and unregisterAllRegions return early while
     * it is set.
     */
    private boolean requestInProgress = false;
    /**
     * Set when a registration is wanted. registerRegions clears it when it starts, and onResult
     * runs registerRegions again if it was set in the meantime.
     */
    private boolean forceRegister = false;
    /**
     * Set by connectClient and cleared by stopMonitoring. disconnectClient schedules a reconnect
     * only while it is true.
     */
    private boolean shouldReconnect = false;
    /**
     * The epoch start counts as already expired until registerRegions loads the validity time from
     * the metadata.
     */
    private Date validUntil = new Date(0L);
    /**
     * isNearAnchor compares distance in metres against half this value, so the default 100000
     * gives a 50000 m circle around the anchor.
     */
    private double radius = 100000.0;
    /**
     * Evaluated during construction, while apiClient is still null. The value therefore comes from
     * the permission check and the base class's last known location, and may be null.
     */
    private Location anchorLocation = getLastKnownLocation();
    /**
     * Ids last sent for registration. It is cleared on each connect, on unregistering, and on any
     * failed result.
     */
    private HashSet<String> registeredIds = new HashSet();
    /**
     * Last status found by isPlayServicesAvailable; startMonitoringService uses it for its error
     * text.
     */
    private int playServicesStatus = ConnectionResult.SUCCESS;

    /**
     * Re-checks on every call and stores the status. Any status other than SUCCESS counts as
     * unavailable.
     */
    private boolean isPlayServicesAvailable()
    {
        this.playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);
        if (this.playServicesStatus == ConnectionResult.SUCCESS) {
            return true;
        }
        Logger.d("elderex.ElderexGeofenceManager", "GooglePlayServices are not available: %s", this.playServicesStatus, GooglePlayServicesUtil.getErrorString(this.playServicesStatus));

        return false;
    }

    /**
     * On Android 6.0 and later it returns null without fine location permission, or when
     * checkSelfPermission is missing and throws NoSuchMethodError. With a connected client, the
     * fused provider's last location is used; otherwise the base class supplies it.
     */
    @Override
    public final Location getLastKnownLocation()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
            }
            catch (NoSuchMethodError err)
            {
                Logger.d("elderex.ElderexGeofenceManager", "Cannot check ACCESS_FINE_LOCATION permission");
                return null;
            }
        }

        if ((this.apiClient != null) && (this.apiClient.isConnected()))
        {
            return LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
        }
        return super.getLastKnownLocation();
    }

    /**
     * Only fields are reset under the lock, and location updates are removed only while the client
     * is still connected; callers disconnect the client before this. The reconnect is posted on a
     * Handler created here, so the calling thread needs a Looper.
     */
    private void disconnectClient()
    {
        if (this.apiClient == null) {
            return;
        }
        synchronized (this) {
            if (this.apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
            }
            this.requestInProgress = false;
            this.apiClient = null;
        }
        // While shouldReconnect is still set, a reconnect is tried after 5000 ms.
        if (this.shouldReconnect) {
            new Handler().postDelayed(new Runnable() {
                public final void run() {
                    GeofenceManager.this.connectClient();
                }
            }, 5000L);
        }
    }

    /**
     * shouldReconnect is set before connecting, so a failure or suspension during the connect
     * schedules a retry. requestInProgress lets only one connect run at a time; a second call
     * while one is pending only logs.
     */
    private void connectClient() {
        // The client is built on the application context with this manager for callbacks. A newly
        // built client starts with no request pending.
        synchronized (this) {
            this.shouldReconnect = true;

            if (this.apiClient == null) {
                this.apiClient = new GoogleApiClient.Builder(this.context.getApplicationContext()).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

                this.requestInProgress = false;
            }
        }

        // Play services are checked on every call, even when a client already exists.
        if (isPlayServicesAvailable()) {
            boolean initiateConnection = false;
            synchronized (this) {
                if (!this.requestInProgress) {
                    this.requestInProgress = true;
                    initiateConnection = true;
                }
            }

            if (initiateConnection) {
                // Registered ids are cleared before connecting, because onConnected registers the
                // whole set again.
                this.registeredIds.clear();
                this.apiClient.connect();

                // Records in preferences that the manager was started.
                SharedPreferences.Editor editor = this.sdk.prefs.edit();
                editor.putBoolean("com.elderex.sdk.PREF_GEOFENCE_MANAGER_WAS_RUNNING", true);
                editor.commit();

                Logger.i("elderex.ElderexGeofenceManager", "uGeofence service activated -- Connection to Location Client started.");

                notifyStatusChanged(ElderexAreaDelegate.SERVICE_STARTED);
            } else {
                Logger.i("elderex.ElderexGeofenceManager", "Connection to Location Client already in progress.");
            }
        } else {
            Logger.e("elderex.ElderexGeofenceManager", "uGeofence service is not available -- Could not connect to GooglePlayServices.");

            notifyStatusChanged(ElderexAreaDelegate.SERVICE_UNAVAILABLE);
        }
    }

    /**
     * When the fetcher does not fetch, the stored geofences are registered at once. That step does
     * nothing until the client is connected, which connectClient then starts; onConnected registers
     * them. The fetch loop runs either way.
     */
    @Override
    public final void startMonitoring() {
        if (getAreaMonitor().fetchAreasIfAdvised()) {
            super.startMonitoring();
        }
        else
        {
            this.forceRegister = true;

            registerRegions();
            super.startMonitoring();
        }

        connectClient();
    }

    /**
     * Does nothing and returns false when monitoring is already on. Otherwise the base class
     * starts the service only if Play services are available, and monitoring records the outcome.
     */
    @Override
    public final boolean startMonitoringService() {
        boolean started = false;
        if (!this.monitoring) {
            if (isPlayServicesAvailable()) {
                started = super.startMonitoringService();
            }
            else
            {
                started = false;

                Logger.d("elderex.ElderexGeofenceManager", "uGeofence monitoring not started for error " + new Error(GooglePlayServicesUtil.getErrorString(this.playServicesStatus)));
                notifyStatusChanged(ElderexAreaDelegate.SERVICE_UNAVAILABLE);
            }

            this.monitoring = started;
        }

        return started;
    }

    /**
     * Geofences are removed before the client disconnects, because removal needs a connected
     * client. shouldReconnect is cleared before disconnectClient, so no reconnect is scheduled. The
     * service is told the manager stopped even when no client was connected.
     */
    @Override
    public final boolean stopMonitoring() {
        if ((this.apiClient != null) && (this.apiClient.isConnected())) {
            unregisterAllRegions();
            this.apiClient.disconnect();
            this.shouldReconnect = false;

            disconnectClient();

            Logger.i("elderex.ElderexGeofenceManager", "uGeofence service shut down.");

            notifyStatusChanged(ElderexAreaDelegate.SERVICE_STOPPED);
        } else if (this.apiClient != null) {
            // A connect still in progress is cancelled without a reconnect, so onConnected does
            // not register geofences and location updates after the stop.
            this.shouldReconnect = false;
            this.apiClient.disconnect();
            disconnectClient();
        }

        Intent intent = new Intent(this.context, ElderexService.class);
        intent.setAction("com.elderex.sdk.service.ElderexService.action.GEOFENCE_MANAGER_STOPPED");
        this.context.startService(intent);

        return super.stopMonitoring();
    }

    /**
     * Removal goes by PendingIntent, so it drops every geofence registered through
     * getTransitionPendingIntent. The request claims requestInProgress until onResult, and returns
     * without removing anything while another request is pending.
     */
    private void unregisterAllRegions() {
        if (!isPlayServicesAvailable()) {
            Logger.e("elderex.ElderexGeofenceManager", "(unregisterAllRegions google service is not available)");
            return;
        }

        if ((this.apiClient != null) && (this.apiClient.isConnected())) {
            synchronized (this) {
                if (this.requestInProgress) {
                    Logger.e("elderex.ElderexGeofenceManager", "(unregisterAllRegions request in progress)");
                    return;
                }
                this.requestInProgress = true;
            }

            List<ElderexGeofence> geofences = this.dbHelper.listGeofences();
            List ids = new ArrayList();
            for (ElderexGeofence geofence : geofences)
            {
                ids.add(geofence.id());
            }
            ids.add("0");

            if (!ids.isEmpty()) {
                LocationServices.GeofencingApi.removeGeofences(this.apiClient, getTransitionPendingIntent()).setResultCallback(this);
            }
            this.registeredIds.clear();
        }
        else {
            Logger.d("elderex.ElderexGeofenceManager", "(unregisterAllRegions location client is not connected.)");
        }
    }

    /**
     * Maps geofence status codes to fixed texts. Any other code gives a formatted message with the
     * number, e.g. 7 gives "Unknown geofence status code 7".
     */
    private static String getErrorMessage(int statusCode)
    {
        switch (statusCode) { case GeofenceStatusCodes.SUCCESS:
            return "The operation was successful.";
        case GeofenceStatusCodes.ERROR:
            return "An unspecified error occurred; no more specific information is available.";
        case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
            return "Geofence service is not available now.";
        case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
            return "The application has registered more than 100 geofences.";
        case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
            return "The application has provided more than 5 different PendingIntents to the addGeofences(List, PendingIntent, OnAddGeofencesResultListener) call.";
        }
        return String.format("Unknown geofence status code %d", statusCode);
    }

    /**
     * Replaces the whole registration in one pass: it removes everything under the transition
     * intent, then adds the stored geofences plus region "0". It needs Play services and a
     * connected client; otherwise it returns and leaves forceRegister as it was.
     */
    private void registerRegions()
    {
        if (!isPlayServicesAvailable()) {
            Logger.e("elderex.ElderexGeofenceManager", "(registerRegions google service is not available)");
            return;
        }

        if ((this.apiClient != null) && (this.apiClient.isConnected())) {
            synchronized (this) {
                if (this.requestInProgress)
                {
                    Logger.e("elderex.ElderexGeofenceManager", "(registerRegions request in progress)");

                    return;
                }
                // forceRegister is cleared under the same lock that claims the request. A call
                // that arrives afterwards sets it again, and onResult replays it.
                this.requestInProgress = true;
                this.forceRegister = false;
            }
            List<ElderexGeofence> geofences = this.dbHelper.listGeofences();
            List ids = new ArrayList();
            ids.add("0");

            if (!ids.isEmpty()) {
                // This remove and the add below both report to onResult, and each result clears
                // requestInProgress when it arrives.
                LocationServices.GeofencingApi.removeGeofences(this.apiClient, getTransitionPendingIntent()).setResultCallback(this);
            }
            this.registeredIds.clear();

            List list = new ArrayList(geofences.size() + 1);
            for (ElderexGeofence geofence : geofences) {
                // Ids are recorded even for geofences whose conversion returns null and which are
                // left out of the request.
                this.registeredIds.add(geofence.id());

                Geofence region;
                if ((region = geofence.toGoogleGeofence()) != null) {
                    list.add(region);
                }
            }

            // When reached from onConnected this is set, at worst to a 0,0 location.
            Location location = super.lastLocation;

            // Large exit region "0" centered on the last location
            Geofence.Builder builder = new Geofence.Builder();
            builder.setRequestId("0");
            // Region "0" has a 100000 m radius and fires only on exit, so it reports when the
            // device leaves that large circle.
            builder.setCircularRegion(location.getLatitude(), location.getLongitude(), 100000.0F);
            builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
            list.add(builder.build());

            if (!list.isEmpty()) {
                // Without fine location permission the add is skipped, while the removal above has
                // already been sent.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // INITIAL_TRIGGER_ENTER makes Play services report an entry at once for
                    // geofences the device is already inside.
                    LocationServices.GeofencingApi.addGeofences(this.apiClient, new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(list).build(), getTransitionPendingIntent()).setResultCallback(this);
                }
            }

            // Validity time, radius and anchor come from the "G" metadata written by the response
            // handler; they drive isNearAnchor and shouldFetchAreas.
            Metadata metadata = this.dbHelper.getMetadata("G");
            this.validUntil = metadata.getValidUntilDatetime();
            this.radius = metadata.getRadius();
            this.anchorLocation = new Location("fused");
            this.anchorLocation.setLatitude(metadata.getCenterLatitude());
            this.anchorLocation.setLongitude(metadata.getCenterLongitude());
        } else {
            Logger.d("elderex.ElderexGeofenceManager", "(unregisterAllRegions location client is not connected.)");
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call, which is
     * what lets removal by intent drop geofences added earlier. FLAG_MUTABLE lets Play services
     * fill in the transition extras.
     */
    private PendingIntent getTransitionPendingIntent() {
        Intent intent = new Intent(this.context, ElderexService.class);
        intent.setAction("com.elderex.sdk.service.ElderexService.action.GEOFENCE_TRANSITION");
        return PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Receives the intent delivered to the service. Errors, and transitions other than enter or
     * exit, are logged and dropped. The triggering request ids are looked up in the database and
     * the matching geofences are dispatched.
     */
    public final void processGeofenceTransition(Intent intent)
    {
        Logger.v("elderex.ElderexGeofenceManager", "(processGeofenceTransition (intent %s))", intent);

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            int errorCode = event.getErrorCode();
            Logger.i("elderex.ElderexGeofenceManager", "Location Services error: %s ", getErrorMessage(errorCode));
            return;
        }

        int transition = event.getGeofenceTransition();

        if ((transition != Geofence.GEOFENCE_TRANSITION_ENTER) && (transition != Geofence.GEOFENCE_TRANSITION_EXIT)) {
            Logger.i("elderex.ElderexGeofenceManager", "Geofence transition error: got unexpected transition type %d", transition);

            return;
        }

        List<Geofence> geofences = event.getTriggeringGeofences();

        List<String> ids = new ArrayList(geofences.size());
        for (Geofence geofence : geofences) {
            ids.add(geofence.getRequestId());
        }
        dispatchTransition(transition == Geofence.GEOFENCE_TRANSITION_ENTER ? ElderexEvent.ENTERED : ElderexEvent.EXITED, this.dbHelper.findGeofencesByIds(ids));

        if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            ids.contains("0");
        }
    }

    /**
     * Refreshes the location first, so a transition far from the anchor also forces a fetch. Each
     * geofence is then activated or deactivated, which also notifies and logs. Each of its rules
     * gets an event carrying a notification built from the rule action's payload and URL
     * templates. A kind other than ENTERED or EXITED skips activation but still dispatches rule
     * events.
     */
    private void dispatchTransition(int kind, List<ElderexGeofence> geofences) {
        super.updateLocation(getLastKnownLocation());
        if (!isNearAnchor()) {
            getAreaMonitor().forceFetch = true;
            getAreaMonitor().requestFetch();
        }
        for (ElderexGeofence geofence : geofences) {
            switch (kind) {
                case ElderexEvent.ENTERED:
                    activateArea(geofence); break;
                case ElderexEvent.EXITED:
                    deactivateArea(geofence); break;
            }
            // Rules are copied before iterating, so handleEvent can change mRules without
            // disturbing the loop.
            List<ElderexRule> rules = new ArrayList(geofence.mRules);

            for (ElderexRule rule : rules) {
                ElderexRule.Action ruleAction = rule.getAction();
                ElderexNotification notification = new ElderexNotification(ruleAction
                        .getPayload(), ruleAction.webPageUrlTemplate(), ruleAction
                        .passbookUrlTemplate(), ruleAction
                        .serverNotificationUrlTemplate(), ruleAction
                        .getDeepLinkUrlTemplate(), this.context);

                geofence.handleEvent(new ElderexGeofenceEvent(kind, geofence, rule, notification));
            }
        }
    }

    /**
     * Clears the pending connect, records the current location, and requests a fetch (without
     * forcing it, unlike onLocationChanged) when outside the anchor circle. It then registers
     * geofences and starts updates every 15000 ms at high accuracy for moves of at least 10 m. A
     * SecurityException is broadcast in an intent instead of being thrown.
     */
    public void onConnected(Bundle connectionHint)
    {
        this.requestInProgress = false;
        try {
            Location location = getLastKnownLocation();
            super.updateLocation(location);

            if (!isNearAnchor()) {
                this.areaMonitor.requestFetch();
            }

            // A fresh Location is at 0,0, which isNearAnchor counts as near whenever an anchor
            // exists, so this second request fires only without an anchor.
            if (this.lastLocation == null) {
                super.updateLocation(new Location("fused"));
                if (!isNearAnchor())
                    this.areaMonitor.requestFetch();
            }
            registerRegions();

            synchronized (this) {
                if (this.locationRequest == null) {
                    this.locationRequest = LocationRequest.create();
                    this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    this.locationRequest.setSmallestDisplacement(10.0F);
                    this.locationRequest.setInterval(15000L);
                }
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this);
        } catch (SecurityException securityException) {
            Intent intent = new Intent();
            intent.setAction("com.elderex.sdk.error");
            intent.putExtra("error", securityException);
            this.context.sendBroadcast(intent);
        }
    }

    /**
     * The manager's own callback and failure listener are unregistered and the client disconnected
     * before it is dropped, so the discarded client no longer calls back here.
     */
    public void onConnectionSuspended(int cause)
    {
        this.apiClient.unregisterConnectionCallbacks(this);
        this.apiClient.unregisterConnectionFailedListener(this);
        this.apiClient.disconnect();

        disconnectClient();
    }

    /**
     * Records each fix and forces a fetch once the device is outside the anchor circle.
     */
    public void onLocationChanged(Location location)
    {
        super.updateLocation(location);
        if (!isNearAnchor()) {
            this.areaMonitor.forceFetch = true;
            this.areaMonitor.requestFetch();
        }
    }

    /**
     * Drops only the failure listener. disconnectClient then discards the client and retries after
     * 5000 ms if shouldReconnect is still set.
     */
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        this.apiClient.unregisterConnectionFailedListener(this);

        disconnectClient();

        Logger.i("elderex.ElderexGeofenceManager", "Failed to connect to Location Manager %s", connectionResult);
    }

    /**
     * Receives the results of both add and remove requests; the same "adding geofences" text is
     * logged for either. Any failure clears registeredIds and dumps a stack trace.
     */
    public void onResult(Result result)
    {
        int statusCode = result.getStatus().getStatusCode();
        String operation = "adding geofences";
        if (GeofenceStatusCodes.SUCCESS != statusCode) {
            this.registeredIds.clear();
            Logger.i("elderex.ElderexGeofenceManager", "While %s: %s", operation, getErrorMessage(statusCode));

            Thread.dumpStack();
        }

        this.requestInProgress = false;
        // A registration asked for while this request was pending runs now.
        if (this.forceRegister) {
            registerRegions();
        }
    }

    /**
     * Created lazily on first use and reused afterwards; its request carries a response handler
     * bound to this manager.
     */
    private AreaFetchTask fetchTask;
    @Override
    public final AreaFetchTask getAreaFetchTask()
    {
        if (this.fetchTask == null) {
            GeofenceRequest request = new GeofenceRequest(this.context, this, new GeofenceResponseHandler(this));

            this.fetchTask = new AreaFetchTask(this, request, "Geofence");
        }

        return this.fetchTask;
    }

    /**
     * With no anchor or no last location it returns false, so callers fetch. A last location at
     * exactly 0,0 counts as near. Otherwise the device is near when closer than radius/2, e.g.
     * radius 100000 means within 50000 m.
     */
    private boolean isNearAnchor()
    {
        if (this.anchorLocation == null) {
            return false;
        }

        if ((this.lastLocation != null) && (this.lastLocation.getLatitude() == 0.0D) && (this.lastLocation.getLongitude() == 0.0D))
        {
            return true;
        }

        if (this.lastLocation != null) {
            if (this.anchorLocation.distanceTo(this.lastLocation) < this.radius / 2.0D) {
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * needsUpdate true always fetches. With a validity time set, it skips only when that time has
     * not passed and the device is near the anchor. With none, validUntil is reset to the epoch,
     * which the current time is after, so it fetches.
     */
    @Override
    public final boolean shouldFetchAreas(boolean needsUpdate)
    {
        if ((!needsUpdate) && (this.validUntil != null)) {
            if ((!new Date().after(this.validUntil)) && (isNearAnchor())) {
                return false;
            }
            return true;
        }

        if (!needsUpdate) {
            this.validUntil = new Date(0L);
            if ((!new Date().after(this.validUntil)) && (isNearAnchor())) {
                return false;
            }
            return true;
        }

        return true;
    }

    /**
     * forceRegister is set before trying, so a registration blocked by a pending request stays
     * queued for the next onResult.
     */
    public final void forceRegistration()
    {
        this.forceRegister = true;

        registerRegions();
    }

    /**
     * Turns a geofence query response into Metadata and ElderexGeofence objects, stores them in
     * one database transaction, and has the outer manager re-register. It keeps the manager passed
     * in, and also uses the outer instance's dbHelper and forceRegistration.
     */
    final class GeofenceResponseHandler
            implements ResponseListener
    {
        private GeofencesParser parser = new GeofencesParser();
        private GeofenceManager manager;

        public GeofenceResponseHandler(GeofenceManager geofenceManager) {
            this.manager = geofenceManager;
        }

        @Override
        public final void onResponse(JSONObject json) throws Exception
        {
            Metadata metadata = null;
            ArrayList geofences = null;
            GeofencesResponse response = null;
            try {
                response = this.parser.parse(json.toString());

                metadata = new Metadata("G");
                // A missing validity time becomes a fixed far-future date, so the stored set does
                // not expire by time.
                if (response.valid_until == null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, 3000);
                    calendar.set(Calendar.MONTH, Calendar.JANUARY);
                    calendar.set(Calendar.DATE, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 12);
                    metadata.setValidUntilDatetime(calendar.getTime());
                } else {
                    metadata.setValidUntilDatetime(response.valid_until);
                }

                // Without both query coordinates the anchor is the manager's last location,
                // falling back to a fresh 0,0 location when none is known.
                if ((response.query_params.lat == null) || (response.query_params.lng == null))
                {
                    if (this.manager.lastLocation == null) {
                        this.manager.updateLocation(new Location("fused"));
                    }
                    Location location = this.manager.lastLocation;
                    metadata.setCenterLatitude(location.getLatitude());
                    metadata.setCenterLongitude(location.getLongitude());
                }
                else {
                    metadata.setCenterLatitude(response.query_params.lat.doubleValue());
                    metadata.setCenterLongitude(response.query_params.lng.doubleValue());
                }

                // The response radius is scaled by 1000, so 5 becomes 5000.0. A missing radius
                // gives 100000.0, the same as the manager's default.
                if (response.query_params.radius == null) {
                    metadata.setRadius(100000.0D);
                } else {
                    metadata.setRadius(1000.0D * response.query_params.radius.doubleValue());
                }
                // geofences stays null when the response has no list, and is passed that way to
                // the database callables.
                if (response.u_geofences != null) {
                    geofences = new ArrayList(response.u_geofences.size());
                    for (com.elderex.sdk.dto.Geofence geofence : response.u_geofences) {
                        geofences.add(new ElderexGeofence(geofence));
                    }
                }
            } catch (ResponseParseException parseException) {
                // Parse errors are logged and rethrown, so nothing is saved and no re-registration
                // follows.
                Logger.d("elderex.ElderexGeofenceManager", String.format("Error when parsing geofences, we don't save any geofence (response %s)", response), parseException);

                throw parseException; }
            // Removal ids are copied; a missing list gives an empty one.
            ArrayList removeIds = new ArrayList(response.remove_ids == null ? 0 : response.remove_ids.size());
            if (response.remove_ids != null) {
                for (String removeId : response.remove_ids) {
                    removeIds.add(removeId);
                }
            }
            DbHelper dbHelper;
            boolean saved = false;
            // After an earlier successful update, removals are applied incrementally. Otherwise
            // all geofences are saved fresh. Transaction failures are logged here and leave saved
            // false.
            if (this.manager.getLatestUpdate() != null)
                try {
                    dbHelper = GeofenceManager.this.dbHelper;
                    try {
                        TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                new GeofencesCallable(dbHelper, removeIds, geofences, metadata));
                        saved = true;
                    } catch (Exception transactionException) {
                        Logger.d("elderex.DbHelper", "Transaction failed in updateGeofences", transactionException);
                        throw transactionException;
                    }
                } catch (Exception updateException) {
                    Logger.d("elderex.ElderexGeofenceManager", "Got error while updating becon regions", updateException);
                }
            else
                try {
                    dbHelper = GeofenceManager.this.dbHelper;
                    try {
                        TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                                new GeofenceSaveCallable(dbHelper, geofences, metadata));
                        saved = true;
                    } catch (Exception transactionException) {
                        Logger.d("elderex.DbHelper", "Transaction failed in saveGeofences", transactionException);
                        throw transactionException;
                    }
                } catch (Exception saveException) {
                    Logger.d("elderex.ElderexGeofenceManager", "Got error while saving geofences", saveException);
                }

            // Registration is redone even when the save failed, so whatever set is currently
            // stored gets registered.
            GeofenceManager.this.forceRegistration();
            if (!saved) {
                return;
            }

            // Marks in preferences that the database holds geofences; this runs only after a
            // successful save.
            SharedPreferences.Editor editor = ElderexSDK.getExistingInstance().prefs.edit();
            editor.putBoolean("DATABASE_NOT_EMPTY", true);
            editor.commit();

            // The update time is set only for a saved, successful response, so a failed one keeps
            // the next response on the same save path.
            if (response.success)
                this.manager.setLatestUpdate(new Date());
        }

        /**
         * Request errors are only logged; stored geofences and the current registration stay
         * unchanged.
         */
        @Override
        public final void onError(VolleyError error, String url)
        {
            Logger.i("elderex.ElderexGeofenceManager", "Got error while requesting geofences (url %s) (exception %s)", url, error);
        }
    }
}
