package com.elderex.sdk.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexGeofenceManager;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.obfuscated.Logger;

/**
 * A Background Job Service that restarts the beacon and geofence managers.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ElderexJobService extends JobService {

    public static final String TAG = ElderexJobService.class.getCanonicalName();

    /**
     * The entry point to your Job. Implementations should offload work to another thread of execution
     * as soon as possible because this runs on the main thread. If return false then the OS
     * assumes the work has been completed at the end of this method. Otherwise, a call to
     * {@link #jobFinished(JobParameters, boolean)} must be made to inform the JobManager that
     * your job is complete.
     * <p>
     *
     * @param params Parameters specifying info about this job, including the extras bundle you
     *               optionally provided at job-creation time.
     * @return True if your service needs to process the work (on a separate thread). False if
     * there's no more work to be done for this job.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        ElderexSDK sdk = ElderexSDK.getInstance(getApplicationContext());

        /* Beacons */
        boolean wasBeaconManagerRunning = sdk.prefs.getBoolean("com.elderex.sdk.PREF_BEACON_MANAGER_WAS_RUNNING", false);
        // Only a manager recorded as running is restarted. The preference defaults to false, so
        // nothing starts if it was never written.
        if (wasBeaconManagerRunning) {
            // The user's automatic-restart opt-out is checked before any start.
            boolean automaticRestartEnabled = ElderexBeaconManager.getInstance(sdk.getBeaconManager()).automaticRestartEnabled();
            if (!automaticRestartEnabled) {
                Logger.info(TAG, "Automatic restart for Beacon Manager is disabled.");
            } else if (!sdk.getBeaconManager().monitoring) { // Start beacon manager if it is not running yet.
                sdk.getBeaconManager().startMonitoring();
            } else {
                Logger.error(TAG, "beacon manager is already running!");
            }
        }

        /* Geofences */
        boolean wasGeofenceManagerRunning = sdk.prefs.getBoolean("com.elderex.sdk.PREF_GEOFENCE_MANAGER_WAS_RUNNING", false);
        if(wasGeofenceManagerRunning) {
            boolean automaticRestartEnabled = ElderexGeofenceManager.getInstance(sdk.getGeofenceManager()).automaticRestartEnabled();
            if (!automaticRestartEnabled) {
                Logger.info(TAG, "Automatic restart for Geofence Manager is disabled.");
            } else if (!sdk.getGeofenceManager().monitoring) { // Start geofence manager if it is not running yet.
                sdk.getGeofenceManager().startMonitoring();
            } else {
                Logger.error(TAG, "geofence manager is already running!");
            }
        }

        // All work happens synchronously on the main thread. Returning false tells the scheduler
        // the job is already done, so no jobFinished call follows.
        return false;
    }

    /**
     * This method is called if the system has determined that you must stop execution of your job
     * even before you've had a chance to call {@link #jobFinished(JobParameters, boolean)}.
     * <p>
     * <p> This will happen if the requirements specified at schedule time are no longer met. For
     * example you may have requested WiFi with
     * {@link JobInfo.Builder#setRequiredNetworkType(int)}, yet while your
     * job was executing the user toggled WiFi. Another example is if you had specified
     * {@link JobInfo.Builder#setRequiresDeviceIdle(boolean)}, and the phone left its
     * idle maintenance window. You are solely responsible for the behaviour of your application
     * upon receipt of this message; your app will likely start to misbehave if you ignore it. One
     * immediate repercussion is that the system will cease holding a wakelock for you.
     * </p>
     *
     * @param params Parameters specifying info about this job.
     * @return True to indicate to the JobManager whether you'd like to reschedule this job based
     * on the retry criteria provided at job creation-time. False to drop the job. Regardless of
     * the value returned, your job must stop executing.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false drops the job instead of asking for a reschedule.
        return false;
    }
}
