/*
 * Robolectric tests that drive the SDK's Android components: the boot receiver, the job service,
 * the Bluetooth and connectivity receivers and the web activity. Each test sends the system intent
 * or calls the lifecycle method directly. It then checks the job scheduler, the log, the SDK's
 * managers or the backend stub's request list. Before each test, setUp starts a fresh stub and
 * writes the "demo" namespace to preferences before the shared SDK instance is created; tearDown
 * releases that instance and stops the stub. Several tests call AndroidHost.run with a condition
 * that never holds, only to let queued work run on Robolectric's clock.
 */
package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.elderex.sdk.service.ElderexJobService;
import com.elderex.sdk.util.Network;
import com.elderex.stubs.AndroidHost;
import com.elderex.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;


/** The manifest's components and the network receiver, each run by the intent Android delivers to it. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    BackendStub stub;
    Application app;
    /**
     * Implementation-side singleton, reachable through getExistingInstance only after the public
     * facade has created the shared instance; tests use it for its managers and prefs.
     */
    com.elderex.sdk.implementation.ElderexSDK sdk;

    @Before
    public void setUp() throws Exception {
        TestProcess.reset();
        stub = BackendStub.start();
        app = RuntimeEnvironment.getApplication();
        AndroidHost.nameNetworks(app);
        // Declares Bluetooth LE as a system feature of the shadow package manager, so code that
        // checks for BLE support finds it.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The namespace is committed synchronously to the SDK's preference file before the
        // instance is created, so the value is already stored when the instance starts.
        app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0).edit().putString("namespace", "demo").commit();
        // Must run before the next line: getExistingInstance reads the instance this call creates
        // against the stub's URL.
        ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk = com.elderex.sdk.implementation.ElderexSDK.getExistingInstance();
    }

    @After
    public void tearDown() {
        // The shared instance is released before the stub it talks to is stopped.
        ElderexSDK.getSharedInstance(app).release();
        stub.stop();
    }

    @Test
    public void bootSchedulesTheRestartJob() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs 200 ms of clock with a condition that never holds, only to let the boot broadcast's
        // queued work complete; the result is ignored.
        AndroidHost.run(app, null, () -> false, 200);
        // The first pending job must carry id 4242, which the log line checked next reports as
        // read from the manifest.
        assertEquals(4242, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        assertTrue(ShadowLog.getLogsForTag("elderex.ElderexService").stream()
                .anyMatch(l -> l.msg.equals("Using startElderexJobId from manifest: 4242")));
    }

    @Test
    public void restartJobStartsOnlyTheManagersThatWereRunning() throws Exception {
        // Automatic restart is on, and only the beacon manager is marked as having been running,
        // so only the beacon manager should come back.
        ElderexBeaconManager.getInstance(sdk.getBeaconManager()).setAutomaticRestart(true);
        sdk.prefs.edit().putBoolean("com.elderex.sdk.PREF_BEACON_MANAGER_WAS_RUNNING", true).commit();
        // The job is started by a direct call with null parameters instead of through the
        // scheduler.
        Robolectric.setupService(ElderexJobService.class).onStartJob(null);
        assertTrue(sdk.getBeaconManager().monitoring);
        assertFalse(sdk.getGeofenceManager().monitoring);
        // Stops the monitoring that the job started, so it does not run on into tearDown.
        sdk.getBeaconManager().stopMonitoring();
    }

    @Test
    public void bluetoothStateChangeIsLogged() throws Exception {
        // The shadow adapter is enabled before the broadcast, so the receiver reads the on state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Waits up to 10 s of clock for the SDK log file to hold a bluetooth_state entry with the
        // value "on".
        assertTrue(AndroidHost.run(app, null, () -> TestProcess.logFile(app).contains("bluetooth_state")
                && TestProcess.logFile(app).contains("\"on\""), 10000));
    }

    @Test
    public void networkLossIsToldToTheListeners() throws Exception {
        List<String> heard = new ArrayList<>();
        // A fresh Network helper gets a listener whose two callbacks each append one word, so the
        // test can compare both the order and the number of calls.
        new Network(app).startListeningForNetworkChanges(new Network.NetworkChangeListener() {
            public void networkConnected(NetworkInfo info) { heard.add("connected"); }
            public void networkDisconnected(NetworkInfo info) { heard.add("disconnected"); }
        });
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Every known network is set disconnected and the active network is cleared, so the
        // broadcast describes a loss.
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AndroidHost.run(app, null, () -> false, 200);
        // Exactly one disconnected call and no connected call.
        assertEquals(Arrays.asList("disconnected"), heard);
    }

    /** On a window without an action bar the page's progress shows in the window's progress bar. */
    @Test
    public void webPageProgressFillsTheWindowBar() throws Exception {
        // buildActivity only creates the controller; the theme is set on the instance before
        // setup, so the window is built without an action bar.
        org.robolectric.android.controller.ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("webpage", stub.baseUrl()));
        controller.get().setTheme(android.R.style.Theme_Material_NoActionBar);
        WebActivity activity = controller.setup().get();
        // The WebView is taken as the first child of the content view.
        WebView web = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Reports 50 percent page progress through the chrome client that the activity registered
        // on the WebView.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        ProgressBar bar = activity.getWindow().getDecorView().findViewById(
                app.getResources().getIdentifier("progress_horizontal", "id", "android"));
        // Worked example: page progress 50 becomes 5000 on the window bar, the page value times
        // 100.
        assertEquals(5000, bar.getProgress());
    }

    @Test
    public void networkComingBackWakesTheFetchLoop() throws Exception {
        // Monitoring starts with every network disconnected.
        for (NetworkInfo ni : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        sdk.getBeaconManager().startMonitoring();
        // After 2 s of clock, the number of beacon query requests seen so far becomes the
        // baseline.
        AndroidHost.run(app, null, () -> false, 2000);
        long before = stub.requests().stream().filter(r -> r.contains("/u_beacons/query.json")).count();
        // The networks come back and a connectivity broadcast is sent; any query request beyond
        // the baseline shows that the loop was woken.
        for (NetworkInfo ni : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            shadowOf(ni).setConnectionStatus(NetworkInfo.State.CONNECTED);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the fetch loop's Looper runs on Robolectric's clock, which moves on
        assertTrue(AndroidHost.run(app, null, () -> stub.requests().stream().filter(r -> r.contains("/u_beacons/query.json")).count() > before, 40000));
        sdk.getBeaconManager().stopMonitoring();
    }
}
