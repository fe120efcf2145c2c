package com.elderex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.implementation.AdvertisingIdTask;
import com.elderex.sdk.implementation.ResetCountersRunnable;
import com.elderex.sdk.log.LogPermissionTypeEnum;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.Logger;
import com.elderex.sdk.obfuscated.RequestParams;

import java.net.URL;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is the main entry point to the Elderex SDK.
 */
public class ElderexSDK {
    /**
     * Public facade with no state of its own; every instance method reads and writes
     * implementationSdk, so getSharedInstance must run before any of them.
     */
    private static ElderexSDK sharedInstance;
    /**
     * Created once per process; all SDK state lives here.
     */
    private static com.elderex.sdk.implementation.ElderexSDK implementationSdk;

    /**
     * Retrieves the version name of the elderex SDK.
     * @return a string which contains the version of the Elderex SDK
     */
    public static String getVersion() {
        return "2.8.0";
    }

    /**
     * Retrieves the build code of the elderex SDK.
     * @return an int which contains the build code of the Elderex SDK
     */
    public static int getVersionCode() {
        return 189;
    }

    /**
     * Retrieves the shared instance of the ElderexSDK to perform some operations.
     * All functionality of Elderex SDK is accessible from the returned instance.
     */
    public static ElderexSDK getSharedInstance(Context clientContext) {
        return ElderexSDK.getSharedInstance(clientContext, null);
    }

    /**
     * Same as getSharedInstance(Context clientContext), this method allows to set the base Server URL
     * @param clientContext An instance of Context (So you can get the ApplicationContext).
     * @param baseURL An optional base server URL
     */
    public static ElderexSDK getSharedInstance(Context clientContext, String baseURL) {
        // Only the first call creates the implementation, so a baseURL passed on any later call is
        // ignored. The application context is kept instead of the caller's context so an Activity
        // is not held for the life of the process.
        if (null == implementationSdk) {
            implementationSdk = com.elderex.sdk.implementation.ElderexSDK.getOrCreateInstance(clientContext.getApplicationContext(), baseURL);
        }
        if (null == sharedInstance) {
            sharedInstance = new ElderexSDK();
        }
        return sharedInstance;
    }

    /**
     * Releases the receiver, the pending callbacks and the bound service held by the SDK.
     */
    public void release(){
        com.elderex.sdk.implementation.ElderexSDK sdk = implementationSdk;
        // Unregistering a receiver that is not registered throws, and it is swallowed so the
        // callback and service cleanup below still run.
        try {
            sdk.context.unregisterReceiver(sdk.receiver);
        } catch (Exception ignored) {
            // the receiver may not be registered
        }
        sdk.receiver = null;
        if (sdk.handler != null) {
            // Drops the pending runnable so it cannot fire after release.
            sdk.handler.removeCallbacks(sdk.permissionCheckTask);
        }
        try {
            // The flag is cleared only after a successful unbind, so calling release twice does
            // not unbind twice.
            if (sdk.serviceBound) {
                sdk.context.unbindService(sdk.serviceConnection);
                LogPostRequest.getInstance().stopLoop(sdk.context);
                sdk.serviceBound = false;
            }
        } catch (IllegalArgumentException ignored) {
            // the service was not bound
        }
    }

    /**
     * Set the namespace for the application. The SDK will perform a new fetch request and
     * then will report to the given namespace for all future logs. The value is persisted
     * in the app's preferences.
     * @param namespace The namespace to report events to.
     */
    public void setNamespace(String namespace) {
        com.elderex.sdk.implementation.ElderexSDK sdk = implementationSdk;
        // The comparison ignores case, so "Demo" after "demo" counts as unchanged and nothing is
        // rewritten. With no stored value, "" counts as unchanged. A null namespace throws here.
        sdk.namespaceChanged = !namespace.equalsIgnoreCase(sdk.prefs.getString("namespace", ""));
        if (sdk.namespaceChanged) {
            SharedPreferences.Editor editor = sdk.prefs.edit();
            editor.putString("namespace", namespace);
            editor.commit();
            // An empty namespace is still stored, but it does not start the new-namespace
            // handling.
            if (!namespace.equalsIgnoreCase("")) {
                sdk.onNewNamespace();
            }

            // Location, notification and Bluetooth states are read, persisted and logged only when
            // the namespace changed.
            boolean locationEnabled = sdk.hasLocationPermission();
            SharedPreferences.Editor locationEditor = sdk.prefs.edit();
            locationEditor.putBoolean("locationServicesPermissionEnabled", locationEnabled);
            locationEditor.commit();
            sdk.logPermissionChange(LogPermissionTypeEnum.permission_location, locationEnabled);

            boolean notificationsEnabled = RequestParams.isPostNotificationAllowed(sdk.context);
            SharedPreferences.Editor notificationsEditor = sdk.prefs.edit();
            notificationsEditor.putBoolean("notificationsPermissionEnabled", notificationsEnabled);
            notificationsEditor.commit();
            sdk.logPermissionChange(LogPermissionTypeEnum.permission_notifications, notificationsEnabled);

            // devices without Bluetooth have no default adapter
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean bluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            SharedPreferences.Editor bluetoothEditor = sdk.prefs.edit();
            bluetoothEditor.putBoolean("bluetoothEnabled", bluetoothEnabled);
            bluetoothEditor.commit();
            sdk.logBluetoothState(bluetoothEnabled);
        }

        // Area managers are told on every call, changed or not, with the flag.
        AreaManager beaconAreaManager = sdk.getBeaconManager();
        if (beaconAreaManager != null) {
            beaconAreaManager.setNamespace(namespace, sdk.namespaceChanged);
        }
        AreaManager geofenceAreaManager = sdk.getGeofenceManager();
        if (geofenceAreaManager != null) {
            geofenceAreaManager.setNamespace(namespace, sdk.namespaceChanged);
        }

        // The namespace is inserted as given. For "demo" the URL is baseUrl +
        // "/u_applications/demo/log_multi".
        String logUrl = sdk.baseUrl + "/u_applications/" + namespace + "/log_multi";
        LogPostRequest.getInstance().setNamespace(namespace);
        LogPostRequest.getInstance().setBaseServerUrl(logUrl);
        // A fetch runs on every call, even when the namespace is unchanged, with no completion
        // callback.
        sdk.fetchAll(null);
    }

    /**
     * Get the namespace used by the application. Returns the persisted value if it was
     * set by setNamespace() in a previous session.
     * @return the namespace
     */
    public String namespace() {
        // Returns "" if no namespace was ever stored.
        return implementationSdk.prefs.getString("namespace", "");
    }

    /**
     * Configure whether SDK should log to a file in addition to logcat.
     * @param enabled Log to a file in addition to logcat
     */
    public void setFileLogEnabled(boolean enabled) {
        com.elderex.sdk.implementation.ElderexSDK sdk = implementationSdk;
        // The in-memory flag takes effect now, and the stored value under "FileLogEnabled" keeps
        // it for later sessions.
        sdk.fileLogEnabled = enabled;
        SharedPreferences.Editor editor = sdk.prefs.edit();
        editor.putBoolean("FileLogEnabled", enabled);
        editor.commit();
    }

    /**
     * Get the SDK debug file content
     * @return The SDK debug file content.
     */
    public String debugFileContent() {
        return  implementationSdk.readDebugLog();
    }

    /**
     * Erase the SDK debug file content
     */
    public void clearDebugFile(Context context) {
        com.elderex.sdk.implementation.ElderexSDK.deleteDebugLog(context);
    }

    /**
     * This method no longer has any effect. It is only kept for SDK compatibility reasons.
     * @param disabled ignored
     */
    public void setWifiBleFixDisabled(boolean disabled){
    }

    /**
     * Set the amount of time the SDK should wait before reporting a device exit. This setting is used
     * to avoid reporting too many exit events while walking in a region.
     * @param min delay before exit
     */
    public void setRegionExitMinDelay(int min) {
        // Stored as given, with no range check: the beacon exit timer waits this many minutes.
        implementationSdk.regionExitMinDelay = min;
    }

    /**
     * Set the amount of time the SDK will wait before restarting automatically after a fatal error occurred.
     * @param delayMillis The autoRestartDelay in milliseconds
     */
    public void setAutoRestartDelayMillis(long delayMillis) {
        implementationSdk.autoRestartDelayMs = delayMillis;
    }

    /**
     * Configure the Elderex SDK to send collected statistics at specified time interval
     *
     * @param period Period between each sending of events.
     */
    public void setEventLogPeriod(Integer period) {
        com.elderex.sdk.implementation.ElderexSDK.setEventLogPeriod(period);
    }

    /**
     * Reset the application's global counter
     */
    public void resetGlobalCounter() {
        com.elderex.sdk.implementation.ElderexSDK sdk = implementationSdk;
        try {
            GlobalLimitsCounterPersistor.getInstance(sdk.context).resetGlobalCounter();
        } catch (SQLException e) {
            Logger.error("elderex.ElderexSDK", "Couldn't reset global counter due to an SQL exception", e);
        }
    }

    /**
     * Reset all the current counters of all events. All previous counters used for available limits
     * computation will be reset. This could be useful for quick testing.
     */
    public void resetAllEventsCounters() {
        // Runs on a new thread, not on the caller's thread.
        new Thread(new ResetCountersRunnable(implementationSdk)).start();
    }

    /**
     * Return the current user information for the current namespace
     * @return the user information of the app.
     */
    public ElderexUser userInformation() {
        com.elderex.sdk.implementation.ElderexSDK sdk = implementationSdk;
        // Each call returns a new User bound to the current implementation.
        return sdk.new User();
    }

    /**
     * Set user information for the current namespace.
     *
     * Note that calling this method with a null user cancels the current setting for
     * the current namespace and reverts back to the default user
     * @param user information used to define the user.
     * @param callback An optional callback to notify when the request has completed and changes
     *                 were applied.
     */
    public void setUserInformation(ElderexUser user, ElderexCompletionCallback callback) {
        com.elderex.sdk.implementation.ElderexSDK sdk = implementationSdk;
        // A null user replaces any stored user data with the defaults.
        if (user == null) {
            SharedPreferences.Editor editor = sdk.prefs.edit();
            editor.putString("user.data", sdk.buildUserData());
            editor.commit();
        } else {
            try {
                // Starts from the default data, so its keys remain unless overwritten by ext_id,
                // properties or tags below.
                JSONObject userData = new JSONObject(sdk.buildUserData());
                userData.put("ext_id", user.userId());
                Collection<String> tags = user.tags();
                Map<String, String> properties = user.properties();
                // The properties object, with its own copy of the tags, is written only when
                // properties are non-null and non-empty. Top-level tags are always written.
                if (properties != null && properties.size() > 0) {
                    JSONObject propertiesData = new JSONObject(properties);
                    propertiesData.put("tags", new JSONArray(tags));
                    userData.put("properties", propertiesData);
                }
                userData.put("tags", new JSONArray(tags));
                SharedPreferences.Editor editor = sdk.prefs.edit();
                editor.putString("user.data", userData.toString());
                editor.commit();
            } catch (Exception e) {
                // Any failure while encoding discards the previously stored user and falls back to
                // the defaults.
                Logger.error("elderex.ElderexSDK", "Couldn't encode user information, erasing previous ones (back to default user)",
                        e);
                SharedPreferences.Editor editor = sdk.prefs.edit();
                editor.putString("user.data", sdk.buildUserData());
                editor.commit();
            }
        }
        // The fetch runs on every path, including the fallback, and reports to the caller's
        // callback.
        sdk.fetchAll(callback);
    }

    /**
     * Return the elderex Geofence Manager
     * @return the elderex Geofence Manager
     */
    public ElderexGeofenceManager getGeofenceManager() {
        return ElderexGeofenceManager.getInstance(implementationSdk.getGeofenceManager());
    }

    /**
     * Return the elderex Beacon Manager
     * @return the elderex Beacon Manager
     */
    public ElderexBeaconManager getBeaconManager() {
        return ElderexBeaconManager.getInstance(implementationSdk.getBeaconManager());
    }

	/**
     * Open the specific web page in the webview browser (Activity).
     *
     * @param webPageURL URL of the target web page
     */
    public void displayWebPage(URL webPageURL) {
        implementationSdk.displayWebPage(webPageURL.toString());
    }

    /**
     * Open the specific web page in the webview browser (Activity).
     *
     * @param webPageURL URL of the target web page
     */
    public void displayWebPage(String webPageURL) {
        implementationSdk.displayWebPage(webPageURL);
    }

    /**
     * Open the Samsung Wallet and run a campaign.
     *
     * @param samsungWalletURL a campaign URL
     */
    public void openSamsungWallet(URL samsungWalletURL) {
        implementationSdk.openSamsungWallet(samsungWalletURL.toString());
    }

    /**
     * Open the Samsung Wallet and run a campaign
     *
     * @param samsungWalletURL a campaign URL
     */
    public void openSamsungWallet(String samsungWalletURL) {
        implementationSdk.openSamsungWallet(samsungWalletURL);
    }

    /**
     * Opens the deepLink
     *
     * @param deepLinkURL a deepLink URL
     */
    public void openDeepLink(URL deepLinkURL) {
        implementationSdk.openDeepLink(deepLinkURL.toString());
    }

    /**
     * Opens the deepLink
     *
     * @param deepLinkURL a deepLink URL
     */
    public void openDeepLink(String deepLinkURL) {
        implementationSdk.openDeepLink(deepLinkURL);
    }

    /**
     * Get the next date/time when the Elderex SDK will refresh areas from the server. If you wish,
     * you can perform a sooner update by calling #fetchAreas().
     * @return Date instance of the next time fetch
     */
    public Date nextFetchTime() {
        // Returns a new object, so changing the result does not change the SDK's next fetch time.
        return new java.sql.Date(implementationSdk.nextFetchTime.getTime());
    }

    /**
     * Set/override the next time the SDK will refresh areas from the server. The change
     * is persisted immediately.
     * @param time The next Time the SDK should fetch areas from Elderex's server.
     */
    public void setNextFetchTime(Date time) {
        com.elderex.sdk.implementation.ElderexSDK sdk = implementationSdk;
        // Copies the caller's Date, so changing it afterwards has no effect. The persisted form is
        // the UTC text that the SDK parses on start.
        sdk.nextFetchTime = new java.sql.Date(time.getTime());
        SharedPreferences.Editor editor = sdk.prefs.edit();
        editor.putString("nextFetchTime", sdk.formatFetchTime(time));
        editor.commit();
        // Both fetch loops are woken so that they wait for the new time, not the old one.
        if (sdk.beaconManager != null) {
            sdk.beaconManager.getAreaMonitor().wakeUp();
        }
        if (sdk.geofenceManager != null) {
            sdk.geofenceManager.getAreaMonitor().wakeUp();
        }
    }

    /**
     * Get the period in seconds used for fetching the server.
     * @return The period in seconds used for fetching the server.
     */
    public int fetchPeriodSeconds(){
        return implementationSdk.fetchPeriodSeconds;
    }

    /**
     * Specify the period in seconds used for fetching the server. Values that are not
     * positive are ignored.
     * @param aPeriod The period between two fetch operations if this one is not performed manually
     * by the application (e.g. by using the fetchAreas operation).
     */
    public void setFetchPeriodSeconds(int aPeriod){
        com.elderex.sdk.implementation.ElderexSDK sdk = implementationSdk;
        // Zero or negative values are ignored entirely: nothing is stored and nothing is
        // rescheduled.
        if (aPeriod > 0) {
            sdk.fetchPeriodSeconds = aPeriod;
            SharedPreferences.Editor editor = sdk.prefs.edit();
            editor.putInt("fetchPeriodSeconds", aPeriod);
            editor.commit();
            // Both fetch loops are woken so the new period applies now, not after the current
            // wait.
            if (sdk.beaconManager != null) {
                sdk.beaconManager.getAreaMonitor().wakeUp();
            }
            if (sdk.geofenceManager != null) {
                sdk.geofenceManager.getAreaMonitor().wakeUp();
            }
        }
    }

    /**
     * Retrieve the list of areas from server once.
     */
    public void fetchAreas(){
        com.elderex.sdk.implementation.ElderexSDK sdk = implementationSdk;
        // Each manager is handled on its own, and an absent one is skipped. If neither exists, the
        // call does nothing.
        if (sdk.beaconManager != null) {
            // requestFetch sets the force flag before waking the loop, so the woken loop sees it.
            sdk.beaconManager.getAreaMonitor().requestFetch();
        }
        if (sdk.geofenceManager != null) {
            sdk.geofenceManager.getAreaMonitor().requestFetch();
        }
    }

    /**
     * This allows including the device advertising ID on the device identifier.
     *
     * @param enabled The new value of the property.
     */
    public void enableAdvertisingIdCollection(boolean enabled) {
        com.elderex.sdk.implementation.ElderexSDK sdk = implementationSdk;
        // A missing key counts as disabled.
        boolean wasEnabled = sdk.prefs.getBoolean("advertising_tracking_mode_enabled", false);
        SharedPreferences.Editor editor = sdk.prefs.edit();
        editor.putBoolean("advertising_tracking_mode_enabled", enabled);
        editor.commit();
        // The task starts only on a change from disabled to enabled. Enabling again or disabling
        // starts nothing.
        if (enabled && !wasEnabled) {
            new AdvertisingIdTask(sdk).execute();
        }
    }
}
