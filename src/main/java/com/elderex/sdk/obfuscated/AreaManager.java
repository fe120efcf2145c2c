/*
 * Base class for one kind of monitored area (beacon or geofence, going by the "B" type checks). It
 * keeps settings under a kind-specific key prefix in the SDK's shared preferences. When the
 * namespace changes it empties the local tables and forces a refetch through a lazily built
 * FetchManager, and it starts and stops monitoring through that FetchManager and a background
 * service. When a rule fires, the event's text and payload are first filled with the current
 * user's properties. The event then goes to the delegate, or through showEventNotification to
 * either an immediate open of its target or a posted system notification. An in-memory set of area
 * ids tracks which areas are active.
 */
package com.elderex.sdk.obfuscated;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexAreaDelegateEventHandlingResponseListener;
import com.elderex.sdk.ElderexCustomEventHandlingAreaDelegate;
import com.elderex.sdk.ElderexEvent;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.ElderexUser;
import com.elderex.sdk.area.Namespace;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.EventTime;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.ElderexNotificationsCounter;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.helper.NetworkChangeReceiver;
import com.elderex.sdk.helper.NetworkChangeReceiverListener;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogData;
import com.elderex.sdk.log.LogEventTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.service.ElderexService;
import com.elderex.sdk.util.Network;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Area manager for one kind of area
 */
public abstract class AreaManager {

    /* ----
    Variables
    ---- */
    protected Context context;
    /**
     * Shared SDK object; this class reads its prefs, network, context, service connection and
     * device id.
     */
    public ElderexSDK sdk;

    /**
     * Intent action sent to the service by startMonitoringService; the stop action below is sent
     * by stopMonitoringService.
     */
    protected abstract String getMonitorAction();
    protected abstract String getStopAction();


    /* ----
    Constructor
    ---- */
    public AreaManager(Context ctx, ElderexSDK aSDK) {
        // The context is stored first because loadPreferences and the DbHelper both need it.
        context = ctx;
        sdk = aSDK;
        // Runs before dbHelper exists, so it may only read preferences. It also sets
        // traceMessageLogging, which decides whether the debug line below is written.
        loadPreferences();
        dbHelper = new DbHelper(context);
        if (traceMessageLogging) this.sdk.writeDebugLog("ElderexAreaManager created");
    }

    /**
     * Stops the fetch manager only if getAreaMonitor has already built one; it is never created
     * here.
     */
    @Override
    public void finalize() {
        if (areaMonitor != null) {
            areaMonitor.stop();
        }
    }

    /**
     * A null namespace is stored as "". The old value is read before the new one is written. It is
     * compared without regard to case, so a change from "Shop" to "shop" keeps the data, while any
     * other change wipes every area, rule and counter table and triggers a forced fetch.
     */
    public final void setNamespace(String aNamespace, boolean force) {
        this.forceFetch = force;
        this.namespace = (aNamespace == null) ? "" : aNamespace;
        // A missing preference reads as "", so the first call with a non-empty namespace counts as
        // a change.
        String oldNamespace = getStringPreference("namespace");
        this.namespace = (aNamespace == null) ? "" : aNamespace;
        setStringPreference("namespace", this.namespace);
        if (!oldNamespace.equalsIgnoreCase(namespace)) {
            // namespace changed: wipe all locally stored areas, rules and counters
            DbHelper helper = dbHelper;
            // Each table is emptied in its own try block, so a failure on one table is only logged
            // and the remaining tables are still cleared.
            try {
                // DAOs are created lazily and cached on the helper, so later calls reuse them.
                if (helper.geofenceDao == null) {
                    helper.geofenceDao = helper.getDao(ElderexGeofence.class);
                }
                helper.geofenceDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Logger.d("elderex.DbHelper", "Couldn't delete all rows from table \"geofence\"", e);
            }
            try {
                if (helper.ruleDao == null) {
                    helper.ruleDao = helper.getDao(ElderexRule.class);
                }
                helper.ruleDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Logger.d("elderex.DbHelper", "Couldn't delete all rows from table \"rule\"", e);
                Logger.d("elderex.DbHelper",
                        String.format("while deleting all rows from (table \"rule\") caught (exception %s)", e));
            }
            try {
                if (helper.antecedantDao == null) {
                    helper.antecedantDao = helper.getDao(ElderexRule.Antecedant.class);
                }
                helper.antecedantDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Logger.d("elderex.DbHelper", "Couldn't delete all rows from table \"antecedant\"", e);
            }
            try {
                if (helper.actionDao == null) {
                    helper.actionDao = helper.getDao(ElderexRule.Action.class);
                }
                helper.actionDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Logger.d("elderex.DbHelper", "Couldn't delete all rows from table \"action\"", e);
            }
            try {
                if (helper.beaconRegionDao == null) {
                    helper.beaconRegionDao = helper.getDao(ElderexBeaconRegion.class);
                }
                helper.beaconRegionDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Logger.d("elderex.DbHelper", "Couldn't delete all rows from table \"beacon\"", e);
            }
            try {
                if (helper.globalLimitsCounterDao == null) {
                    helper.globalLimitsCounterDao = helper.getDao(GlobalLimitsCounter.class);
                }
                helper.globalLimitsCounterDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Logger.d("elderex.DbHelper", "Couldn't delete all rows from table \"global counter counter\"", e);
            }
            try {
                if (helper.notificationsCounterDao == null) {
                    helper.notificationsCounterDao = helper.getDao(ElderexNotificationsCounter.class);
                }
                helper.notificationsCounterDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Logger.d("elderex.DbHelper", "Couldn't delete all rows from table \"counter\"", e);
            }
            try {
                if (helper.eventCounterDao == null) {
                    helper.eventCounterDao = helper.getDao(EventCounter.class);
                }
                helper.eventCounterDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Logger.d("elderex.DbHelper", "Couldn't delete all rows from table \"event\"", e);
            }
            try {
                if (helper.eventTimeDao == null) {
                    helper.eventTimeDao = helper.getDao(EventTime.class);
                }
                helper.eventTimeDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Logger.d("elderex.DbHelper", "Couldn't delete all rows from table \"eventTime\"", e);
            }
            try {
                if (helper.eventGroupCounterDao == null) {
                    helper.eventGroupCounterDao = helper.getDao(EventGroupCounter.class);
                }
                helper.eventGroupCounterDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Logger.d("elderex.DbHelper", "Couldn't delete all rows from table \"eventCount\"", e);
            }
            // Records the new namespace under this kind's key prefix, replacing any earlier row
            // for the same prefix.
            String keyPrefix = getKeyPrefix();
            try {
                if (helper.namespaceDao == null) {
                    helper.namespaceDao = helper.getDao(Namespace.class);
                }
                helper.namespaceDao.createOrUpdate(new Namespace(keyPrefix, namespace));
            } catch (SQLException e) {
                Logger.d("elderex.DbHelper", "setNamespaceForAreaKey failed", e);
            }
            if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager forceFetchAreas");
            // The force flag is set before requestFetch so that the request already sees it.
            FetchManager monitor = getAreaMonitor();
            monitor.forceFetch = true;
            monitor.requestFetch();
        }
    }

    /**
     * Null until the first getAreaMonitor call; finalize checks for that.
     */
    FetchManager areaMonitor;

    /**
     * Builds the FetchManager on first use. If the SDK has no Network object yet, one is created
     * and stored on the SDK, so every manager shares it.
     */
    public final FetchManager getAreaMonitor() {
        if (areaMonitor == null) {
            if (sdk.network == null) {
                sdk.network = new Network(sdk.context);
            }
            areaMonitor = new FetchManager(context, sdk.network, getAreaFetchTask());
        }
        return areaMonitor;
    }

    /**
     * Called only once per manager, when getAreaMonitor first builds the FetchManager.
     */
    protected abstract AreaFetchTask getAreaFetchTask();

    /* Implemented by each kind of area */
    public abstract boolean isAutomaticRestartEnabled();
    public abstract String getQueryPath();
    public abstract int getAreaCount();
    public abstract ArrayList getAreas();
    public abstract boolean isAreaMonitored(ElderexArea anArea);
    public abstract void setAutomaticRestart(boolean enabled);
    protected abstract String getKeyPrefix();

    protected abstract String getAreaTag();

    /**
     * Holds the force flag last passed to setNamespace.
     */
    boolean forceFetch = false;
    /**
     * An empty string means no namespace; setNamespace never stores null here.
     */
    public String namespace = "";
    /**
     * Loaded from preferences in the constructor; when true, many methods write debug lines
     * through the SDK.
     */
    public boolean traceMessageLogging = false;

    /**
     * Every preference helper builds its key as getKeyPrefix() + name. For example, prefix P and
     * name "namespace" give the key "Pnamespace", so each area kind keeps separate values in the
     * shared prefs.
     */
    public final String getStringPreferenceWithDefault(String name, String defaultString) {
        SharedPreferences prefs = sdk.prefs;
        String prefname = getKeyPrefix() + name;
        return prefs.getString(prefname, defaultString);
    }

    /**
     * Returns "" rather than null for a missing key; setNamespace relies on this when it calls
     * equalsIgnoreCase on the result.
     */
    final String getStringPreference(String name) {
        SharedPreferences prefs = sdk.prefs;
        String prefname = getKeyPrefix() + name;
        return prefs.getString(prefname, "");
    }

    public final boolean getBooleanPreference(String name, boolean defaultBoolean) {
        SharedPreferences prefs = sdk.prefs;
        String prefname = getKeyPrefix() + name;
        return prefs.getBoolean(prefname, defaultBoolean);
    }

    /**
     * commit() writes synchronously, so the value is on disk before the method returns.
     */
    final void setStringPreference(String name, String value) {
        SharedPreferences prefs = sdk.prefs;
        String prefname = getKeyPrefix() + name;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefname, value);
        editor.commit();
    }

    /**
     * Also uses a synchronous commit, like setStringPreference.
     */
    public final void setBooleanPreference(String name, boolean value) {
        SharedPreferences prefs = sdk.prefs;
        String prefname = getKeyPrefix() + name;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefname, value);
        editor.commit();
    }


    /* ----
  kind-dependant local preferences
  ---- */
    public DbHelper dbHelper;
    /**
     * Set by startMonitoring and cleared by stopMonitoring. startMonitoringService only starts the
     * service while it is false, and stopMonitoringService only acts while it is true.
     */
    public boolean monitoring = false;
    public HashMap<String, String> customHeaders;

    /**
     * The trace flag's default is the field's current value, which is false during construction.
     */
    protected void loadPreferences() {
        namespace = getStringPreference("namespace");
        traceMessageLogging = getBooleanPreference("traceMessageLoggingIsEnabled", traceMessageLogging);
    }

    /* ----
    Movement
    ---- */

    public Location lastLocation;

    /*
    Last known location of the best enabled provider, or null without the fine location permission
    */
    public Location getLastKnownLocation() {
        // On API 23 and later, null is returned when fine location is not granted. If the support
        // library lacks checkSelfPermission, the NoSuchMethodError is logged and the lookup goes
        // on without the check.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
            } catch (NoSuchMethodError e) {
                Logger.i("elderex.ElderexAreaManager",
                        "Cannot check ACCESS_FINE_LOCATION permission. ContextCompat.checkSelfPermission method not found");
            }
        }
        LocationManager myLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The criteria drop altitude and bearing. getBestProvider(…, true) considers only enabled
        // providers and falls back to GPS when none matches.
        Criteria criteria = new Criteria();
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);

        String provider = myLocationManager.getBestProvider(criteria, true);
        if (provider == null) {
            provider = LocationManager.GPS_PROVIDER;
        }
        // Can still return null when the provider has no cached fix.
        return myLocationManager.getLastKnownLocation(provider);
    }

    /*
    Stores the location and notifies the delegate
     */
    protected void updateLocation(Location aLocation) {
        // The field takes the value even when it is null, but the delegate is told only about
        // non-null locations.
        lastLocation = aLocation;
        if (aLocation != null) notifyPositionChanged(aLocation);
    }

    public final Context getContext() {
        return context;
    }


    /**
     * Writes an open_notif log entry. It returns early when the event has no notification. An area
     * type of "B" (any case) is logged as a beacon id and anything else as a geofence id. All
     * exceptions are caught, so a logging failure never reaches the caller.
     */
    private void logOpenNotification(Context context, ElderexSDK sdk, ElderexEvent event) {
        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager" + " displayNotification");
        if (event.notification() == null) {
            return;
        }
        try {
            LogItem logItem = new LogItem();
            LogData data = logItem.getData();
            data.setType(LogTypeEnum.open_notif);
            com.elderex.sdk.implementation.ElderexArea area = (com.elderex.sdk.implementation.ElderexArea) event.area();
            LogAreaTypeEnum areaType = area.getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
            data.setAreaType(areaType);
            if (areaType == LogAreaTypeEnum.beacon) {
                data.setBeaconId(area.id());
            } else {
                data.setGeofenceId(area.id());
            }
            if (event.rule() != null) data.setRuleId(event.rule().id());
            logItem.setUdid(sdk.getDeviceUuid());
            logItem.setData(data);
            logItem.setEvent(LogEventTypeEnum.log);
            CollectLogData.addLog(context, logItem);
        } catch (Exception e) {
            Logger.d("elderex.ElderexAreaManager", "Caught an exception while logging open_notif event", e);
        }
    }

    /**
     * Builds an action log entry of the given kind for the event's area and optional rule. Unlike
     * logOpenNotification, it catches nothing, so exceptions go to the caller.
     */
    private static void logAction(Context context, ElderexSDK sdk, ElderexEvent event, LogActionTypeEnum actionTypeEnum) {
        LogItem logItem = new LogItem(LogTypeEnum.action, actionTypeEnum, sdk.getDeviceUuid());
        LogData data = logItem.getData();
        boolean beacon = ((com.elderex.sdk.implementation.ElderexArea) event.area()).getAreaType().equalsIgnoreCase("B");
        data.setForTypeAction(actionTypeEnum, beacon ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence, event.area().id());
        if (event.rule() != null) {
            data.setRuleId(event.rule().id());
        }
        CollectLogData.addLog(context, logItem);
    }


    /**
     * Queues an already built entry in the same collector the private log helpers use.
     */
    public final void addLog(LogItem logItem) {
        CollectLogData.addLog(context, logItem);
    }


    /**
     * Opens at most one target, in a fixed order: web page, then passbook, then deep link. The
     * first non-empty URL wins, and only its matching action is logged. When all three are empty,
     * nothing is opened or logged.
     */
    private static void openNotificationTarget(Context context, ElderexSDK sdk, ElderexEvent event) {
        ElderexNotification notification = event.notification();
        if (!TextUtils.isEmpty(notification.webPageUrl())) {
            ElderexSDK elderexSDK = ElderexSDK.getInstance(sdk.context);
            elderexSDK.displayWebPage(notification.webPageUrl());
            logAction(context, sdk, event, LogActionTypeEnum.open_url);
        } else if (!TextUtils.isEmpty(notification.passbookUrl())) {
            ElderexSDK elderexSDK = ElderexSDK.getInstance(sdk.context);
            elderexSDK.openSamsungWallet(notification.passbookUrl());
            logAction(context, sdk, event, LogActionTypeEnum.open_pbk);
        } else if (!TextUtils.isEmpty(notification.deepLinkUrl())) {
            ElderexSDK elderexSDK = ElderexSDK.getInstance(sdk.context);
            elderexSDK.openDeepLink(notification.deepLinkUrl());
            logAction(context, sdk, event, LogActionTypeEnum.open_deeplink);
        }
    }

    /**
     * A null event is ignored. A non-empty "androidNotificationActions" array in the payload sends
     * the event to sendNotification, so the buttons can appear. Otherwise the open is logged and
     * the target is opened directly. Any exception while reading the array counts as having no
     * buttons.
     */
    public final void handleNotificationEvent(final ElderexEvent event) {
        if (event != null) {
            boolean customAction = false;
            try {
                JSONArray actions = event.notification().payload().getJSONArray("androidNotificationActions");
                if (actions!= null && actions.length() > 0) {
                    customAction = true;
                }
            } catch (final Exception ignored) {}
            if (customAction) {
                sendNotification(event.notification(), event);
            } else {
                logOpenNotification(context, sdk, event);
                try {
                    // Opens with the existing SDK instance rather than the sdk field; errors are
                    // logged, not thrown.
                    openNotificationTarget(context, ElderexSDK.getExistingInstance(), event);
                } catch (Exception e) {
                    Logger.d("elderex.ElderexAreaManager", "Error while displaying notification.", e);
                }
            }
        }
    }

    /**
     * Logs only the open_notif entry without opening anything; a null event does nothing.
     */
    public final void recordOpenNotification(final ElderexEvent event) {
        if (event != null) {
            try {
                logOpenNotification(context, ElderexSDK.getExistingInstance(), event);
            } catch (Exception e) {
                Logger.d("elderex.ElderexAreaManager", "Could not append `open_notif` log.", e);
            }
        }
    }

    /**
     * Notifies the user about an event.
     *
     * @param event: Event to notify user about.
     */
    public final void showEventNotification(final ElderexEvent event) {


        // Same probe as handleNotificationEvent: an array with at least one element means the
        // event has custom buttons.
        boolean customAction = false;
        try {
            JSONArray actions = event.notification().payload().getJSONArray("androidNotificationActions");
            if (actions!= null && actions.length() > 0) {
                customAction = true;
            }
        } catch (final JSONException ignored) {}

        try {
            // notify_user is logged before the route is chosen, so it is recorded whether the
            // target is opened or a notification is posted.
            logAction(context, sdk, event, LogActionTypeEnum.notify_user);

            // The app counts as foreground only if a running process named like the package has
            // IMPORTANCE_FOREGROUND. A null process list counts as background.
            boolean myProcessRunningInForeground = false;
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (runningProcesses != null) {
                final String packageName = context.getPackageName();
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                            processInfo.processName.equals(packageName)) {
                        myProcessRunningInForeground = true;
                        break;
                    }
                }
            }

            // In the foreground with no custom buttons, the target opens at once and no
            // notification is shown. In every other case a notification is posted, because buttons
            // exist only on a notification.
            if (myProcessRunningInForeground && !customAction) {
                openNotificationTarget(context, sdk, event);
            } else {
                sendNotification(event.notification(), event);
            }
        }
        catch (Exception e) {
            // Any failure on either route is logged, so the caller never sees an exception.
            Logger.d("elderex.ElderexAreaManager", String.format("Caught exception in notifyUserForEvent (%s)", event), e);
        }
    }

    /**
     * Created at most once per manager, the first time showNotification runs on Android O or
     * later.
     */
    private NotificationChannel notificationChannel;
    private static final String NOTIFICATION_CHANNEL_ID = "878360093";
    private static final String NOTIFICATION_CHANNEL_NAME = "ELDEREX_NOTIFICAION_CHANNEL_ID";

    /**
     * Builds and posts the notification in this order: title fallback, new id, placeholder
     * filling, buttons, tap intent, style. The post itself may wait for the large image to load.
     */
    private void sendNotification(final ElderexNotification notification, final ElderexEvent event) {

        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager sendNotification");
        Logger.d("elderex.ElderexAreaManager", "bigIconUrl is not null");

        // Returning here, before the id counter below, means a null notification does not use up
        // an id.
        if (notification == null) {
            Logger.d("elderex.ElderexAreaManager", "notification is null, returning....");
            return;
        }
        Logger.d("elderex.ElderexAreaManager", "notification is not null...");

        // Without title and text, use the app name as title
        if ((notification.title() == null || notification.title().equals("")) && (
                notification.shortText() == null || notification.shortText().equals(""))) {
            // When labelRes is 0 the app has no label resource, so the plain label text is used as
            // the title instead.
            ApplicationInfo ai = context.getApplicationInfo();
            final int stringId = ai.labelRes;
            final String applicationName = (stringId == 0 ? ai.nonLocalizedLabel.toString() : context.getString(stringId));
            notification.setTitle(applicationName);
        }


        // The counter key has no kind prefix, so every area kind shares one sequence. The first
        // notification gets 1, the next 2, and so on. The value is committed before use so later
        // calls do not reuse it.
        int notificationId = sdk.prefs.getInt("notificationId", 0);
        notificationId++;
        SharedPreferences.Editor edit = sdk.prefs.edit();
        edit.putInt("notificationId", notificationId);
        edit.commit();



        // Substitute the user's properties into the placeholders of the notification


        if (notification.shortText() != null) {
            // Runs only when shortText is non-null, and fills the title in the same pass. The
            // recipient's properties are read when the User object is built.
            ElderexUser recipient = sdk.new User();
            notification.setShortText(fillPlaceholders(notification.shortText(), recipient.properties()));
            notification.setTitle(fillPlaceholders(notification.title(), recipient.properties()));
            // we have to perform substitution of placeholders in notification's payload
            try {
                String notificationRaw = event.notification().payload().toString();
                // Plain text replacement inside the serialized JSON. A value containing a quote
                // can make the JSON invalid; the parse error is caught and the old payload stays.
                notificationRaw = substitutePlaceholders(notificationRaw, recipient.properties());
                event.notification().setPayload(new JSONObject(notificationRaw));
            } catch (final JSONException e) {
            }
        }


        // Sound defaults and auto-cancel apply to every notification; the small icon comes from
        // the notification's own icon value.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentText(notification.shortText())
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setSmallIcon(notification.icon())
                .setContentTitle(notification.title());
        try {
            // Each array entry becomes one button. A missing "actionIdentifier" or "actionTitle"
            // throws JSONException, which stops adding buttons but keeps those already added.
            JSONArray payloadActions = event.notification().payload().getJSONArray("androidNotificationActions");
            if (payloadActions != null && payloadActions.length() > 0) {
                for (int i = 0; i < payloadActions.length(); i++) {
                    final JSONObject actionButton = payloadActions.getJSONObject(i);
                    final String actionIdentifier = actionButton.getString("actionIdentifier");
                    final String actionTitle = actionButton.getString("actionTitle");
                    Intent customIntent = new Intent(context, ElderexService.class);
                    // The identifier is the intent action, so buttons of one notification share
                    // the request code but stay separate PendingIntents.
                    customIntent.setAction(actionIdentifier);
                    customIntent.putExtra("notificationId", Integer.valueOf(notificationId));
                    customIntent.putExtra("customActionIndicator", "com.elderex.sdk.service.ElderexService.action.ACTION_NOTIFICATION_CUSTOM_ACTION");
                    customIntent.putExtra("event", event);
                    customIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE", LogTypeEnum.open_notif);
                    com.elderex.sdk.implementation.ElderexArea area = (com.elderex.sdk.implementation.ElderexArea) event.area();
                    LogAreaTypeEnum areaType = area.getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
                    customIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE", areaType);
                    if (event.rule() != null) customIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID", event.rule().id());
                    if (areaType == LogAreaTypeEnum.beacon) {
                        customIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID", area.id());
                    } else if (areaType == LogAreaTypeEnum.geofence) {
                        customIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID", area.id());
                    }
                    // The notification id doubles as the request code, so intents from different
                    // notifications do not overwrite one another under FLAG_UPDATE_CURRENT.
                    PendingIntent customPendingIntent = PendingIntent.getService(context, notificationId, customIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(0, actionTitle, customPendingIntent);
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        // The tap target uses the same order as openNotificationTarget. Each branch sends the
        // service an action, the URL and the area and rule ids, so the open can be logged later.
        // With no URL, no content intent is set.
        if (!TextUtils.isEmpty(notification.webPageUrl())) {
            Intent intent = new Intent(context, ElderexService.class);
            intent.setAction("com.elderex.sdk.service.ElderexService.action.DISPLAY_WEB_PAGE");
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.URL", notification.webPageUrl());
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE", LogTypeEnum.open_notif);
            com.elderex.sdk.implementation.ElderexArea area = (com.elderex.sdk.implementation.ElderexArea) event.area();
            LogAreaTypeEnum areaType = area.getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE", areaType);
            if (event.rule() != null) intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID", event.rule().id());

            if (areaType == LogAreaTypeEnum.beacon) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID", area.id());
            } else if (areaType == LogAreaTypeEnum.geofence) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID", area.id());
            }

            PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        } else if (!TextUtils.isEmpty(notification.passbookUrl())) {
            Intent intent = new Intent(context, ElderexService.class);
            intent.setAction("com.elderex.sdk.service.ElderexService.action.OPEN_SAMSUNG_WALLET");
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.URL", notification.passbookUrl());
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE", LogTypeEnum.open_notif);
            com.elderex.sdk.implementation.ElderexArea area = (com.elderex.sdk.implementation.ElderexArea) event.area();
            LogAreaTypeEnum areaType = area.getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE", areaType);
            if (event.rule() != null) intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID", event.rule().id());

            if (areaType == LogAreaTypeEnum.beacon) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID", area.id());
            } else if (areaType == LogAreaTypeEnum.geofence) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID", area.id());
            }

            PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        } else if (!TextUtils.isEmpty(notification.deepLinkUrl())) {
            Intent intent = new Intent(context, ElderexService.class);
            intent.setAction("com.elderex.sdk.service.ElderexService.action.OPEN_DEEP_LINK");
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.URL", notification.deepLinkUrl());
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE", LogTypeEnum.open_notif);
            com.elderex.sdk.implementation.ElderexArea area = (com.elderex.sdk.implementation.ElderexArea) event.area();
            LogAreaTypeEnum areaType = area.getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
            intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE", areaType);
            if (event.rule() != null) intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID", event.rule().id());

            if (areaType == LogAreaTypeEnum.beacon) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID", area.id());
            } else if (areaType == LogAreaTypeEnum.geofence) {
                intent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID", area.id());
            }

            PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }

        // Alerts only once even if the same id is posted again, such as after a rebuilt style.
        builder.setOnlyAlertOnce(true);

        // High priority for devices before O; on O and later the channel's IMPORTANCE_HIGH plays
        // the same role.
        builder.setPriority(Notification.PRIORITY_MAX);

        // A final copy of the id so the anonymous bitmap callbacks can use it.
        final int id = notificationId;

        // With a large-image URL, posting waits for the load. On success the image is shown in
        // big-picture style, and on failure the big-text style is used. Without a URL, big-text
        // style is posted at once.
        final String iconUrl = notification.bigIconUrl();
        if (iconUrl != null) {
            Logger.d("elderex.ElderexAreaManager", "bigIconUrl is not null");
            BitmapLoadTask task = new BitmapLoadTask(new BitmapLoadTask.BitmapListener() {
                @Override
                public final void onBitmapLoaded(final Bitmap bitmap) {
                    Logger.d("elderex.ElderexAreaManager", "image ready");
                    // Edit notification builder
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .setBigContentTitle(notification.title())
                            .setSummaryText(notification.shortText())
                            .bigPicture(bitmap));
                    showNotification(builder, id);
                }

                @Override
                public final void onLoadFailed() {
                    builder.setStyle(new NotificationCompat.BigTextStyle()
                            .setBigContentTitle(notification.title())
                            .bigText(notification.shortText()));
                    showNotification(builder, id);
                }
            });
            task.execute(iconUrl);
        } else {
            Logger.d("elderex.ElderexAreaManager", "bigIconUrl is null. will show regular notification without it");
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(notification.title())
                    .bigText(notification.shortText()));
            showNotification(builder, id);
        }
    }

    /**
     * Creates the channel only on O and later and only once per manager. setChannelId is called on
     * every version. Posting an id that is already showing replaces that notification.
     */
    final void showNotification(NotificationCompat.Builder builder, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Returns null for a null source. The loop stops once find(from) matches nothing after the
     * last inserted value.
     */
    private static String fillPlaceholders(String source, Map<String, String> properties) {
        String result = source;
        if (result != null) {
            // The pattern is non-greedy, so "{a} and {b}" yields two matches, not one. Each pass
            // rebuilds the matcher on the updated text. Example: "Hi {name}" with name=Ann gives
            // "Hi Ann". A key with no property, or null properties, becomes the literal text
            // "null". Values are inserted as written, and the scan goes on after them.
            Pattern myPattern = Pattern.compile("\\{(.*?)\\}");
            Matcher myMatcher;
            int from = 0;
            // match again on the updated text, after the value just inserted
            while ((myMatcher = myPattern.matcher(result)).find(from)) {
                String toReplace = myMatcher.group();
                String key = toReplace.substring(1, toReplace.length() - 1);
                String replacement = (properties != null ? properties.get(key) : null);
                replacement = (replacement != null) ? replacement : "null";
                // For "{a}{b}" with a=X: the first match starts at 0 and the text becomes "X{b}".
                // Then from = 0 + 1 = 1, and the next find starts at index 1 and matches "{b}".
                from = myMatcher.start() + replacement.length();
                result = result.substring(0, myMatcher.start()) + replacement + result.substring(myMatcher.end());
            }
        }
        return result;
    }

    /**
     * Replaces every "{key}" for each known property, unlike fillPlaceholders, which also replaces
     * unknown keys. Unknown placeholders stay as written. For example, {"t":"{name}"} with
     * name=Ann becomes {"t":"Ann"}; null properties leave the text unchanged.
     */
    private static String substitutePlaceholders(String source, Map<String, String> properties) {
        String result = source;
        Iterator<String> iterator;
        if (properties != null) {
            iterator = properties.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = properties.get(key);
                result = result.replace("{" + key + "}", value);
            }
        }
        return result;
    }

    /**
     * Changes the event's notification in place and returns the same object. Title and short text
     * go through fillPlaceholders, so unknown keys become "null". The payload goes through
     * substitutePlaceholders and keeps its old value if the rewritten JSON does not parse.
     */
    final ElderexEvent personalizeEvent(ElderexEvent event) {
        ElderexUser recipient = sdk.new User();
        event.notification().setShortText(fillPlaceholders(event.notification().shortText(), recipient.properties()));
        event.notification().setTitle(fillPlaceholders(event.notification().title(), recipient.properties()));

        // we have to perform substitution of placeholders in notification's payload
        try {
            String notificationRaw = event.notification().payload().toString();
            notificationRaw = substitutePlaceholders(notificationRaw, recipient.properties());
            event.notification().setPayload(new JSONObject(notificationRaw));
        } catch (final JSONException ignored) {
        }
        return event;
    }

    /* ----
    Monitoring
    ---- */

    public void startMonitoring() {
        // The connectivity receiver is stored on the SDK, so it is registered only once even with
        // several managers. Only the manager that created it refetches on reconnect. The starting
        // online state comes from the SDK's Network object, or counts as offline without one.
        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager startMonitoring");
        if (sdk.networkReceiver == null) {
            final boolean isOnlineAtStartup = sdk.network != null ? sdk.network.networkConnectionIsAvailable() : false;
            sdk.networkReceiver = new NetworkChangeReceiver(new NetworkChangeReceiverListener() {
                boolean wasOnline = isOnlineAtStartup;

                @Override
                public void onNetworkChange(boolean isOnline) {
                    // Only an offline-to-online change forces a fetch. For example, false then
                    // true refetches, while true then true does nothing.
                    boolean isReconnected = !wasOnline && isOnline;
                    wasOnline = isOnline;
                    if (isReconnected) {
                        FetchManager monitor = getAreaMonitor();
                        monitor.forceFetch = true;
                        monitor.requestFetch();
                    }
                }
            });
            IntentFilter connectivityIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            sdk.context.registerReceiver(sdk.networkReceiver, connectivityIntentFilter);
        }
        // The fetch manager is started on every call; the monitoring flag is set only afterwards.
        getAreaMonitor().start();
        monitoring = true;
    }

    /**
     * Always binds the service and sets the SDK's stopped flag. The log-posting loop and the
     * monitor action (with the current namespace) are sent only when monitoring is false. In that
     * case it returns true, otherwise false. This method does not set monitoring itself.
     */
    public boolean startMonitoringService() {
        context.bindService(new Intent(context, ElderexService.class), sdk.serviceConnection, Context.BIND_AUTO_CREATE);
        sdk.stopped = true;
        if (!monitoring) {
            LogPostRequest.getInstance().startLoop(context);

            Intent intent = new Intent(context, ElderexService.class);
            intent.setAction(getMonitorAction());
            intent.putExtra("namespace", namespace);
            context.startService(intent); //start service
            return true;
        }
        return false;
    }


    /**
     * Stops the fetch manager and clears the flag; always returns true.
     */
    public boolean stopMonitoring() {
        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager stopMonitoring");
        getAreaMonitor().stop();
        monitoring = false;
        return true;
    }

    /**
     * Does nothing unless monitoring is true. It stops the log-posting loop and sends the stop
     * action to the service, but it neither clears monitoring nor unbinds the service.
     */
    public final void stopMonitoringService() {
        if(monitoring) {
            LogPostRequest.getInstance().stopLoop(context); //stop post thread
            Intent intent = new Intent(context, ElderexService.class);
            intent.setAction(getStopAction());
            context.startService(intent); //stop service
            Logger.i("elderex.ElderexAreaManager", String.format("%s monitoring stopped", getAreaTag()));
        }
    }

    /**
     * Returns its argument unchanged; it is not final, so a subclass can override the decision.
     */
    public boolean shouldFetchAreas(boolean needsUpdate) {
        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager" + String.format(" shouldFetchAreas: %s", needsUpdate ? "YES" : "NO"));
        return needsUpdate;
    }

    /* ----
  Updates
  ---- */

    private Date latestUpdate;

    /**
     * Reads the stored millis once and caches them in the field. A missing or zero value leaves
     * the field null, so each call reads the preference again until setLatestUpdate runs.
     */
    final Date getLatestUpdate() {
        if (latestUpdate == null) {
            String preferenceName = "latestUpdateFromServer";
            long latestUpdateTimeInMillis = sdk.prefs.getLong(getKeyPrefix() + preferenceName, 0L);
            if (latestUpdateTimeInMillis > 0) {
                latestUpdate = new Date(latestUpdateTimeInMillis);
            }
        }
        return latestUpdate;
    }

    /**
     * Updates the cache and writes the millis under the kind-prefixed key with a synchronous
     * commit; a null date throws at getTime.
     */
    final void setLatestUpdate(Date anUpdate) {
        latestUpdate = anUpdate;
        long updateInMillis = anUpdate.getTime();
        String preferenceName = "latestUpdateFromServer";
        SharedPreferences.Editor editor = sdk.prefs.edit();
        editor.putLong(getKeyPrefix() + preferenceName, updateInMillis);
        editor.commit();
    }

    /**
     * Kept in memory only, so it starts empty for each new manager. Ids are stored in a set, so
     * activating an area twice is the same as activating it once.
     */
    private HashSet<String> activeAreaIds = new HashSet<>();

    /**
     * Whether the area is currently active
     *
     * @param anArea
     * @return
     */

    public boolean isAreaActive(ElderexArea anArea) {
        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager" + String.format("areaIsActive: %s", anArea.id()));
        // Checks the area's id in the active set; nothing is stored, so a new manager reports no
        // area as active.
        return activeAreaIds.contains(anArea.id());
    }

    /**
     * Always returns true, even if the id was already present.
     */
    protected boolean activateArea(com.elderex.sdk.implementation.ElderexArea anArea) {
        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager" + String.format(" activateArea(area %s)", anArea.id()));
        activeAreaIds.add(anArea.id());
        return true;
    }


    /**
     * Counterpart of activateArea
     *
     * @param anArea
     * @return
     */
    protected boolean deactivateArea(com.elderex.sdk.implementation.ElderexArea anArea) {
        // Always returns true, even if the id was not in the set.
        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager" + String.format(" deactivateArea(area %s)", anArea.id()));
        activeAreaIds.remove(anArea.id());
        return true;
    }


    /**
     * This method notifies our delegate about a status change.
     *
     * @param status the new status
     * @return true if the delegate has handled the status change, false otherwise
     */
    public boolean notifyStatusChanged(int status) {
        // The delegate is copied to a local so one call uses one delegate even if the field
        // changes. Only a delegate that returns true makes this return true; no delegate, a false
        // answer or an exception all give false.
        ElderexAreaDelegate delegateToUse = delegate;
        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager" + String.format(" statusChanged(%s)", status) + "delegate = " + ((delegateToUse != null) ? "true" : "false"));
        try {
            if (delegateToUse != null) {
                // we have a delegate
                if (delegateToUse.statusChanged(status)) {
                    // delegate has handled things
                    return true;
                }
            }
            // either no delegate, or delegate has not handled it
            return false;
        } catch (Exception exception) {
            Logger.d("elderex.ElderexAreaManager", String.format("Caught an exception in %s.statusChanged(%s)", delegateToUse, status), exception);
            return false;
        }
    }

    /**
     * Delegate stuff, just exposes these functions and dispatches when it happens.
     */
    public ElderexAreaDelegate delegate;

    /**
     * Runs on the caller's thread, unlike the entered and exited callbacks, which are posted to
     * the main thread.
     */
    public void notifyPositionChanged(Location location) {
        ElderexAreaDelegate delegateToUse = delegate;
        try {
            if (delegateToUse != null && location != null) {
                delegateToUse.positionChanged(location);
            }
        } catch (Exception e) {
            Logger.d("elderex.ElderexAreaManager", String.format("Caught an exception in %s.positionChanged(%s)", delegateToUse, location), e);
        }
    }

    /**
     * With no delegate the answer is true. Otherwise the delegate's answer is returned, and an
     * exception in the delegate gives false.
     */
    public boolean notifyServer(URL url, com.elderex.sdk.implementation.ElderexArea area, ElderexRule rule) {
        ElderexAreaDelegate delegateToUse = delegate;
        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager" + String.format(" notifyServer(%s)", url) + "delegate = " + ((delegateToUse != null) ? "true" : "false"));

        try {
            if (delegateToUse == null) {
                return true;
            }
            return delegateToUse.notifyServer(url);
        } catch (Exception e) {
            Logger.d("elderex.ElderexAreaManager", String.format("Caught an exception in %s.notifyServer(%s)", delegateToUse, url), e);
        }
        return false;
    }

    /**
     * The callback is posted to the main looper and runs later. The try covers only the posting,
     * so an exception inside areaEntered is not caught here.
     */
    final void notifyAreaEntered(final com.elderex.sdk.implementation.ElderexArea area) {
        final ElderexAreaDelegate delegateToUse = delegate;
        try {
            if (delegateToUse != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        delegateToUse.areaEntered(area);
                    }
                });
            }
        } catch (Exception e) {
            Logger.d("elderex.ElderexAreaManager", String.format("Caught an exception in %s.areaEntered(%s)", delegateToUse, area), e);
        }
    }

    /**
     * Same posting pattern as notifyAreaEntered; exceptions inside areaExited happen later on the
     * main thread.
     */
    final void notifyAreaExited(final com.elderex.sdk.implementation.ElderexArea area) {
        final ElderexAreaDelegate delegateToUse = delegate;
        try {
            if (delegateToUse != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        delegateToUse.areaExited(area);
                    }
                });
            }
        } catch (Exception e) {
            Logger.d("elderex.ElderexAreaManager", String.format("Caught an exception in %s.areaExited(%s)", delegateToUse, area), e);
        }
    }

    /**
     * The event is personalized before the delegate sees it, and this also happens when there is
     * no delegate. Delegate exceptions are logged and dropped.
     */
    public void notifyRuleFired(ElderexEvent event, ElderexRule rule) {
        ElderexAreaDelegate delegateToUse = delegate;

        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager" + String.format(" ruleFiredForEvent(%d)", event.eventKind()) + "delegate = " + ((delegateToUse != null) ? "true" : "false"));
        // Substitute the user's properties into the notification

        event = personalizeEvent(event);
        try {
            if (delegateToUse != null) {
                delegateToUse.ruleFiredForEvent(event);
            }
        } catch (Exception e) {
            Logger.d("elderex.ElderexAreaManager", String.format("Caught an exception in %s.ruleFiredForEvent(%s)", delegateToUse, event), e);
        }
    }

    /**
     * There are three routes. A custom-handling delegate gets the event and a completion listener.
     * A plain delegate just receives the event, and nothing is logged here. With no delegate,
     * showEventNotification shows it and logs notify_user.
     */
    public void notifyUserForEvent(ElderexEvent event, ElderexRule rule) {
        ElderexAreaDelegate delegateToUse = delegate;
        if (traceMessageLogging) sdk.writeDebugLog("elderex.ElderexAreaManager" + String.format(" notifyUserForEvent(%d)", event.eventKind()) + "delegate = " + ((delegateToUse != null) ? "true" : "false"));

        // Substitute the user's properties into the notification
        event = personalizeEvent(event);

        try {
            if (delegateToUse instanceof ElderexCustomEventHandlingAreaDelegate) {
                // The delegate shows the event; the action is logged once when it is consumed
                final ElderexEvent consumedEvent = event;
                ((ElderexCustomEventHandlingAreaDelegate) delegateToUse).notifyUserForEvent(event, new ElderexAreaDelegateEventHandlingResponseListener() {
                    // Guards the log: notify_user is written only on the first successful
                    // eventConsumed, so repeated callbacks or failures never add another entry.
                    private boolean consumed = false;

                    @Override
                    public final void eventConsumed(boolean success) {
                        if (success && !consumed) {
                            logAction(context, sdk, consumedEvent, LogActionTypeEnum.notify_user);
                            consumed = true;
                        }
                    }
                });
            } else if (delegateToUse != null) {
                delegateToUse.notifyUserForEvent(event);
            } else {
                showEventNotification(event);
            }
        } catch (Exception e) {
            Logger.d("elderex.ElderexAreaManager", String.format("Caught an exception in %s.notifyUserForEvent(%s)", delegateToUse, event), e);
        }
    }


}
