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

import com.elderex.sdk.service.ElderexJobService;
import com.elderex.stubs.AndroidHost;
import com.elderex.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The manifest's components and the network receiver, each run by the intent Android delivers to it. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    BackendStub stub;
    Application app;
    com.elderex.sdk.implementation.ElderexSDK sdk;

    @Before
    public void setUp() throws Exception {
        TestProcess.reset();
        stub = BackendStub.start();
        app = RuntimeEnvironment.getApplication();
        AndroidHost.nameNetworks(app);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0).edit().putString("namespace", "demo").commit();
        ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk = com.elderex.sdk.implementation.ElderexSDK.getExistingInstance();
    }

    @After
    public void tearDown() {
        ElderexSDK.getSharedInstance(app).release();
        stub.stop();
    }

    @Test
    public void bootSchedulesTheRestartJob() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AndroidHost.run(app, null, () -> false, 200);
        assertEquals(4242, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
    }

    @Test
    public void restartJobStartsOnlyTheManagersThatWereRunning() throws Exception {
        ElderexBeaconManager.getInstance(sdk.getBeaconManager()).setAutomaticRestart(true);
        sdk.prefs.edit().putBoolean("com.elderex.sdk.PREF_BEACON_MANAGER_WAS_RUNNING", true).commit();
        Robolectric.setupService(ElderexJobService.class).onStartJob(null);
        assertTrue(sdk.getBeaconManager().monitoring);
        assertFalse(sdk.getGeofenceManager().monitoring);
        sdk.getBeaconManager().stopMonitoring();
    }

    @Test
    public void bluetoothStateChangeIsLogged() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertTrue(AndroidHost.run(app, null, () -> TestProcess.logFile(app).contains("bluetooth_state")
                && TestProcess.logFile(app).contains("\"on\""), 10000));
    }

    @Test
    public void networkComingBackWakesTheFetchLoop() throws Exception {
        for (NetworkInfo ni : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        sdk.getBeaconManager().startMonitoring();
        AndroidHost.run(app, null, () -> false, 2000);
        long before = stub.requests().stream().filter(r -> r.contains("/u_beacons/query.json")).count();
        for (NetworkInfo ni : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            shadowOf(ni).setConnectionStatus(NetworkInfo.State.CONNECTED);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // the fetch loop's Looper runs on Robolectric's clock, which moves on
        assertTrue(AndroidHost.run(app, null, () -> stub.requests().stream().filter(r -> r.contains("/u_beacons/query.json")).count() > before, 40000));
        sdk.getBeaconManager().stopMonitoring();
    }
}
