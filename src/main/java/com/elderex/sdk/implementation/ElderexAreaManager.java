/*
 * Manages one kind of monitored area and is finished by subclasses, which supply the key, log
 * name, service actions, API path and the owner object for the network listener. Settings are
 * stored as preferences whose keys start with managerKey(); the constructor reads them back, and
 * setNamespace wipes the stored tables and fetches areas again when the namespace really changes.
 * Monitoring starts or stops by sending an intent to ElderexService, and startMonitoring and
 * stopMonitoring call a network listener that is built by reflection on first use. Rule events
 * become either an in-app page, wallet or link action, or a system notification, and each one adds
 * a log item. Area, position and rule callbacks go to an optional delegate, and any exception the
 * delegate throws is caught and logged.
 */
package com.elderex.sdk.implementation;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.ElderexUser;
import com.elderex.sdk.area.Namespace;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.EventTime;
import com.elderex.sdk.counter.ElderexNotificationsCounter;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogData;
import com.elderex.sdk.log.LogEventTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.ReflectionHelper;
import com.elderex.sdk.service.ElderexService;
import com.elderex.sdk.util.Network;

import java.net.URL;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for beacon regions and geofences area management.
 */
public abstract class ElderexAreaManager implements com.elderex.sdk.ElderexAreaManager {	
	/**
	 * Never null: setNamespace turns a null argument into "", and loadPreferences reads it with ""
	 * as the default.
	 */
	private String namespace = "";			
		
	/**
	 * These initial values act as defaults, because loadPreferences passes the current field value
	 * as the fallback when no preference is stored.
	 */
	private boolean automaticUserNotificationSending = true;
	private boolean automaticServerNotificationSending = true;
    private boolean traceMessageLogging = false;
    
    /**
     * Optional receiver of callbacks; every tellDelegate and askDelegate method checks it for null
     * before calling it.
     */
    private ElderexAreaDelegate areaDelegate;
    protected Context context;
	protected ElderexSDK sdk;
	/**
	 * Changed only by startMonitoring and stopMonitoring. start and stop read it but do not set
	 * it.
	 */
	protected boolean monitoring = false;
	/**
	 * Holds the last value passed to onPositionChanged, including null. currentPosition returns
	 * it.
	 */
	private Location lastPosition;
	/**
	 * Created lazily by networkListener() and then reused. finalize only calls it if it was
	 * created.
	 */
	protected Network.NetworkChangeListener networkListener;
		
	public void setNamespace(String newNamespace)
	{
		// Null is stored as "", so the comparison below and the preference write always get a
		// non-null string.
		if (newNamespace == null)
			newNamespace = "";
        // The comparison ignores case. Going from "Shop" to "shop" stores the new spelling but
        // does not clear any tables or fetch.
        boolean changed = !namespace.equalsIgnoreCase(newNamespace);
        namespace = newNamespace;
		// The key carries managerKey() twice. getNamespacedString("namespace") also prefixes
		// twice, so loadPreferences reads the same key back: for a key "G" both use "GGnamespace".
		sdk.setPreference(managerKey() + managerKey() + "namespace", this.namespace);
        if (changed) {
            // ORMLite helpers are reference-counted. This getHelper is matched by the
            // releaseHelper in the finally block below, so the count stays balanced even when a
            // throwable escapes.
            DbHelper helper = OpenHelperManager.getHelper(context, DbHelper.class);
            try {
                // Clear every stored table before switching to the new namespace
                try {
                    // The DAO field is filled lazily. Each table has its own try block, so a
                    // failed delete is logged and the next table is still cleared.
                    if (helper.geofenceDao == null)
                        helper.geofenceDao = helper.getDao(ElderexGeofence.class);
                    // A delete builder with no where clause removes every row of the table.
                    helper.geofenceDao.deleteBuilder().delete();
                } catch (SQLException e) {
                    logError("elderex.DbHelper", "Couldn't delete all rows from table \"geofence\"", e);
                }
                try {
                    if (helper.ruleDao == null)
                        helper.ruleDao = helper.getDao(ElderexRule.class);
                    helper.ruleDao.deleteBuilder().delete();
                } catch (SQLException e) {
                    logError("elderex.DbHelper", "Couldn't delete all rows from table \"rule\"", e);
                    // The same failure is logged a second time through the two-argument logError,
                    // with the exception formatted into the message.
                    logError("elderex.DbHelper", String.format("while deleting all rows from (table \"rule\") caught (exception %s)", e));
                }
                try {
                    if (helper.antecedantDao == null)
                        helper.antecedantDao = helper.getDao(ElderexRule.Antecedant.class);
                    helper.antecedantDao.deleteBuilder().delete();
                } catch (SQLException e) {
                    logError("elderex.DbHelper", "Couldn't delete all rows from table \"antecedant\"", e);
                }
                try {
                    if (helper.actionDao == null)
                        helper.actionDao = helper.getDao(ElderexRule.Action.class);
                    helper.actionDao.deleteBuilder().delete();
                } catch (SQLException e) {
                    logError("elderex.DbHelper", "Couldn't delete all rows from table \"action\"", e);
                }
                try {
                    if (helper.beaconRegionDao == null)
                        helper.beaconRegionDao = helper.getDao(ElderexBeaconRegion.class);
                    helper.beaconRegionDao.deleteBuilder().delete();
                } catch (SQLException e) {
                    logError("elderex.DbHelper", "Couldn't delete all rows from table \"beacon\"", e);
                }
                try {
                    if (helper.notificationsCounterDao == null)
                        helper.notificationsCounterDao = helper.getDao(ElderexNotificationsCounter.class);
                    helper.notificationsCounterDao.deleteBuilder().delete();
                } catch (SQLException e) {
                    logError("elderex.DbHelper", "Couldn't delete all rows from table \"counter\"", e);
                }
                try {
                    if (helper.eventCounterDao == null)
                        helper.eventCounterDao = helper.getDao(EventCounter.class);
                    helper.eventCounterDao.deleteBuilder().delete();
                } catch (SQLException e) {
                    logError("elderex.DbHelper", "Couldn't delete all rows from table \"event\"", e);
                }
                try {
                    if (helper.eventTimeDao == null)
                        helper.eventTimeDao = helper.getDao(EventTime.class);
                    helper.eventTimeDao.deleteBuilder().delete();
                } catch (SQLException e) {
                    logError("elderex.DbHelper", "Couldn't delete all rows from table \"eventTime\"", e);
                }
                try {
                    if (helper.eventGroupCounterDao == null)
                        helper.eventGroupCounterDao = helper.getDao(EventGroupCounter.class);
                    helper.eventGroupCounterDao.deleteBuilder().delete();
                } catch (SQLException e) {
                    logError("elderex.DbHelper", "Couldn't delete all rows from table \"eventCount\"", e);
                }
                try {
                    if (helper.namespaceDao == null)
                        helper.namespaceDao = helper.getDao(Namespace.class);
                    // Records the new namespace under this manager's key. createOrUpdate means
                    // calling it again for the same key updates the row instead of adding a second
                    // one.
                    helper.namespaceDao.createOrUpdate(new Namespace(managerKey(), namespace));
                } catch (SQLException e) {
                    logError("elderex.DbHelper", "setNamespaceForAreaKey failed", e);
                }
                // Runs only after every table above is cleared, so areas fetched for the new
                // namespace are not mixed with old rows.
                forceFetchAreas();
            } catch (Throwable t) {
                // rethrow lets checked throwables from forceFetchAreas pass out of a method that
                // declares none.
                throw rethrow(t);
            } finally {
                OpenHelperManager.releaseHelper();
            }
        }
	}
	
	public String namespace()
	{
		return namespace;
	}
	
	/**
	 * Asks the network listener to run its "e" method. A throwable raised inside that method
	 * reaches the caller unchanged.
	 */
	public void forceFetchAreas() throws Throwable
	{
		this.sdk.appendLog("elderex.ElderexAreaManager forceFetchAreas");
		invokeListener(networkListener(), "e");
	}
	
	@Override
	public void setEnableAutomaticUserNotificationSending(boolean enabled)
	{
		// The field changes first, then the value is logged as YES or NO and saved under
		// managerKey() + "automaticUserNotificationSendingIsEnabled". loadPreferences reads back
		// that same key.
		automaticUserNotificationSending = enabled;
		sdk.appendLog("elderex.ElderexAreaManager" + String.format("setEnableAutomaticUserNotificationSending: %s", automaticUserNotificationSending ? "YES" : "NO"));
		sdk.setPreference(managerKey() + "automaticUserNotificationSendingIsEnabled", enabled);	
	}

	@Override
	public boolean automaticUserNotificationSendingIsEnabled()
	{
		return automaticUserNotificationSending;
	}
	
	
	
	/**
	 * Initialised to true. The setter below persists it, but loadPreferences does not read it
	 * back.
	 */
	private boolean automaticServiceRestart = true;
	
	/**
	 * Sets whether the service should be restarted automatically.
	 * 
	 * @param enabled
	 */
	@Override
	public void setAutomaticServiceRestart(boolean enabled)
	{
		automaticServiceRestart = enabled;
		// Saved under managerKey() + "setAutomaticServiceRestartIsEnabled".
		sdk.setPreference(managerKey() + "setAutomaticServiceRestartIsEnabled", enabled);
	}
	
	/**
	 * @return True if automatic service restart is enabled
	 */
	@Override
	public boolean automaticServiceRestartIsEnabled()
	{
		return automaticServiceRestart;
	}
	
	@Override
	public void setEnableAutomaticServerNotificationSending(boolean enabled)
	{
		// Saved under the same key that loadPreferences reads back, so the choice holds after the
		// manager is recreated.
		automaticServerNotificationSending = enabled;
		sdk.appendLog("elderex.ElderexAreaManager" + String.format("setEnableAutomaticServerNotificationSending: %s", automaticServerNotificationSending ? "YES" : "NO"));
		sdk.setPreference(managerKey() + "automaticServerNotificationSendingIsEnabled", enabled);
	}
	
	@Override
	public boolean automaticServerNotificationSendingIsEnabled()
	{
		return automaticServerNotificationSending;
	}
	
	@Override
	public void setEnableTraceMessageLogging(boolean enabled)
	{
		traceMessageLogging = enabled;
		// log() checks this flag before it formats anything.
		sdk.setPreference(managerKey() + "traceMessageLoggingIsEnabled", enabled);
	}
	
	@Override
	public boolean traceMessageLoggingIsEnabled()
	{
		return traceMessageLogging;
	}
	
	@Override
	public void setAreaDelegate(ElderexAreaDelegate aDelegate)
	{
		this.areaDelegate = aDelegate;
	}

	@Override
	public  ElderexAreaDelegate areaDelegate()
	{
		return areaDelegate;
	}
	
	@Override
	public Error start(Context context) {
		// Returns an Error instead of throwing when already monitoring. Returns null when the
		// start request was sent.
		if (isMonitoring()) {
			return new Error("Service is already started.");
		} else {
			// The log upload loop starts before the service is asked to begin monitoring. stop()
			// shuts it down in the same order.
			LogPostRequest.getInstance().startLoop(context);
			Intent startIntent = new Intent(context, ElderexService.class);
			startIntent.setAction(getStartAction());
			// The current namespace goes with the start intent as the "namespace" extra.
			startIntent.putExtra("namespace", namespace());
			context.startService(startIntent);
			logMessage("elderex.ElderexAreaManager", String.format("%s monitoring started", getLogName()));
			return null;
		}
	}

	@Override
	public void stop(Context context) {
		// Does nothing if the manager is not monitoring. No intent is sent and the log loop keeps
		// running.
		if (isMonitoring()) {
			LogPostRequest.getInstance().stopLoop(context);
			Intent stopIntent = new Intent(context, ElderexService.class);
			stopIntent.setAction(getStopAction());
			// Stopping also goes through startService, with the subclass's stop action as the
			// intent action.
			context.startService(stopIntent);
			logMessage("elderex.ElderexAreaManager", String.format("%s monitoring stopped", getLogName()));
		}
	}

	@Override
	public boolean isMonitoring() {
		return monitoring;
	}
	
	@Override
	public Location currentPosition() {
		return lastPosition;
	}
	
	@Override
	public abstract List<com.elderex.sdk.ElderexArea> areas();
	
	@Override
	public abstract boolean areaIsMonitored(final com.elderex.sdk.ElderexArea anArea);
	
	@Override
	public boolean areaIsActive(com.elderex.sdk.ElderexArea aElderexArea) {
        sdk.appendLog("elderex.ElderexAreaManager" + String.format("areaIsActive: %s", aElderexArea.id()));
		// Looks up the area's id in the set kept by activateArea and deactivateArea. An area never
		// activated counts as inactive.
		return this.activeAreaIds.contains(aElderexArea.id());
	}

	/**
	 * Picks how to reach the user from whether this app's process is currently in the foreground.
	 * Any exception, including one from the log step, is caught and logged, so the caller never
	 * sees it.
	 */
	@Override
	public void notifyUserForEvent (final com.elderex.sdk.ElderexEvent event) {
        try {
            boolean appIsRunning = false;
            // getRunningAppProcesses may return null. The app then counts as not running, and a
            // system notification is posted.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            if(procInfos != null) {
                final String myProc = context.getPackageName();
                for(ActivityManager.RunningAppProcessInfo info : procInfos) {
                    // Only a process with IMPORTANCE_FOREGROUND whose name equals the package name
                    // counts. A background process of this app leads to sendNotification.
                    if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        if(info.processName.equals(myProc)) {
                            appIsRunning = true;
                            break;
                        }
                    }
                }
            }

            // In the foreground, the page, wallet or link opens at once. Otherwise the user gets a
            // notification they can tap.
            if (appIsRunning) {
				final ElderexNotification notification = event.notification();
				this.displayNotification(notification, event);
			} else {
				final ElderexNotification notification = event.notification();
				this.sendNotification(notification, event);
			}

			LogItem logItem = new LogItem(LogTypeEnum.action, LogActionTypeEnum.notify_user, this.sdk.getOpenUDID());
            // The area type code "B" in any case means beacon; every other code is logged as
            // geofence. The cast requires the event's area to be this package's ElderexArea.
            LogAreaTypeEnum areaType = ((ElderexArea) event.area()).typeCode().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
            logItem.getData().setForTypeAction(LogActionTypeEnum.notify_user, areaType, event.area().id());
            if (event.rule() != null) {
                // The rule id is logged only when the event carries a rule.
                logItem.getData().setRuleId(event.rule().id());
            }
            CollectLogData.addLog(logItem);
        }
        catch(Exception e)
        {
            logError("elderex.ElderexAreaManager", String.format("Caught exception in notifyUserForEvent (%s)", event), e);
        }
	}

	/**
	 * A null notification does nothing. A null event skips logging but still opens the target.
	 */
	private void displayNotification(final ElderexNotification notification, final com.elderex.sdk.ElderexEvent event) {
		sdk.appendLog("elderex.ElderexAreaManager" + " displayNotification");
		if (notification == null)
			return;
		if(event!=null){
			// The log entry is built inside its own try block, so a failure there still lets the
			// page, wallet or link open below.
			try{
				LogItem logItem = new LogItem();
                LogData data = logItem.getData();
				data.setType(LogTypeEnum.open_notif);
			    ElderexArea area = (ElderexArea) event.area();
 			    LogAreaTypeEnum areaType = area.typeCode().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
			    data.setAreaType(areaType);
				if (areaType == LogAreaTypeEnum.beacon) {
					data.setBeaconId(area.id());
				} else {
                    data.setGeofenceId(area.id());
				}
			    if (event.rule() != null) {
			        data.setRuleId(event.rule().id());
			    }
				logItem.setUdid(this.sdk.getOpenUDID());
				logItem.setData(data);
				logItem.setEvent(LogEventTypeEnum.log);
				CollectLogData.addLog(logItem);
			}catch(Exception e){
				logError("elderex.ElderexAreaManager", "Caught an exception while logging open_notif event", e);
			}
		}
		// Only one target is opened, in this order: web page, then wallet pass, then deep link. A
		// notification with none of them opens nothing.
		if (!TextUtils.isEmpty(notification.webPageUrl())) {
			ElderexSDK.getSharedInstance(context).displayWebPage(notification.webPageUrl());
		} else if (!TextUtils.isEmpty(notification.passbookUrl())) {
			ElderexSDK.getSharedInstance(context).openSamsungWallet(notification.passbookUrl());
		} else if (!TextUtils.isEmpty(notification.deepLinkUrl())) {
			ElderexSDK.getSharedInstance(context).openDeepLink(notification.deepLinkUrl());
		}
	}

	/**
	 * Posts a system notification with a Dismiss button. If a web page, wallet pass or deep link
	 * is set, tapping it sends an intent to ElderexService.
	 */
	private void sendNotification(final ElderexNotification notification, final com.elderex.sdk.ElderexEvent elderexEvent) {
		// Builds a system notification to show to the user
		sdk.appendLog("elderex.ElderexAreaManager" + " sendNotification");
		if (notification == null)
			return;

		NotificationManager mNotificationMgr = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The counter is saved before it is used, so each call gets the next id. A stored 4 gives
		// 5, and 5 is saved for the next call.
		int nextId = sdk.getPreferenceInt("notificationId") + 1;
		sdk.setPreference("notificationId", nextId);
		
		Intent actionDismissIntent = new Intent(context, ElderexService.class);
		actionDismissIntent.setAction("com.elderex.sdk.service.ElderexService.action.ACTION_DISMISS_NOTIFICATION");
		actionDismissIntent.putExtra("notificationId", Integer.valueOf(nextId));
		// nextId is also the PendingIntent request code. Together with FLAG_UPDATE_CURRENT, this
		// keeps each notification's intents apart instead of overwriting those of an earlier
		// notification.
		PendingIntent actionDismissPendingIntent = PendingIntent.getService(context, nextId, actionDismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String actionButtonLabel = "Dismiss";
		// Placeholders in the short text are replaced with user properties. This changes the
		// notification object itself, so later readers see the replaced text.
		if (notification.shortText()!=null) {
			ElderexUser userInformation = sdk.userInformation();
			notification.setShortText(substitutePlaceholders(notification.shortText(), userInformation.properties()));
		}
		NotificationCompat.Builder not = new NotificationCompat.Builder(this.context)
		.setContentText(notification.shortText())
		.setWhen(System.currentTimeMillis())
		.setDefaults(Notification.DEFAULT_SOUND)
		.setAutoCancel(true)
		.setSmallIcon(notification.icon())
		.setContentTitle(notification.title())
		.setStyle(new NotificationCompat.BigTextStyle().bigText(notification.shortText()))
		.addAction(android.R.drawable.ic_menu_close_clear_cancel, actionButtonLabel, actionDismissPendingIntent);
		
		// Manage the pending intent according to the different possible actions
		if(!TextUtils.isEmpty(notification.webPageUrl())) {
			// Same web-page, wallet, deep-link order as displayNotification. The chosen intent
			// carries the URL and, when there is an event, the data ElderexService needs to log an
			// open_notif item.
			Intent displayWebPageIntent = new Intent(context, ElderexService.class);
			displayWebPageIntent.setAction("com.elderex.sdk.service.ElderexService.action.DISPLAY_WEB_PAGE");
			displayWebPageIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.URL", notification.webPageUrl());
			if(elderexEvent!=null){
				// Area type, rule id and beacon or geofence id are added only when there is an
				// event, and the rule id only when the event has a rule.
				displayWebPageIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE", LogTypeEnum.open_notif);
                ElderexArea area = (ElderexArea) elderexEvent.area();
				LogAreaTypeEnum areaType = area.typeCode().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
                displayWebPageIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE", areaType);
				if (elderexEvent.rule() != null) {
					displayWebPageIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID", elderexEvent.rule().id());
				}
				if (areaType == LogAreaTypeEnum.beacon) {
					displayWebPageIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID", area.id());
				} else if (areaType == LogAreaTypeEnum.geofence) {
					displayWebPageIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID", area.id());
				}
			}
			// This content intent shares the request code nextId with the dismiss intent. Their
			// different actions keep the two PendingIntents apart.
			PendingIntent displayWebPagePendingIntent = PendingIntent.getService(context, nextId, displayWebPageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			not.setContentIntent(displayWebPagePendingIntent);
		} else if (!TextUtils.isEmpty(notification.passbookUrl())) {
			Intent openSamsungWalletIntent = new Intent(context, ElderexService.class);
			openSamsungWalletIntent.setAction("com.elderex.sdk.service.ElderexService.action.OPEN_SAMSUNG_WALLET");
			openSamsungWalletIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.URL", notification.passbookUrl());
			if(elderexEvent!=null){
				openSamsungWalletIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE", LogTypeEnum.open_notif);
                ElderexArea area = (ElderexArea) elderexEvent.area();
				LogAreaTypeEnum areaType = area.typeCode().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
				openSamsungWalletIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE", areaType);
				if (elderexEvent.rule() != null) {
					openSamsungWalletIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID", elderexEvent.rule().id());
				}
				if (areaType == LogAreaTypeEnum.beacon) {
					openSamsungWalletIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID", area.id());
				} else if (areaType == LogAreaTypeEnum.geofence) {
					openSamsungWalletIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID", area.id());
				}
			}
			PendingIntent openSamsungWalletPendingIntent = PendingIntent.getService(context, nextId, openSamsungWalletIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			not.setContentIntent(openSamsungWalletPendingIntent);
		} else if (!TextUtils.isEmpty(notification.deepLinkUrl())) {
			Intent openDeepLinkIntent = new Intent(context, ElderexService.class);
			openDeepLinkIntent.setAction("com.elderex.sdk.service.ElderexService.action.OPEN_DEEP_LINK");
			openDeepLinkIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.URL", notification.deepLinkUrl());
			if(elderexEvent!=null){
				openDeepLinkIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE", LogTypeEnum.open_notif);
                ElderexArea area = (ElderexArea) elderexEvent.area();
				LogAreaTypeEnum areaType = area.typeCode().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
				openDeepLinkIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE", areaType);
				if (elderexEvent.rule() != null) {
					openDeepLinkIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID", elderexEvent.rule().id());
				}
				if (areaType == LogAreaTypeEnum.beacon) {
					openDeepLinkIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID", area.id());
				} else if (areaType == LogAreaTypeEnum.geofence) {
					openDeepLinkIntent.putExtra("com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID", area.id());
				}
			}
			PendingIntent openDeepLinkPendingIntent = PendingIntent.getService(context, nextId, openDeepLinkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			not.setContentIntent(openDeepLinkPendingIntent);
		}
		
		// Sound plays only the first time, even if a notification with this id is posted again.
		not.setOnlyAlertOnce(true);
		final Notification notify = not.build();
		// The id used to post is the one put into the dismiss intent, so ElderexService can cancel
		// exactly this notification.
		mNotificationMgr.notify(nextId, notify);
		
		// Briefly wake the screen up if it is off
		PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// The wake lock is taken only when the screen is off.
		if (!pm.isScreenOn()) {
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | 
					PowerManager.ACQUIRE_CAUSES_WAKEUP, "NotificationWakeLock");
			// The timeout makes the lock release itself after 5000 ms, so nothing here has to
			// release it.
			wl.acquire(5000L);
		}
	}
	
	@Override
	public void finalize()
	{
		// The listener's "c" method runs only if the listener was ever created. stopMonitoring
		// calls the same method.
		if (networkListener != null) invokeListener(networkListener, "c");
	
        // Releases the helper reference taken in the constructor.
        OpenHelperManager.releaseHelper();
	}

	
    /**
     * Called once, while the listener is first built. Its result is the third constructor argument
     * and must be an instance of the type loaded as "l$a".
     */
    protected abstract Object createListenerOwner();

	protected final Network.NetworkChangeListener networkListener() throws Throwable
	{		
		// Built on first call and cached. Later calls return the same instance even if context or
		// sdk changed.
		if (networkListener == null) {
			Context listenerContext = this.context;
			Network network = this.sdk.getNetwork();
			Object owner = createListenerOwner();
			try {
				// The constructor is found by its exact parameter types (Context, Network and the
				// type loaded by that name) and called reflectively.
				networkListener = (Network.NetworkChangeListener) ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.l")
						.getDeclaredConstructor(Context.class, Network.class, ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.l$a"))
						.newInstance(listenerContext, network, owner);
			} catch (Throwable e) {
				// Throws the cause of the reflective failure. A constructor that threw comes out
				// as its own exception, not wrapped in InvocationTargetException.
				throw e.getCause();
			}
		}
		return networkListener;
	}

	public abstract String elderexApiEntityPath();

	public String elderexApiFullEntityPath()
	{
		// The two parts are joined with no separator, so one of them has to supply the slash.
		return sdk.elderexApiBaseUrl() + elderexApiEntityPath();
	}
				
	protected abstract String managerKey();
    protected abstract String getLogName();

	protected final String getPreferenceString(String key, String defaultValue)
	{
		// The key gets the manager prefix once, so "x" is stored as managerKey() + "x".
		return sdk.getPreferenceString(managerKey() + key, defaultValue);
	}

	protected final String getNamespacedString(String key)
	{
		// Together with the next line this prefixes managerKey() twice, matching the key written
		// by setNamespace. The default is "".
		key = managerKey() + key;
		return sdk.getPreferenceString(managerKey() + key, "");
	}

	protected final void setPreferenceString(String key, String value)
	{
		// Prefixes once, the same as getPreferenceString, so the two read and write the same keys.
		sdk.setPreference(managerKey() + key, value);
	}

	/**
	 * Runs from the constructor. It needs sdk set and managerKey() working before any subclass
	 * fields are initialised.
	 */
	protected void loadPreferences() {
		namespace = getNamespacedString("namespace");

		automaticUserNotificationSending = sdk.getPreferenceBoolean(managerKey() + "automaticUserNotificationSendingIsEnabled", automaticUserNotificationSending);
		automaticServerNotificationSending = sdk.getPreferenceBoolean(managerKey() + "automaticServerNotificationSendingIsEnabled", automaticServerNotificationSending);
		traceMessageLogging = sdk.getPreferenceBoolean(managerKey() + "traceMessageLoggingIsEnabled", traceMessageLogging);
	}
	
	@Override
	public Location getLastKnownPosition() {
		
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
	    // Altitude and bearing are not required, so more providers qualify.
	    Criteria criteria = new Criteria();
	    criteria.setAltitudeRequired(false);
	    criteria.setBearingRequired(false);

	    // true limits the choice to enabled providers. If none is enabled it returns null, and GPS
	    // is used instead.
	    String bestProvider = locationManager.getBestProvider(criteria,true);

	    if (bestProvider == null)
	    	bestProvider = LocationManager.GPS_PROVIDER;
	    
		// May return null when the provider has no cached fix.
		return locationManager.getLastKnownLocation(bestProvider);
	}

	/**
	 * Stores the new position and tells the delegate about it.
	 * 
	 * @param l
	 * Newly aquired position
	 */
	protected void onPositionChanged(Location l) throws Throwable {
		// Null is stored as the current position, but only a non-null position is passed on to the
		// delegate.
		lastPosition = l;
		if (l != null)
			tellDelegatePositionChanged(l);
	}
	
	public Context getContext() {
		return context;
	}
	
	public ElderexSDK getSdk() {
		return sdk;
	}
	
	/**
	 * Substitute placeholders according to user properties key-values pairs
	 * 
	 * @param message
	 * @param userProperties
	 * @return The message with placeholders substituted
	 */
	private static String substitutePlaceholders(String message, Map<String, String> userProperties) {
		// Each {key} is replaced by the user property of that name. A missing key, or a null
		// property map, puts the text "null" in its place. Example: "Hi {name}" with name=Ann
		// gives "Hi Ann".
		if (message != null) {
			// Non-greedy, so "{a} and {b}" gives two placeholders and not one that spans from the
			// first brace to the last. "{}" looks up the empty key.
			Pattern pattern = Pattern.compile("\\{(.*?)\\}");
			Matcher matcher = pattern.matcher(message);
			StringBuffer result = new StringBuffer();
			while (matcher.find()) {
				String placeholder = matcher.group();
				// Removes the surrounding braces, so "{name}" becomes the lookup key "name".
				String key = placeholder.substring(1, placeholder.length() - 1);
				String value = "null";
				if (userProperties != null) {
					String valueTemp = userProperties.get(key);
					if (valueTemp != null)
						value = valueTemp;
				}
				// quoteReplacement makes a value containing $ or \ be inserted literally. The scan
				// goes on after the inserted value, so placeholders inside a value stay as written.
				matcher.appendReplacement(result, Matcher.quoteReplacement(value));
			}
			// Copies the text after the last placeholder. Without this the end of the message
			// would be lost.
			matcher.appendTail(result);
			message = result.toString();
		}
		return message;
	}

	/**
	 * Logs a formatted message when trace message logging is enabled
	 * 
	 * @param format
	 * @param args
	 */
	public void log(String format, Object... args) throws Throwable {
		// When tracing is off, the format string is never parsed, so bad formats only fail while
		// tracing is on.
		if (traceMessageLoggingIsEnabled()) {
			String logMsg = String.format(format, args);
			logMessage("elderex.ElderexSDK", logMsg);
		}
	}
	
	protected abstract String getStartAction();
	protected abstract String getStopAction();

	public void startMonitoring() {
		this.sdk.appendLog("elderex.ElderexAreaManager" + " startMonitoring");
		try {
			// The flag below is set only after the listener's "b" method returns. If it throws,
			// the manager stays marked as not monitoring.
			invokeListener(networkListener(), "b");
		} catch (Throwable t) {
			throw rethrow(t);
		}
		this.monitoring = true;
	}

	public boolean stopMonitoring()
	{
        this.sdk.appendLog("elderex.ElderexAreaManager" + " stopMonitoring");
		try {
			// If the listener's "c" method throws, the manager stays marked as monitoring.
			invokeListener(networkListener(), "c");
		} catch (Throwable t) {
			throw rethrow(t);
		}
		this.monitoring = false;
		// Returns true whenever it gets this far. Failures come out as exceptions instead.
		return true;
	}
	
	
	
	/**********
	 * NETWORK
	 */

	public abstract void receivedNewAreas();
	
	public boolean shouldFetchAreas(boolean networkUp) {		
		this.sdk.appendLog("elderex.ElderexAreaManager" + String.format(" shouldFetchAreas: %s", networkUp ? "YES" : "NO"));
		// Logs and returns the network state unchanged.
		return networkUp;
	}
	
	Date latestUpdateFromServer;
	public Date getLatestUpdateFromServer() {
		return this.latestUpdateFromServer;
	}
	
	/****************
	 * AREA ACTIVATION
	 */
	private HashSet<String> activeAreaIds = new HashSet<String>();
	
	protected boolean activateArea(final ElderexArea area) {
        this.sdk.appendLog("elderex.ElderexAreaManager" + String.format(" activateArea(area %s)", area.id()));
		// Works on the area id, so activating the same id twice is harmless, and deactivating an
		// inactive id changes nothing. Both methods always return true.
		this.activeAreaIds.add(area.id());
		return true;
	}

	protected boolean deactivateArea(final ElderexArea area) {
        this.sdk.appendLog("elderex.ElderexAreaManager" + String.format(" deactivateArea(area %s)", area.id()));
		this.activeAreaIds.remove(area.id());
		return true;
	}

	/******************
	 * DELEGATE CALLBACKS
	 ******************/

	public boolean askDelegateStatusChanged(int kind) throws Throwable {
		// Returns false both when no delegate is set and when the delegate throws. Otherwise it
		// returns the delegate's own answer.
		ElderexAreaDelegate delegate = this.areaDelegate();
		this.sdk.appendLog("elderex.ElderexAreaManager" + String.format(" statusChanged(%s)", kind) + "delegate = " + (delegate!=null?"true":"false"));
		if (delegate == null) return false;
		try {
			return delegate.statusChanged(kind);
		} catch (Exception e) {
            logError("elderex.ElderexAreaManager", String.format("Caught an exception in %s.statusChanged(%s)", delegate, kind), e);
		}

        return false;
	}
	
	public void tellDelegatePositionChanged(Location position) throws Throwable {
		ElderexAreaDelegate delegate = this.areaDelegate();
		try
		{
			// Skipped when either the delegate or the position is null.
			if (delegate != null && position != null)
				delegate.positionChanged(position);
		} catch(Exception e)
		{
            logError("elderex.ElderexAreaManager", String.format("Caught an exception in %s.positionChanged(%s)", delegate, position), e);
		}
	}

	public boolean askDelegateNotifyServer(URL aUrl, ElderexArea caller, ElderexRule rule) {
		ElderexAreaDelegate delegate = this.areaDelegate();
		// The caller and rule arguments are not passed on. Only the URL reaches the delegate.
		this.sdk.appendLog("elderex.ElderexAreaManager" + String.format(" notifyServer(%s)", aUrl) + "delegate = " + (delegate!=null?"true":"false"));
		try
		{
			// With no delegate the answer is true. A delegate that throws makes it false, at the
			// return below.
			if (delegate == null) return true;		
			return delegate.notifyServer(aUrl);
		} 
		catch(Exception e)
		{
            logError("elderex.ElderexAreaManager", String.format("Caught an exception in %s.notifyServer(%s)", delegate, aUrl), e);
		}
		return false;
	}

	public void tellDelegateAreaEntered(ElderexArea area) throws Throwable {
		ElderexAreaDelegate delegate = this.areaDelegate();
		try 
		{
			// Exceptions from the delegate are logged and swallowed, so a faulty delegate does not
			// stop the caller's area handling.
			if (delegate != null)
				delegate.areaEntered(area);
		} catch(Exception e)
		{
            logError("elderex.ElderexAreaManager", String.format("Caught an exception in %s.areaEntered(%s)", delegate, area), e);
		}
	}

	public void tellDelegateAreaExited(ElderexArea area) throws Throwable {
		ElderexAreaDelegate delegate = this.areaDelegate();
		try 
		{
			// Handled the same way as areaEntered: a null delegate is skipped and delegate
			// exceptions are logged.
			if (delegate != null)
				delegate.areaExited(area);
		} catch(Exception e)
		{
            logError("elderex.ElderexAreaManager", String.format("Caught an exception in %s.areaExited(%s)", delegate, area), e);
		}
	}

	public void tellDelegateRuleFiredForEvent(com.elderex.sdk.ElderexEvent event)
	{
		ElderexAreaDelegate delegate = this.areaDelegate();
		// eventKind() is formatted with %d, so it must give an integer value or the format throws
		// before the try block.
		this.sdk.appendLog("elderex.ElderexAreaManager" + String.format(" ruleFiredForEvent(%d)", event.eventKind()) + "delegate = " + (delegate!=null?"true":"false"));
		try {
			if (delegate != null) 
				delegate.ruleFiredForEvent(event);
		} catch(Exception e)
		{
            logError("elderex.ElderexAreaManager", String.format("Caught an exception in %s.ruleFiredForEvent(%s)", delegate, event), e);
		}
	}

	public void tellDelegateNotifyUserForEvent(com.elderex.sdk.ElderexEvent event, ElderexRule rule) {
		ElderexAreaDelegate delegate = this.areaDelegate();
		// Only the event reaches the delegate. The rule argument is not used here.
		this.sdk.appendLog("elderex.ElderexAreaManager" + String.format(" notifyUserForEvent(%d)", event.eventKind())+ "delegate = " + (delegate!=null?"true":"false"));
		try {
			if (delegate != null) 
				delegate.notifyUserForEvent(event);
		} catch(Exception e)
		{
            logError("elderex.ElderexAreaManager", String.format("Caught an exception in %s.notifyUserForEvent(%s)", delegate, event), e);
		}
	}

	/******************
	 * INTERNAL HELPERS
	 ******************/

	// Calls a no-argument method of the network listener, looked up by name
	private static void invokeListener(Network.NetworkChangeListener listener, String methodName) {
		try {
			// The method is looked up on the type loaded by this name and invoked on the given
			// listener. A failure inside the method comes out as its own exception.
			ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.l").getMethod(methodName).invoke(listener);
		} catch (Throwable e) {
			// Throws the cause of the reflective failure, which unwraps InvocationTargetException.
			throw rethrow(e.getCause());
		}
	}

	private static void logError(String tag, String message, Throwable throwable) {
		try {
			((Integer) ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.w")
					.getMethod("a", String.class, String.class, Throwable.class)
					.invoke(null, tag, message, throwable)).intValue();
		} catch (Throwable e) {
			throw rethrow(e.getCause());
		}
	}

	private static void logError(String tag, String message) {
		try {
			((Integer) ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.w")
					.getMethod("a", String.class, String.class)
					.invoke(null, tag, message)).intValue();
		} catch (Throwable e) {
			throw rethrow(e.getCause());
		}
	}

	private static void logMessage(String tag, String message) {
		try {
			((Integer) ReflectionHelper.loadClass("com.elderex.sdk.obfuscated.w")
					.getMethod("c", String.class, String.class)
					.invoke(null, tag, message)).intValue();
		} catch (Throwable e) {
			throw rethrow(e.getCause());
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so any throwable, checked or not, is thrown without
		// being wrapped. The declared RuntimeException return type lets callers write "throw
		// rethrow(t)".
		throw (T) thrown;
	}
	
	public static final int IBEACON_START_AS_DEFAULT = 1;
	public static final int GEOFENCE_START_AS_DEFAULT = 2;
	/**
	 * Acquired in the constructor and released in finalize.
	 */
	protected DbHelper dbHelper;

    public ElderexAreaManager(Context aContext, ElderexSDK sdk)
	{
		// context and sdk must be set first, because loadPreferences reads preferences through
		// sdk.
		this.context = aContext;
		this.sdk = sdk;
		// Calls the abstract managerKey() while the subclass is still being constructed, so its
		// result must not depend on subclass fields.
		loadPreferences();
        // Takes one helper reference for the manager's lifetime. setNamespace takes and releases
        // its own reference separately.
        dbHelper = OpenHelperManager.getHelper(context, DbHelper.class);
        this.sdk.appendLog("ElderexAreaManager created");
	}
}
