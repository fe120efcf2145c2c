/*
 * Runs the SDK's background work as a bound and started Android service. onStartCommand passes
 * each intent's action to handleIntentAction. That method restarts managers that were running
 * before, starts or stops the beacon or geofence manager, forwards geofence transitions, opens
 * URLs from notification taps, routes custom notification actions and records notification
 * interactions through postLog. onCreate binds the service to itself through the SDK's
 * serviceConnection, and the restart and start paths wait until sdk.service is non-null before
 * acting. onTaskRemoved arms a restart through JobScheduler on API 23 and up, or through a
 * one-shot alarm below that, and onDestroy stops any manager still monitoring.
 */
package com.elderex.sdk.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.SQLException;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexGeofenceManager;
import com.elderex.sdk.implementation.ElderexEvent;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogData;
import com.elderex.sdk.log.LogEventTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.DeviceIdHelper;
import com.elderex.sdk.obfuscated.GeofenceManager;
import com.elderex.sdk.obfuscated.Logger;

/**
 * The ElderexService class extends Android Service.
 * The service is using a Binder locally (in the same process).
 * It allows to perform tasks in background.
 */
public class ElderexService extends Service {

	/**
	 * Sent by the boot receiver below API 23 and by the alarm set in onTaskRemoved. Handling it
	 * broadcasts ACTION_SERVICE_RESTARTED and restarts the managers that prefs record as running.
	 */
	public final static String ACTION_RESTART_SERVICE = "com.elderex.sdk.service.ElderexService.action.ACTION_RESTART_SERVICE";
	/**
	 * Broadcast only to this package, once sdk.service is non-null after a restart.
	 */
	public static final String ACTION_SERVICE_RESTARTED = "com.elderex.sdk.service.ElderexService.action.ACTION_SERVICE_RESTARTED";
	/**
	 * Broadcast with the event and the custom action name when the event's area manager exists but
	 * has no delegate to take the action.
	 */
	public static final String ACTION_SERVICE_RESTARTED_WITH_EVENT = "com.elderex.sdk.service.ElderexService.action.ACTION_SERVICE_RESTARTED_WITH_EVENT";

    public static final String ACTION_DISPLAY_WEB_PAGE = "com.elderex.sdk.service.ElderexService.action.DISPLAY_WEB_PAGE";
	public static final String ACTION_OPEN_SAMSUNG_WALLET = "com.elderex.sdk.service.ElderexService.action.OPEN_SAMSUNG_WALLET";
	public static final String ACTION_OPEN_DEEP_LINK = "com.elderex.sdk.service.ElderexService.action.OPEN_DEEP_LINK";

    /**
     * Read by the web page, wallet and deep link actions. When it is missing, the action is only
     * logged, although postLog has already run.
     */
    public static final String EXTRA_URL_KEY = "com.elderex.sdk.service.ElderexService.extra.URL";
	/**
	 * Holds a serializable LogTypeEnum; postLog writes nothing when this extra is absent.
	 */
	public static final String EXTRA_NOTIFICATION_TYPE = "com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE";

	/**
	 * Holds a LogAreaTypeEnum. In postLog, beacon selects EXTRA_BEACON_ID, and any other value,
	 * null included, selects EXTRA_GEOFENCE_ID.
	 */
	public static final String EXTRA_AREA_TYPE = "com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE";
	public static final String EXTRA_RULE_ID = "com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID";
	public static final String EXTRA_BEACON_ID = "com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID";
	public static final String EXTRA_GEOFENCE_ID = "com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID";
    /**
     * Matched against the customActionIndicator extra, not the intent action, because the action
     * string itself carries the custom action name.
     */
    public static final String ACTION_NOTIFICATION_CUSTOM_ACTION = "com.elderex.sdk.service.ElderexService.action.ACTION_NOTIFICATION_CUSTOM_ACTION";

	/**
	 * The four monitoring actions share the last branch of handleIntentAction. Stop actions call
	 * stopMonitoring at once, and start actions wait through ConnectionWaiter.
	 */
	public final static String ACTION_START_MONITORING_BEACONS = "com.elderex.sdk.service.ElderexService.action.START_MONITORING_BEACONS";
	public final static String ACTION_STOP_MONITORING_BEACONS = "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_BEACONS";
	public final static String ACTION_START_MONITORING_GEOFENCES = "com.elderex.sdk.service.ElderexService.action.START_MONITORING_GEOFENCES";
	public final static String ACTION_STOP_MONITORING_GEOFENCES = "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_GEOFENCES";

	public final static String ACTION_GEOFENCE_TRANSITION = "com.elderex.sdk.service.ElderexService.action.GEOFENCE_TRANSITION";
	/**
	 * Each stop notice checks only its own manager and calls stopSelf when that manager is null or
	 * no longer monitoring.
	 */
	public final static String ACTION_GEOFENCE_MANAGER_STOPPED = "com.elderex.sdk.service.ElderexService.action.GEOFENCE_MANAGER_STOPPED";
	public final static String ACTION_BEACON_MANAGER_STOPPED = "com.elderex.sdk.service.ElderexService.action.BEACON_MANAGER_STOPPED";

    protected ElderexSDK sdk;
	/**
	 * Counts the 100 ms retries made by ConnectionWaiter while sdk.service is null. One counter is
	 * shared by every waiter of this service instance; it resets to 0 on success and after the
	 * fifth retry.
	 */
	volatile int restartAttempts = 0;

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// Must come first, since the bind below and every intent handler read sdk.
		sdk = ElderexSDK.getInstance(this);
		// Binds to itself through the application context, so the SDK's serviceConnection receives
		// the LocalBinder returned by onBind.
		getApplicationContext().bindService(new Intent(getApplicationContext(), ElderexService.class), sdk.serviceConnection, Context.BIND_AUTO_CREATE);
		sdk.running = true;

        DeviceIdHelper.initialize(this);
	}
	
	/**
	 * Handles intent actions
	 *
	 * @param action the action
	 * @param intent the intent
	 * @return true if the action has been recognized
	 */
	private boolean handleIntentAction(String action, final Intent intent) {
		// A null action counts as unrecognized, and nothing is handled.
		if (null == action) {
			return false;
		}

		Logger.debug("elderex.ElderexService", "received intent with action %s", action);

		if (action.equals(ACTION_RESTART_SERVICE)) {
			// The runnable first runs at once on the main looper. While sdk.service is null it
			// reposts itself every 1000 ms, with no cap on attempts.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (sdk.service == null) { // Service is not online just yet!
						handler.postDelayed(this, 1000);
					} else { // Service is ready now!
						Intent broadcastIntent = new Intent();
						// FLAG_INCLUDE_STOPPED_PACKAGES together with setPackage aims the
						// broadcast at this app's own receivers, even while the app is in the
						// stopped state.
						broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						broadcastIntent.setAction(ACTION_SERVICE_RESTARTED);
						broadcastIntent.setPackage(getPackageName());
						getApplicationContext().sendBroadcast(broadcastIntent);

                        // A manager is restarted only when prefs record it as running and its
                        // automatic restart is enabled. If start() returns false, that is logged
                        // as already running.
                        boolean wasBeaconManagerRunning = sdk.prefs.getBoolean("com.elderex.sdk.PREF_BEACON_MANAGER_WAS_RUNNING", false);
                        if (wasBeaconManagerRunning) {
                            if (!ElderexBeaconManager.getInstance(sdk.getBeaconManager()).automaticRestartEnabled()) {
                                Logger.info("elderex.ElderexService", "Automatic restart for Beacon Manager is disabled.");
                            } else if (!ElderexBeaconManager.getInstance(sdk.getBeaconManager()).start()) { // Start beacon manager if it was running before.
                                Logger.debug("elderex.ElderexService", "Beacon manager is already running.");
                            }
                        }

                        boolean wasGeofenceManagerRunning = sdk.prefs.getBoolean("com.elderex.sdk.PREF_GEOFENCE_MANAGER_WAS_RUNNING", false);
                        if(wasGeofenceManagerRunning) {
                            if (!ElderexGeofenceManager.getInstance(sdk.getGeofenceManager()).automaticRestartEnabled()) {
                                Logger.info("elderex.ElderexService", "Automatic restart for Geofence Manager is disabled.");
                            } else if (!ElderexGeofenceManager.getInstance(sdk.getGeofenceManager()).start()) { // Start geofence manager if it was running before.
                                Logger.debug("elderex.ElderexService", "Geofence manager is already running.");
                            }
                        }

						// Drops anything still queued through this handler, which was created for
						// this one restart.
						handler.removeCallbacksAndMessages(null);
					}
				}
			}, 0);
		} else if (action.equals(ElderexService.ACTION_GEOFENCE_MANAGER_STOPPED)) {

            // stopSelf follows only when the geofence manager is null or idle; the beacon manager
            // is not consulted here.
            AreaManager geofenceManager = sdk.getGeofenceManager();

            if(geofenceManager == null || !geofenceManager.monitoring) {
                stopSelf();
            }

        } else if (action.equals(ElderexService.ACTION_BEACON_MANAGER_STOPPED)) {

            AreaManager beaconManager = sdk.getBeaconManager();

            if(beaconManager == null || !beaconManager.monitoring) {
                stopSelf();
            }

        } else if (action.equals(ACTION_DISPLAY_WEB_PAGE)) {

            Bundle extras = intent.getExtras();
            String url = null == extras ? null : extras.getString(EXTRA_URL_KEY);

            // postLog runs before the url check, so the tap is logged even when no url extra is
            // present.
            postLog(intent, LogActionTypeEnum.open_url);

            if (null == url) {
                Logger.info("elderex.ElderexService", "No url extra for action %s", action);
            } else {
                sdk.displayWebPage(url);
            }

        } else if (action.equals(ACTION_OPEN_SAMSUNG_WALLET)) {

            Bundle extras = intent.getExtras();
            String pbkUrl = null == extras ? null : extras.getString(EXTRA_URL_KEY);

            postLog(intent, LogActionTypeEnum.open_pbk);

            if (null == pbkUrl) {
                Logger.info("elderex.ElderexService", "No url extra for action %s", action);
            } else {
                sdk.openSamsungWallet(pbkUrl);
            }

        } else if (action.equals(ACTION_OPEN_DEEP_LINK)) {

            Bundle extras = intent.getExtras();
            String deepLinkUrl = null == extras ? null : extras.getString(EXTRA_URL_KEY);

            postLog(intent, LogActionTypeEnum.open_deeplink);

            if (null == deepLinkUrl) {
                Logger.info("elderex.ElderexService", "NO url extra for action %s", action);
            } else {
                sdk.openDeepLink(deepLinkUrl);
            }

        } else if (intent.getStringExtra("customActionIndicator") != null && intent.getStringExtra("customActionIndicator").equals(ACTION_NOTIFICATION_CUSTOM_ACTION)) {

            Log.e("elderex.ElderexService", "com.elderex.sdk.service.ElderexService.action.ACTION_NOTIFICATION_CUSTOM_ACTION");

            ElderexEvent event = intent.getParcelableExtra("event");

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Dismisses the notification that produced the action; a missing notificationId yields
            // id 0.
            notificationManager.cancel(intent.getIntExtra("notificationId", 0));

            // The intent's own action is the custom action name the user picked.
            String customAction = intent.getAction();
            Log.e("elderex.ElderexService", "custom action: " + customAction);

            // The rule's beacon is checked first, then its geofence, to pick the manager. A rule
            // with neither leaves areaManager null.
            AreaManager areaManager = null;
            if (event.rule().getBeacon() != null) {
                areaManager = sdk.getBeaconManager();
            } else if (event.rule().getElderexGeofence() != null) {
                areaManager = sdk.getGeofenceManager();
            }
            // There are three outcomes. With a delegate, the delegate handles the action. With no
            // manager, nothing is delivered. With a manager but no delegate, the event and action
            // name go out as ACTION_SERVICE_RESTARTED_WITH_EVENT to this package.
            if (areaManager == null || areaManager.delegate != null) {

                if(areaManager != null) {

                    // Read once into a final local, so the null check and the call use the same
                    // delegate.
                    final ElderexAreaDelegate serviceDelegate = areaManager.delegate;

                    if (serviceDelegate != null) {
                        serviceDelegate.notificationActionTriggeredForEvent(event, customAction);
                    }
                }

            } else {

                Intent broadcastIntent = new Intent();
                broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                broadcastIntent.putExtra("customActionIdentifier", customAction);
                broadcastIntent.putExtra("event", event);
                broadcastIntent.setAction(ACTION_SERVICE_RESTARTED_WITH_EVENT);
                broadcastIntent.setPackage(getPackageName());
                getApplicationContext().sendBroadcast(broadcastIntent);
            }

            // With a null action type, the log is still written as long as EXTRA_NOTIFICATION_TYPE
            // is set.
            postLog(intent, null);

        } else if (action.equals(ACTION_GEOFENCE_TRANSITION)) {

            GeofenceManager geofenceManager = sdk.getGeofenceManager();
            if(geofenceManager == null) {
                Logger.info("elderex.ElderexService", "Geofence manager not available for action %s; who sent us this action?", action);
                // Returns true, so the action counts as recognized even though nothing can process
                // it.
                return true;
            }

            geofenceManager.processGeofenceTransition(intent);
        } else {
            // Maps the remaining actions to a manager and a start or stop flag; an unmatched
            // action returns false.
            boolean start;
            AreaManager manager;
            if (action.equals(ACTION_START_MONITORING_GEOFENCES)) {
                manager = sdk.getGeofenceManager();
                start = true;
            } else if (action.equals(ACTION_STOP_MONITORING_GEOFENCES)) {
                manager = sdk.getGeofenceManager();
                start = false;
            } else if (action.equals(ACTION_START_MONITORING_BEACONS)) {
                manager = sdk.getBeaconManager();
                start = true;
            } else if (action.equals(ACTION_STOP_MONITORING_BEACONS)) {
                manager = sdk.getBeaconManager();
                start = false;
            } else {
                Logger.info("elderex.ElderexService", "Unknown action %s; who sent us this action?", action);
                return false;
            }

            if (null == manager) {
                Logger.info("elderex.ElderexService", "No manager for action %s; who sent us this action?", action);
            } else if (start) {
                // Wait until the SDK is connected to the service before starting.
                // Handler() binds to the current thread's looper. onStartCommand runs on the main
                // thread.
                Handler handler = new Handler();
                // The first check runs at once; ConnectionWaiter sets the retry limit. Monitoring
                // then starts on the main looper of the manager's context.
                handler.postDelayed(new ConnectionWaiter(this, handler, manager), 0);
            } else {
                manager.stopMonitoring();
            }
        }

		return true;
	}

	/**
	 * Stores a LogItem for a notification interaction through CollectLogData. It returns without
	 * logging unless the extras carry EXTRA_NOTIFICATION_TYPE. Any exception, including a
	 * ClassCastException from a type or area extra of the wrong class, is caught and logged, so
	 * the calling branch still finishes.
	 */
	private void postLog(Intent intent, LogActionTypeEnum actionType){
		Bundle extras = intent.getExtras();

		if(extras == null){
			return;
		}

		if(extras.getSerializable(ElderexService.EXTRA_NOTIFICATION_TYPE) == null){
			return;
		}

		try{
			LogItem logItem = new LogItem();
			LogData logData = new LogData();

            logData.setActionType(actionType);

            logItem.setEvent(LogEventTypeEnum.log);
			logItem.setUdid(sdk.getDeviceUuid());

			logData.setType((LogTypeEnum) extras.getSerializable(ElderexService.EXTRA_NOTIFICATION_TYPE));

			LogAreaTypeEnum areaType = (LogAreaTypeEnum) extras.getSerializable(ElderexService.EXTRA_AREA_TYPE);
			logData.setAreaType(areaType);

            // Example: area type beacon fills the beacon id from EXTRA_BEACON_ID, while a geofence
            // or missing area type fills the geofence id instead.
            if(areaType == LogAreaTypeEnum.beacon) {
                logData.setBeaconId(extras.getString(ElderexService.EXTRA_BEACON_ID));
            } else {
                logData.setGeofenceId(extras.getString(ElderexService.EXTRA_GEOFENCE_ID));
            }

            logData.setRuleId(extras.getString(ElderexService.EXTRA_RULE_ID));

			logItem.setData(logData);
			logItem.setEvent(LogEventTypeEnum.log);

			CollectLogData.addLog(getApplicationContext(), logItem);

		} catch (SQLException sqle){
			Logger.error("elderex.ElderexService", "postLog caught exception", sqle);
		} catch (Exception e){
			Logger.error("elderex.ElderexService", "postLog caught exception", e);
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Both prefs default to true, so a restart is armed unless beacons and geofences both have
		// auto restart turned off.
		boolean geofencesAutoRestartEnabled = sdk.prefs.getBoolean("com.elderex.sdk.PREF_GEOFENCES_AUTO_RESTART_ENABLED", true);
		boolean beaconsAutoRestartEnabled = sdk.prefs.getBoolean("com.elderex.sdk.PREF_BEACONS_AUTO_RESTART_ENABLED", true);
		boolean isAutoRestartEnabled = geofencesAutoRestartEnabled || beaconsAutoRestartEnabled;

		if (isAutoRestartEnabled) {

            // On API 23 and up, ElderexJobService runs and restarts the managers recorded as
            // running. Lower levels use an alarm that resends ACTION_RESTART_SERVICE to this
            // service.
            if (Build.VERSION.SDK_INT >= 23) {
                Context context = getApplicationContext();
                scheduleImmediateJob(context);
            } else {
                Context context = getApplicationContext();
                Intent service = new Intent(context, ElderexService.class);
                service.setAction(ACTION_RESTART_SERVICE);
                service.setPackage(getPackageName());
                int requestCode = 1;
                // FLAG_ONE_SHOT lets this pending intent be sent only once; request code 1
                // identifies it.
                PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, service, PendingIntent.FLAG_ONE_SHOT);

                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME does not wake the device. autoRestartDelayMs is taken in
                // milliseconds; 60000 fires one minute after the task is removed.
                alarm.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + sdk.autoRestartDelayMs,
                        pendingIntent);
            }
		}
		super.onTaskRemoved(rootIntent);
	}

    /**
     * Schedule an immediate job to run.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected static void scheduleImmediateJob(Context context) {
        // A null JobScheduler is handled by the NullPointerException catch around schedule().
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        ComponentName serviceComponent = new ComponentName(context, ElderexJobService.class);

        // Throws a RuntimeException when the manifest lacks startElderexJobId meta-data for
        // ElderexJobService. Nothing here catches it, so it reaches the boot receiver or
        // onTaskRemoved.
        int jobId = getJobIdFromManifest(context, "startElderexJobId");

        JobInfo.Builder builder = new JobInfo.Builder(
                jobId, serviceComponent);

        // Waits at least 5000 ms, with 2000 ms passed as the override deadline. Any connected
        // network is required, and setPersisted keeps the job across reboots, which needs the
        // RECEIVE_BOOT_COMPLETED permission.
        builder.setMinimumLatency(5 * 1000);
        builder.setOverrideDeadline(2 * 1000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setPersisted(true);

        JobInfo jobInfo = builder.build();

        Logger.info("elderex.ElderexService", "scheduling immediate job with id " + jobInfo.getId());
        try {
            int jobSchedulerResult = jobScheduler.schedule(jobInfo);
            if (jobSchedulerResult < 0) {
                Logger.error("elderex.ElderexService", "Failed to schedule post logs job. Error: " + jobSchedulerResult);
            }
        } catch (NullPointerException npe) {
            Logger.error("elderex.ElderexService", "Cannot schedule job because job scheduler instance is null");
            return;
        }
    }

    /**
     * Extract a job id from a given manifest for the {@link ElderexJobService}.
     *
     * @param context the context
     * @param name the meta-data key holding the job id
     * @return the job id
     */
    private static int getJobIdFromManifest(Context context, String name) {
        // Stays null when the component is not found, so the exception below reports that case
        // too.
        ServiceInfo serviceInfo = null;
        try {
            serviceInfo = context.getPackageManager().getServiceInfo(new ComponentName(context, ElderexJobService.class), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Intentionally blank
        }

        // The get() check tells a missing key from one set to 0, since getInt returns 0 for both.
        if (serviceInfo != null && serviceInfo.metaData != null && serviceInfo.metaData.get(name) != null) {
            int jobId = serviceInfo.metaData.getInt(name);
            Logger.info("elderex.ElderexService", "Using %s from manifest: %s", name, jobId);
            return jobId;
        } else {
            throw new RuntimeException("Cannot get job id from manifest.  Make sure that the " + name +
                    " is configured in the manifest for the ScanJob.");
        }
    }

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is skipped.
		if (null != intent) {
			handleIntentAction(intent.getAction(), intent);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new intents arrive. Restarts therefore come from onTaskRemoved, the boot receiver or the
		// job.
		return START_NOT_STICKY;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
        // Stops each manager that exists and is still monitoring; idle or absent managers are left
        // alone.
        AreaManager beaconManager = sdk.getBeaconManager();
        AreaManager geofenceManager = sdk.getGeofenceManager();

        if(beaconManager != null && beaconManager.monitoring) {
            beaconManager.stopMonitoring();
        }

        if(geofenceManager != null && geofenceManager.monitoring) {
            geofenceManager.stopMonitoring();
        }
	}
	
	/**
	 * Binder returned to clients that bind to this service.
	 */
	public final class LocalBinder extends Binder {
		/**
		 * Hands out this service instance itself, so only clients in the same process can use it.
		 */
		public final ElderexService service = ElderexService.this;
	}
	/**
	 * One binder per service instance, returned for every bind.
	 */
	private final LocalBinder binder = new LocalBinder();
	
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	/**
	 * Polls sdk.service on the handler it was posted to. While sdk.service is null, it reposts
	 * itself after 100 ms, at most five times. Traced from 0 ms, the checks at 0, 100, 200, 300
	 * and 400 ms repost and raise restartAttempts to 5. The check at 500 ms then resets the
	 * counter and returns without starting. Once sdk.service is set, the counter resets and
	 * MonitoringStartTask is posted to the manager's main looper.
	 */
	static final class ConnectionWaiter implements Runnable {
		private Handler handler;
		final AreaManager manager;
		private ElderexService service;

		ConnectionWaiter(ElderexService service, Handler handler, AreaManager manager) {
			this.service = service;
			this.handler = handler;
			this.manager = manager;
		}

		public final void run() {
			if(this.service.sdk.service == null) {
				if(this.service.restartAttempts < 5) {
					Logger.info("elderex.ElderexService", "Waiting for establish connection with ElderexSDK");
					this.handler.postDelayed(this, 100L);
					++this.service.restartAttempts;
					return;
				}

				this.service.restartAttempts = 0;
			} else {
				this.service.restartAttempts = 0;
				(new Handler(this.manager.getContext().getMainLooper())).post(new MonitoringStartTask(this));
			}

		}
	}

	/**
	 * Calls startMonitoring for the waiter's manager, on the main looper it was posted to.
	 */
	static final class MonitoringStartTask implements Runnable {
		private ConnectionWaiter waiter;

		MonitoringStartTask(ConnectionWaiter waiter) {
			this.waiter = waiter;
		}

		public final void run() {
			this.waiter.manager.startMonitoring();
		}
	}
}
