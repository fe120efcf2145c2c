/*
 * Process-wide singleton holding the SDK's shared state: context, preferences, area managers and
 * network helper. The constructor restores the base URL, notification limits and fetch schedule
 * from preferences, starts the log upload loop and registers a connectivity receiver. It also
 * starts user registration, either directly or through AdvertisingIdTask when advertising tracking
 * is enabled. Registration, limits fetching and logging read the "namespace" preference and stop
 * early or build bare URLs while it is empty. Registration pairs the device id from getDeviceUuid
 * with the "user.data" JSON. Application limits are fetched on a background thread and stored by
 * GlobalLimitsListener, which sets "GLOBAL_LIMITS_FETCHED". An hourly Handler task logs changes in
 * location and notification permission.
 */
package com.elderex.sdk.implementation;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.ElderexUser;
import com.elderex.sdk.WebActivity;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dto.GlobalLimitsResponse;
import com.elderex.sdk.helper.NetworkChangeReceiver;
import com.elderex.sdk.helper.UserRegistrationMgr;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogPermissionTypeEnum;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.log.LogState;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.BeaconManager;
import com.elderex.sdk.obfuscated.DeviceIdHelper;
import com.elderex.sdk.obfuscated.GeofenceManager;
import com.elderex.sdk.obfuscated.GlobalLimitsParser;
import com.elderex.sdk.obfuscated.Logger;
import com.elderex.sdk.obfuscated.RequestManager;
import com.elderex.sdk.obfuscated.RequestParams;
import com.elderex.sdk.obfuscated.ResponseListener;
import com.elderex.sdk.obfuscated.WalletTicketChecker;
import com.elderex.sdk.service.ElderexService;
import com.elderex.sdk.util.Network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElderexSDK {
    private final static String LOG_TAG = "elderex.ElderexSDK";
    // SDK singleton
    private static ElderexSDK instance = null;
    /**
     * Default API root. The constructor replaces it with an explicit argument, which it also
     * stores, or else with a value stored under "elderexApiBaseUrl".
     */
    public String baseUrl = "https://api.acme.example";

    public Context context;
    public GeofenceManager geofenceManager;
    public BeaconManager beaconManager;
    /**
     * Passed to both managers' setNamespace by getGeofenceManager and getBeaconManager.
     */
    public boolean forceRefresh = false;
    /**
     * 1000 * 30 = 30000 milliseconds.
     */
    public long autoRestartDelayMs = 1000 * 30; // default is 30s

    private GlobalLimitsListener limitsListener;
    /**
     * Both counts are restored from preferences in the constructor; 0 and 10 apply only when
     * nothing is stored.
     */
    private int dailyNotificationCount = 0;
    private int maxDailyNotifications = 10;
    /**
     * Restored from "nextFetchTime" in the constructor; formatFetchTime produces the UTC text that
     * this parse expects.
     */
    public Date nextFetchTime;
    /**
     * 3600 seconds is one hour, used unless "fetchPeriodSeconds" is stored.
     */
    public int fetchPeriodSeconds = 3600; // set default value: 1 hour
    /**
     * SimpleDateFormat keeps mutable state, which is why formatFetchTime is synchronized. The
     * constructor switches this format to UTC before its first parse.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * True once the current namespace's registration succeeded. Registration callbacks set it,
     * onNewNamespace clears it, and AdvertisingIdTask and NetworkRegistrationRunnable read it to
     * decide whether to register again.
     */
    boolean userInfoSent = false;
    public long regionExitMinDelay = 1L;

    public Network network;
    public ElderexService service;
    public SharedPreferences prefs;

    public NetworkChangeReceiver networkReceiver;
    // The SDK's own receiver: fetches the limits and registers the user when the network returns
    public NetworkChangeReceiver receiver;
    /**
     * Set only by serviceConnection once the service is connected.
     */
    public boolean serviceBound = false;
    public boolean namespaceChanged = false;
    public boolean running = false;

    /**
     * Passes null, so the stored or default base URL is used.
     */
    public static synchronized ElderexSDK getInstance(Context context) {
        return getOrCreateInstance(context, null);
    }

    /**
     * Return instance of the singular instance of ElderexSDK.
     *
     * @param context Context
     * @param apiBaseUrl base URL of the API, or null to keep the stored or default one
     * @return ElderexSDK instance or new instance if is not existing yet.
     */
    public static synchronized ElderexSDK getOrCreateInstance(Context context, String apiBaseUrl) {
        // Once an instance exists, later context and apiBaseUrl arguments are ignored.
        if (instance == null) {
            synchronized (ElderexSDK.class) {
                if (instance == null) {
                    instance = new ElderexSDK(context, apiBaseUrl);
                }
            }
        }
        return instance;
    }

    /**
     * Return instance of the singular instance of ElderexSDK, if already initialized.
     *
     * @return ElderexSDK instance
     * @throws java.lang.Exception Thrown if the instance was not initialized yet.
     */
    public static ElderexSDK getExistingInstance() throws Exception {
        // Used by code that has no context, such as GlobalLimitsListener and
        // NetworkRegistrationRunnable. It throws until a getInstance or getOrCreateInstance call
        // has run.
        if (instance == null) {
            throw new Exception("ElderexSDK should be initialized with a context first.");
        }
        return instance;
    }

    public boolean fileLogEnabled = false;

    public boolean stopped = false;

    private ElderexSDK(Context context, String apiBaseUrl) {
        Logger.init();
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0);
        // An explicit URL is persisted, so later processes that pass null keep it. With null, a
        // stored value takes precedence over the default.
        if (apiBaseUrl != null){
            baseUrl = apiBaseUrl;
            this.prefs.edit().putString("elderexApiBaseUrl", baseUrl).commit();
        }
        baseUrl = this.prefs.getString("elderexApiBaseUrl", baseUrl);

        dailyNotificationCount =
                this.prefs.getInt("globalDailyNumberOfNotifications", dailyNotificationCount);
        maxDailyNotifications =
                this.prefs.getInt("maximumDailyNumberOfNotificationsAllowed", maxDailyNotifications);

        // Stored in UTC with dateFormat (formatFetchTime). With nothing stored, the default
        // Date.toString() output does not parse and the catch sets the time to now.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            nextFetchTime = dateFormat.parse(
                    this.prefs.getString("nextFetchTime", new Date().toString()));
        } catch (ParseException e) {
            nextFetchTime = new Date();
        }

        fetchPeriodSeconds = this.prefs.getInt("fetchPeriodSeconds", fetchPeriodSeconds);

        // Defaults to false
        fileLogEnabled = this.prefs.getBoolean("FileLogEnabled", fileLogEnabled);

        limitsListener = new GlobalLimitsListener(context);

        String namespace = this.prefs.getString("namespace", "");
        // The log endpoint uses the namespace stored at construction; namespace "shop" gives
        // baseUrl + "/u_applications/shop/log_multi".
        String url    = baseUrl + "/u_applications/" + namespace + "/log_multi";
        LogPostRequest.getInstance().setNamespace(namespace);
        LogPostRequest.getInstance().setBaseServerUrl(url);
        // Created lazily, the same way sendUserRegistration does it, so the log upload loop and
        // registration share one Network.
        if (this.network == null) {
            this.network = new Network(this.context);
        }
        LogPostRequest.getInstance().setNetwork(this.network);
        LogPostRequest.getInstance().startLoop(context);
        // NetworkAvailableListener reacts to CONNECTIVITY_ACTION broadcasts by retrying the limits
        // fetch and user registration.
        receiver = new NetworkChangeReceiver(new NetworkAvailableListener(this));
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        boolean advertisingConsent = this.prefs.getBoolean(
                "advertising_tracking_mode_enabled", false);
        // With consent, registration is left to AdvertisingIdTask. At startup userInfoSent is
        // false, so the task always registers after fetching the id. Without consent the user is
        // registered at once, with data that carries the fixed non-tracking id.
        if (advertisingConsent) {
            AdvertisingIdTask adIdTask = new AdvertisingIdTask(this);
            adIdTask.execute();
        } else {
            registerUser(new ElderexCompletionCallback() {
                @Override
                public void onSuccess() {
                    userInfoSent = true;
                }

                @Override
                public void onError(String message) {
                    Logger.info(LOG_TAG, "Could not update user information. " + message);
                }
            });
        }

        // add a callback for location permissions changes
        handler = new Handler();
        // new Handler() binds to the constructing thread's Looper, so the first construction must
        // happen on a thread that has one. The first check runs 3,600,000 ms (one hour) later.
        handler.postDelayed(permissionCheckTask, 1000 * 60 * 60);

        writeDebugLog("Acme SDK start");
        Logger.info(LOG_TAG, "Using Acme Contextual Interactions SDK "
                + com.elderex.sdk.ElderexSDK.getVersion() + " (" + com.elderex.sdk.ElderexSDK.getVersionCode()
                + ")");
    }

    /**
     * User view built from the stored "user.data", or from buildUserData() when none is stored.
     * That default JSON has no ext_id, tags or properties, so all three come back null, as they
     * also do on any decode failure.
     */
    public final class User implements ElderexUser {
        private String extId;
        private HashSet tags;
        private HashMap properties;
        private ElderexSDK sdk = null;

        public User() {
            sdk = ElderexSDK.this;
            String defaultUserData = buildUserData();
            // We use the user data when it is available to initialize the user object
            String userData = ElderexSDK.this.prefs.getString("user.data", defaultUserData);
            try {
                JSONObject json = new JSONObject(userData);
                this.extId = json.optString("ext_id", null);
                this.tags = parseUserTags(json.optJSONArray("tags"));
                this.properties = parseUserProperties(json.optJSONObject("properties"));
            } catch (Exception e) {
                // If decoding the JSON / user info failed, the default user is used
                Logger.debug(LOG_TAG,
                        "Couldn't decode user information, using default User object",
                        e);
                this.extId = null;
                this.tags = null;
                this.properties = null;
            }
        }

        public String userId() {
            return extId;
        }

        public Map<String, String> properties() {
            return properties;
        }

        public Collection<String> tags() {
            return tags;
        }
    }

    /**
     * Returns null for a missing array. If any element fails getString, it returns an empty set
     * rather than a partial one. Duplicate tags collapse into one entry.
     */
    public static HashSet parseUserTags(JSONArray json) {
        if (json == null) return null;
        try {
            int count = json.length();
            HashSet tags = new HashSet(count);
            for(int i = 0; i < count; i++) {
                tags.add(json.getString(i));
            }
            return tags;
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Couldn't decode user tags", e);
            return new HashSet();
        }
    }

    /**
     * Returns null for a missing object and an empty map on any failure. Each value is read as a
     * string with getString.
     */
    private static HashMap parseUserProperties(JSONObject json) {
        if (json == null) return null;
        try {
            HashMap properties = new HashMap(json.length());
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                properties.put(key, json.getString(key));
            }
            return properties;
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Couldn't decode user properties", e);
            return new HashMap();
        }
    }

    /**
     * Returns the application's icon resource id from its ApplicationInfo, or 0 when the context
     * is null or the package lookup fails.
     */
    public static int getAppIconResId(Context context) {
        int appIconResId = 0;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = 0;
            try {
                ApplicationInfo ai = pm.getApplicationInfo(packageName, flags);
                appIconResId = ai.icon;
            } catch (PackageManager.NameNotFoundException ex) {
                appIconResId = 0;
            }
        }
        return appIconResId;
    }

    /**
     * On API 23+ a denied fine location permission returns false. Otherwise the result depends
     * only on whether device location is switched on. If the support library lacks
     * checkSelfPermission, the permission check is skipped and only the setting counts.
     */
    public final boolean hasLocationPermission() {
        // For Android M or higher, we need to check also the ACCESS_FINE_LOCATION permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                int result = ContextCompat.checkSelfPermission(this.context, permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            } catch (NoSuchMethodError e) {
                Logger.error(LOG_TAG,
                        "Cannot check ACCESS_FINE_LOCATION permission. "
                              + "ContextCompat.checkSelfPermission method not found",
                        e);
            }
        }
        return isLocationEnabled(this.context);
    }

    public Handler handler;

    /**
     * Each run compares current permission states with those stored in prefs and logs only
     * changes. Nothing stored counts as false, so a permission granted on the first run is logged
     * once as granted. The task then reposts itself on the same handler, hourly.
     */
    public Runnable permissionCheckTask = new Runnable() {
        public void run() {
            // location services permission (only for android M)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                updateLocationPermissionState();
            }
            // notifications permission
            boolean lastCheckIsNotifEnabled =
                    prefs.getBoolean("notificationsPermissionEnabled", false);
            boolean isNotifEnabled = RequestParams.isPostNotificationAllowed(context);
            prefs.edit().putBoolean("notificationsPermissionEnabled", isNotifEnabled).commit();
            if (lastCheckIsNotifEnabled != isNotifEnabled) {
                logPermissionChange(LogPermissionTypeEnum.permission_notifications, isNotifEnabled);
            }
            // prepare next task
            handler.postDelayed(this, 1000 * 60 * 60);
        }
    };

    /**
     * Uses the same compare, store, then log pattern as the notification check. It can also be
     * called on its own to update the stored location state.
     */
    public final void updateLocationPermissionState() {
        boolean lastCheckIsLocationEnabled =
                prefs.getBoolean("locationServicesPermissionEnabled", false);
        boolean isLocationEnabled = hasLocationPermission();
        prefs.edit().putBoolean("locationServicesPermissionEnabled", isLocationEnabled).commit();
        if (isLocationEnabled != lastCheckIsLocationEnabled) {
            logPermissionChange(LogPermissionTypeEnum.permission_location, isLocationEnabled);
        }
    }

    /**
     * With manufacturer "foo": model "foo bar" gives capitalizeWords("foo bar"), while model "Z5"
     * gives capitalizeWords("foo") + " Z5".
     */
    private static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return RequestParams.capitalizeWords(model);
        } else {
            return RequestParams.capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Default registration payload, used wherever "user.data" is not stored. With tracking enabled
     * it sends the stored advertising id, which is "" until AdvertisingIdTask saves one; otherwise
     * it sends a fixed constant. If a put throws, the fields added so far are still returned.
     */
    public final String buildUserData() {
        JSONObject userDataJSON = new JSONObject();
        try {
            boolean advertisingEnabled = this.prefs.getBoolean("advertising_tracking_mode_enabled",
                    false);
            if (advertisingEnabled) {
                userDataJSON.put("advertising_id", this.prefs.getString(
                        "advertisingId", ""));
            } else {
                userDataJSON.put("advertising_id",
                               "00000000-0000-0000-0000-000000000000");
            }
            userDataJSON.put("advertising_tracking_mode_enabled", this.prefs.getBoolean(
                    "advertising_tracking_mode_enabled", false));
            // getDisplayLanguage gives the language name, such as "English", rather than a code
            // like "en".
            userDataJSON.put("language", Locale.getDefault().getDisplayLanguage());
            userDataJSON.put("model", getDeviceModel());
            userDataJSON.put("system_name", "Android");
            userDataJSON.put("system_version", Build.VERSION.RELEASE);
            userDataJSON.put("system_build_number", Build.ID);
            userDataJSON.put("system_api_id", Build.VERSION.SDK_INT);
            userDataJSON.put("sdk_name", "Contextual Interactions SDK");
            userDataJSON.put("sdk_version", com.elderex.sdk.ElderexSDK.getVersion() + " ("
                    + com.elderex.sdk.ElderexSDK.getVersionCode() + ")");

        } catch (Exception e) {
            Logger.error(LOG_TAG,
                    "Couldn't encode user information, erasing previous ones "
                    + "(back to default user)",
                       e);
        }
        return userDataJSON.toString();
    }

    /**
     * onServiceDisconnected leaves service and serviceBound unchanged, so they keep their last
     * values.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Only valid for a binder from ElderexService running in this process; another binder
            // type fails the cast.
            ElderexService.LocalBinder localBinder = (ElderexService.LocalBinder) binder;
            ElderexSDK.this.service = localBinder.service;
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Creates the manager on first use. On every call while it is not monitoring, it pushes the
     * current stored namespace and forceRefresh, so a namespace change reaches the manager on the
     * next call.
     */
    public final GeofenceManager getGeofenceManager() {
        if (geofenceManager == null) {
            geofenceManager = GeofenceManager.getInstance(context, this);
        }

        if (geofenceManager != null && !geofenceManager.monitoring) {
            geofenceManager.setNamespace(
                    this.prefs.getString("namespace", ""),
                    forceRefresh);
        }

        return geofenceManager;
    }

    /**
     * Same create-then-push-namespace pattern as getGeofenceManager, for the beacon manager.
     */
    public final BeaconManager getBeaconManager() {
        if (beaconManager == null) {
            beaconManager = BeaconManager.getInstance(context, this);
        }

        if (beaconManager != null && !beaconManager.monitoring) {
            beaconManager.setNamespace(
                    this.prefs.getString("namespace", ""),
                    forceRefresh);
        }

        return beaconManager;
    }
    
    /**
     * Synchronized because all callers share dateFormat; the output is UTC text in the pattern the
     * constructor parses back.
     */
    public final synchronized String formatFetchTime(Date date) {
        return dateFormat.format(date);
    }

    /**
     * A new namespace has its own user and limits (the managers wipe the stored ones): both are
     * sent and fetched again.
     */
    public final void onNewNamespace() {
        userInfoSent = false;
        prefs.edit().putBoolean("GLOBAL_LIMITS_FETCHED", false).commit();
    }

    /**
     * The callback reports only the registration outcome. Limits are fetched only while
     * "GLOBAL_LIMITS_FETCHED" is false. Calling both manager getters also creates the managers and
     * hands them the namespace before asking for area fetches.
     */
    public final void fetchAll(ElderexCompletionCallback callback) {
        registerUser(callback);
        if (!prefs.getBoolean("GLOBAL_LIMITS_FETCHED", false)) {
            fetchApplicationLimits();
        }
        getBeaconManager().getAreaMonitor().requestFetch();
        getGeofenceManager().getAreaMonitor().requestFetch();
    }

    /**
     * Static and forwarded to the LogPostRequest singleton, so it works before any SDK instance
     * exists.
     */
    public static void setEventLogPeriod(Integer seconds) {
        LogPostRequest.getInstance().setEventLogPeriod(seconds);
    }
    
    public final void displayWebPage(String url){
        Logger.debug(LOG_TAG,"(displayWebPage (url %s))", url);

        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("webpage", url);
        // The new-task flag lets startActivity work from a non-Activity context such as the
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * When the wallet app is installed, sends the URL through RequestManager with the ticket
     * checker as listener; otherwise it only logs a warning.
     */
    public final void openSamsungWallet(String url){
    	Logger.debug(LOG_TAG,"(openSamsungWallet (url %s))", url);

    	WalletTicketChecker ticketChecker = WalletTicketChecker.getInstance (context);
    	if (WalletTicketChecker.isWalletInstalled(context))
    	{
    		new RequestManager(context).send(new RequestParams(url,ticketChecker));
    	}
    	else
    	{
    		Logger.warn(LOG_TAG,"openSamsungWallet is not available.");
    	}
    }

    /**
     * The view intent is started only when at least one activity resolves it with
     * MATCH_DEFAULT_ONLY. A link nothing can handle logs a warning instead of raising
     * ActivityNotFoundException.
     */
    public final void openDeepLink(String url) {
        Logger.debug(LOG_TAG,"(openDeepLink: (url: %s))",url);

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager packageManager = this.context.getPackageManager();
        int flags = PackageManager.MATCH_DEFAULT_ONLY;
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, flags);
        boolean isIntentSafe = activities.size() > 0;
        if (isIntentSafe) {
            this.context.startActivity(intent);
        } else {
            Logger.warn(LOG_TAG,String.format("There is no app installed for handling this deep link: %s", url));
        }
    }

    /**
     * Resolution order: the UUID file's contents if the file exists, else DeviceIdHelper's id,
     * else a random UUID written to the file and read back. Once the file exists it wins on every
     * later call. Read or write failures surface as RuntimeException, which registerUser catches
     * and reports.
     */
    public final String getDeviceUuid() {

        String UUID_FILE_NAME = "UUID_FILE_NAME";

        File fileUUID = new File(this.context.getFilesDir(), UUID_FILE_NAME);

        try {
            if (fileUUID.exists()) {
                return readFile(fileUUID);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        if (!DeviceIdHelper.isInitialized()){
            DeviceIdHelper.initialize(context);
        }
        String deviceId = DeviceIdHelper.getDeviceId();
        if (deviceId == null || deviceId.equals("")) {

            try {

                // Checked again so an existing file is never overwritten, keeping the generated id
                // stable.
                if (!fileUUID.exists()) {
                    FileOutputStream outputStream = new FileOutputStream(fileUUID);
                    UUID uuid = UUID.randomUUID();
                    outputStream.write(uuid.toString().getBytes());
                    outputStream.close();
                }
                deviceId = readFile(fileUUID);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        return deviceId;
    }

    /**
     * Reads the whole file in one go and decodes it with the platform default charset; the UUID
     * text written above is plain ASCII.
     */
    private static String readFile(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        byte[] buffer = new byte[(int) raf.length()];
        raf.readFully(buffer);
        raf.close();
        return new String(buffer);
    }

    /**
     * Without a connection the callback gets an error at once and UserRegistrationMgr is not
     * called.
     */
    private void sendUserRegistration(ElderexCompletionCallback callback, String namespace,
            String udid, String userData) {
        UserRegistrationMgr instance = UserRegistrationMgr.getInstance(this.context);
        String route = this.baseUrl + "/u_app_users/find_or_create_by_udid";
        if (this.network == null) {
            this.network = new Network(this.context);
        }
        if (network.networkConnectionIsAvailable()) {
            instance.registerUser(route, udid, namespace, userData, callback);
        } else if (callback != null) {
            callback.onError("Could not register user. No network connection");
        }
    }

    /**
     * Sends the stored "user.data", or fresh default data, for the device id under the current
     * namespace. An empty namespace fails at once. Exceptions, for example from getDeviceUuid, go
     * to the callback and the log instead of propagating. The callback may be null.
     */
    public final void registerUser(ElderexCompletionCallback callback) {
        String namespace = this.prefs.getString("namespace", "");
        if (namespace.isEmpty()) {
            if (callback != null) {
                callback.onError("Application namespace not set.");
            }
            return;
        }

        try {
            String udid = this.getDeviceUuid();
            String defaultUserData = buildUserData();
            String userData = this.prefs.getString("user.data", defaultUserData);
            sendUserRegistration(callback, namespace, udid, userData);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError("Couldn't register the user: " + e.getMessage());
            }
            Logger.error(LOG_TAG, "Couldn't register the user", e);
        }
    }

    /**
     * Static flag shared by all callers. It is set when a limits request starts and cleared by
     * GlobalLimitsListener on response or error, so no new request starts while one is pending.
     */
    private static boolean limitsFetchInProgress = false;

    public final void fetchApplicationLimits() {
        final String namespace = this.prefs.getString("namespace", "");
        if (namespace == null || namespace.equals("")) {
            return;
        }

        if (!limitsFetchInProgress) {
            limitsFetchInProgress = true;
            new Thread(new Runnable() {
                public void run() {
                    // Runs on its own thread. The namespace is read from prefs again at send time
                    // and passed in the params, not in the URL.
                    String url = baseUrl + "/u_applications/limits.json?";
                    RequestParams params = new RequestParams(url, limitsListener);
                    params.namespace = prefs.getString("namespace", "");
                    new RequestManager(context).send(params);
                }
            }, "Acme application limits thread").start();
        }
    }
    
    /**
     * Static so the file can be removed without an SDK instance.
     */
    public static void deleteDebugLog(Context context) {
        File file = new File(context.getFilesDir(), "ElderexLog.txt");
        if (file.exists()) {
            context.deleteFile("ElderexLog.txt");
        }
    }

    /**
     * Does nothing unless "FileLogEnabled" was true at construction. Each call opens the file in
     * append mode, writes one UTF-8 line of local Timestamp text, a space and the message, then
     * closes it.
     */
    public final void writeDebugLog(String line) {
        if (!fileLogEnabled) {
        	return;
        }
        File file = new File(this.context.getFilesDir(), "ElderexLog.txt");
        if (!file.exists()) {
            try {
                // A failure here is only logged; the append-mode FileOutputStream below also
                // creates the file when it is absent.
                file.createNewFile();
            } catch (IOException e) {
                Logger.error(LOG_TAG, "Couldn't create debug log file", e);
            }
        }
        try {
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file, true),"UTF-8"));
            Date date = new Date();
            Timestamp timestamp = new Timestamp(date.getTime());
            writer.append(timestamp.toString());
            writer.append(" ");
            writer.append(line);
            writer.newLine();
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Couldn't write debug line into log file", e);
        }
    }

    /**
     * Returns the whole log with every line ended by "\n", or null when the file is missing or
     * cannot be read.
     */
    public final String readDebugLog() {
        try {
            FileInputStream inputStream = this.context.openFileInput("ElderexLog.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line = "";
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append("\n");
                }
                bufferedReader.close();
                return stringBuilder.toString();
            } catch (IOException e) {
                Logger.error(LOG_TAG, "Couldn't read debug log file", e);
                return null;
            }
        } catch (FileNotFoundException e) {
            Logger.error(LOG_TAG, "Couldn't open debug log file", e);
            return null;
        }
    }
    
    /**
     * Logs a permission entry as granted or denied, tagged with the device id. Because
     * getDeviceUuid can throw RuntimeException, this call can too.
     */
    public final void logPermissionChange(LogPermissionTypeEnum permissionType, boolean allowed) {
    	LogItem logItem;
    	if (allowed) {
    		logItem = new LogItem(LogTypeEnum.permission, permissionType, LogState.granted, getDeviceUuid());
    	} else {
    		logItem = new LogItem(LogTypeEnum.permission, permissionType, LogState.denied, getDeviceUuid());
    	}
    	CollectLogData.addLog(context, logItem);
    }
    
    /**
     * Logs the Bluetooth state as on or off, using the same device id lookup as
     * logPermissionChange.
     */
    public final void logBluetoothState(boolean isOn) {
    	LogItem logItem;
    	if (isOn) {
    		logItem = new LogItem(LogTypeEnum.bluetooth_state, LogState.on, getDeviceUuid());
    	} else {
    		logItem = new LogItem(LogTypeEnum.bluetooth_state, LogState.off, getDeviceUuid());
    	}
    	CollectLogData.addLog(context, logItem);
    }

    /**
     * On API 19+, any LOCATION_MODE other than 0 (off) counts as enabled, and a missing setting
     * stays 0, so it counts as disabled. Below 19, any non-empty list of allowed providers counts
     * as enabled.
     */
    private static boolean isLocationEnabled(Context context) {
        boolean isEnabled = false;
        if(Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            isEnabled = locationMode != 0;
        }
        else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return isEnabled;
    }

    /**
     * Response listener for the limits request. It copies max events, the events period and the
     * minimum interval into the stored global counter, saves the counter, sets
     * "GLOBAL_LIMITS_FETCHED" and clears limitsFetchInProgress.
     */
    static final class GlobalLimitsListener implements ResponseListener {
        private GlobalLimitsParser parser = new GlobalLimitsParser();
        private Context context;

        public GlobalLimitsListener(Context context) {
            this.context = context;
        }

        @Override
        public final void onResponse(JSONObject json) throws Exception {
            GlobalLimitsResponse response = parser.parse(json.toString());
            // The stored counter, if a rule already made one, takes the limits; lookups read that row.
            GlobalLimitsCounter counter = GlobalLimitsCounterPersistor.getInstance(context).findGlobalLimitsCounter(new GlobalLimitsCounter());
            // Only fields present in the response are set; the others keep the counter's values.
            if (response.max_events != null) {
                counter.setMaximumEventCount(response.max_events);
            }
            if (response.max_events_period != null) {
                counter.setMaximumEventsPeriod(response.max_events_period);
            }
            if (response.min_interval != null) {
                // interval is received in seconds and stored in milliseconds
                counter.setMinInterval(1000 * response.min_interval);
            }
            new DbHelper(context).saveGlobalLimitsCounter(counter);
            // getExistingInstance is used because this static listener holds only a context; it
            // throws if no SDK instance exists.
            SharedPreferences.Editor editor = ElderexSDK.getExistingInstance().prefs.edit();
            editor.putBoolean("GLOBAL_LIMITS_FETCHED", true);
            editor.commit();
            limitsFetchInProgress = false;
        }

        /**
         * Clearing the flag lets the next fetchAll, network return or direct
         * fetchApplicationLimits call retry; "GLOBAL_LIMITS_FETCHED" stays false.
         */
        @Override
        public final void onError(VolleyError error, String url) {
            Logger.info(LOG_TAG, "Got error while requesting application limits (url %s) (exception %s)", url, error);
            limitsFetchInProgress = false;
        }
    }

}
