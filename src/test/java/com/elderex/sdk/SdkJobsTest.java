/*
 * Robolectric tests that run the SDK's background jobs against a local backend stub: registering
 * the user, uploading queued log items, fetching limits and areas, keeping debug traces, resetting
 * counters, starting actions and firing a beacon exit rule. setUp resets the process state and
 * starts a new stub for each test. tearDown stops the shared log upload loop, if one exists,
 * before it stops the stub. The SDK works on its own threads, so most checks poll through await,
 * which fails after ten seconds, while idle waits a fixed time on a condition that never holds.
 */
package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventCounterPersistor;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.log.LogState;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.stubs.AndroidHost;
import com.elderex.stubs.BackendStub;
import com.elderex.stubs.BleRadio;
import com.elderex.stubs.ShadowAdvertisingIdClient;
import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class)
public class SdkJobsTest {
    /**
     * The one Robolectric application that both the SDK and the test use; the preferences and
     * files the SDK writes through it are what the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Not final because j10 stops this stub and replaces it with one built from custom rules.
     */
    private BackendStub stub;

    @Before
    public void setUp() throws Exception {
        // Runs first, the same call j4 uses to stand for a new process, so no SDK state from an
        // earlier test carries over into this one.
        TestProcess.reset();
        stub = BackendStub.start();
        AndroidHost.nameNetworks(app);
    }

    @After
    public void tearDown() throws Exception {
        // The upload loop is a static singleton that can outlive a test; it is stopped only when
        // some test created it, and before the stub goes down.
        if (LogPostRequest.instance != null) LogPostRequest.instance.stopLoop(app);
        stub.stop();
    }

    private void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Passes no service, where j10 passes its bound one, and fails with the given label if the
        // condition stays false for 10000 ms.
        assertTrue("timed out waiting for " + what, TestProcess.waitFor(app, null, 10000, condition));
    }

    private void idle(long ms) throws InterruptedException {
        // The condition is never true, so this only lets the host and the SDK threads run for ms
        // milliseconds; the result is ignored on purpose.
        TestProcess.waitFor(app, null, ms, () -> false);
    }

    private SharedPreferences prefs() {
        // The SDK's preference file, opened in mode 0 (private); the tests read the namespace, the
        // limits flag, the advertising id and the user data from it.
        return app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0);
    }

    private com.elderex.sdk.implementation.ElderexSDK impl() {
        // The implementation singleton behind the public facade, used to reach managers and fields
        // that the public API does not expose.
        return com.elderex.sdk.implementation.ElderexSDK.getInstance(app);
    }

    private long count(String request) {
        // Prefix match on the stub's request text, so "GET /u_applications/limits.json" also
        // counts a request that carries a query after the path.
        return stub.requests().stream().filter(r -> r.startsWith(request)).count();
    }

    private List<String> logTypes() {
        List<String> types = new ArrayList<>();
        // Each uploaded log object keeps its kind under data.type; the list follows the stub's
        // order for namespace demo.
        for (JsonObject o : stub.logs("demo")) types.add(o.getAsJsonObject("data").get("type").getAsString());
        return types;
    }

    /** Records what the completion callback heard. */
    private static final class Heard implements ElderexCompletionCallback {
        /**
         * Written on whichever thread runs the callback and polled by await on the test thread,
         * hence volatile; null means no result has arrived yet.
         */
        volatile String result;

        public void onSuccess() {
            result = "success";
        }

        public void onError(String message) {
            result = "error: " + message;
        }
    }

    @Test
    public void j1StartRegistersUserUploadsLogsAndFetchesLimitsOnNetwork() throws Exception {
        // a previous session left a namespace and an unsent log item
        prefs().edit().putString("namespace", "demo").commit();
        // Queued before any SDK instance exists; the await below makes sure the file write has
        // finished, so the loop started by getSharedInstance can find the item.
        CollectLogData.addLog(app, new LogItem(LogTypeEnum.bluetooth_state, LogState.on, "old-udid"));
        await("log file", () -> new File(app.getFilesDir(), "logItems.json").length() > 0);

        ElderexSDK.getSharedInstance(app, stub.baseUrl());
        await("user", () -> stub.users().size() == 1);
        assertEquals("demo", stub.users().get(0).get("u_application_uid").getAsString());
        await("log loop upload", () -> logTypes().equals(Arrays.asList("bluetooth_state")));
        // At start the limits are not fetched yet; the test expects them only after a connectivity
        // change.
        assertEquals(0, count("GET /u_applications/limits.json"));

        // Stands for a network change; the SDK's network receiver answers it by fetching limits,
        // and that fetch sets GLOBAL_LIMITS_FETCHED.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await("limits", () -> prefs().getBoolean("GLOBAL_LIMITS_FETCHED", false));
        // Exactly one request, so the broadcast led to a single fetch.
        assertEquals(1, count("GET /u_applications/limits.json"));
    }

    @Test
    public void j2SetNamespaceStoresLogsStatesAndFetchesAll() throws Exception {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk.setNamespace("demo");
        assertEquals("demo", sdk.namespace());
        // setNamespace is expected to pass the namespace on to both managers too, not only to keep
        // it on the facade.
        assertEquals("demo", impl().getBeaconManager().namespace);
        assertEquals("demo", impl().getGeofenceManager().namespace);
        await("user", () -> stub.users().size() == 1);
        await("limits", () -> prefs().getBoolean("GLOBAL_LIMITS_FETCHED", false));

        idle(300); // the log items are appended on their own threads
        sdk.setEventLogPeriod(1); // restarts the upload loop, which uploads at once
        // Three items are expected; the next line checks that permission and bluetooth_state are
        // among them and leaves the third kind unchecked.
        await("logs", () -> logTypes().size() == 3);
        assertTrue(logTypes().containsAll(Arrays.asList("permission", "bluetooth_state")));
    }

    @Test
    public void j3SetUserInformationRegistersUserAndCallbackHearsResult() throws Exception {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk.setNamespace("demo");
        // A minimal user with an external id, one property and one tag, passed to
        // setUserInformation.
        ElderexUser user = new ElderexUser() {
            public String userId() {
                return "ext-42";
            }

            public Map<String, String> properties() {
                Map<String, String> p = new HashMap<>();
                p.put("tier", "gold");
                return p;
            }

            public java.util.Collection<String> tags() {
                return Arrays.asList("vip");
            }
        };
        Heard heard = new Heard();
        // The callback runs only after the server answers, so its result is polled rather than
        // read at once.
        sdk.setUserInformation(user, heard);
        await("callback", () -> heard.result != null);
        assertEquals("success", heard.result);
        assertEquals("ext-42", sdk.userInformation().userId());
        // The external userId is expected on the server under properties.ext_id of the registered
        // user.
        await("user properties", () -> stub.users().get(0).getAsJsonObject("properties").has("ext_id"));
        assertEquals("ext-42", stub.users().get(0).getAsJsonObject("properties").get("ext_id").getAsString());

        stub.stop(); // the server is gone: the callback hears the error
        Heard failed = new Heard();
        sdk.setUserInformation(user, failed);
        await("error callback", () -> failed.result != null);
        // Only the "error" prefix is checked, because the rest of the message comes from the
        // failed connection.
        assertTrue(failed.result, failed.result.startsWith("error"));
    }

    @Test
    public void setUserInformationWithoutNamespaceReportsError() throws Exception {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        Heard heard = new Heard();
        sdk.setUserInformation(null, heard);
        // Read with no wait: without a namespace the callback is expected to run before
        // setUserInformation returns, and no registration is posted.
        assertEquals("error: Application namespace not set.", heard.result);
        assertEquals(0, count("POST /u_app_users"));
    }

    @Test
    public void j4FetchPeriodAndNextFetchTimeSurviveRestartFetchAreasFetches() throws Exception {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk.setFetchPeriodSeconds(120);
        // Two hours ahead in whole seconds: dividing by 1000 and multiplying back drops the
        // milliseconds, e.g. 5000123 ms becomes (5000 + 7200) * 1000 = 12200000, so the exact
        // comparison after the reload can hold.
        Date next = new Date((System.currentTimeMillis() / 1000 + 7200) * 1000);
        sdk.setNextFetchTime(next);

        TestProcess.reset(); // a new process reads the stored values
        // Called without a base URL; the fresh instance is expected to take the period and the
        // next fetch time from storage.
        sdk = ElderexSDK.getSharedInstance(app);
        assertEquals(120, sdk.fetchPeriodSeconds());
        assertEquals(next.getTime(), sdk.nextFetchTime().getTime());

        sdk.setNamespace("demo");
        await("user", () -> stub.users().size() == 1);
        idle(300); // its answer asks for a fetch too
        impl().getBeaconManager().getAreaMonitor().start(); // the fetch loops, as monitoring starts them
        impl().getGeofenceManager().getAreaMonitor().start();
        // One fetch for each area type, beacons and geofences, before fetchAreas is called.
        await("first fetch", () -> count("GET /u_beacons/query.json") == 1 && count("GET /u_geofences/query.json") == 1);
        // the requests go through one shared queue: they start no more network threads
        java.util.function.LongSupplier volleyThreads = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
        long threads = volleyThreads.getAsLong();
        sdk.fetchAreas();
        await("fetchAreas", () -> count("GET /u_beacons/query.json") == 2 && count("GET /u_geofences/query.json") == 2);
        assertEquals(threads, volleyThreads.getAsLong());
        // the loops wait for their next pass, not sleeping: stop ends their threads
        java.lang.reflect.Field thread = com.elderex.sdk.obfuscated.FetchManager.class.getDeclaredField("fetchThread");
        thread.setAccessible(true);
        Thread beacons = (Thread) thread.get(impl().getBeaconManager().getAreaMonitor());
        Thread geofences = (Thread) thread.get(impl().getGeofenceManager().getAreaMonitor());
        impl().getBeaconManager().getAreaMonitor().stop();
        impl().getGeofenceManager().getAreaMonitor().stop();
        // Each join waits at most 5 s; a loop stuck in a plain sleep would still be alive then and
        // fail the assertion below.
        beacons.join(5000);
        geofences.join(5000);
        assertFalse(beacons.isAlive() || geofences.isAlive());
    }

    @Test
    public void j5DebugFileKeepsEveryTraceLineOfTheManagersThatTrace() throws Exception {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk.setFileLogEnabled(true);
        sdk.getGeofenceManager().setEnableTraceMessageLogging(true);
        sdk.setNamespace("demo");
        // Read straight after setNamespace, so it holds the lines traced while the namespace was
        // set.
        String content = sdk.debugFileContent();
        // the geofence manager's lines stay, its forced fetch among them; the beacon manager's trace messages are off
        assertTrue(content, content.split("\n").length > 1);
        // Splitting with limit -1 keeps the trailing empty pieces, so n copies of the marker give
        // n + 1 parts; subtracting 1 counts the copies, and exactly one forced fetch line is
        // expected.
        assertEquals(content, 1, content.split("ElderexAreaManager forceFetchAreas\n", -1).length - 1);
        sdk.clearDebugFile(app);
        // Cleared content is expected to read back as null, not as an empty string.
        assertNull(sdk.debugFileContent());
    }

    @Test
    public void j6FailedLogBatchIsKeptAndSentAgain() throws Exception {
        // Started and stopped at once to get a base URL whose port no longer listens, so every
        // upload fails.
        BackendStub dead = BackendStub.start();
        dead.stop();
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, dead.baseUrl());
        sdk.setNamespace("demo");
        idle(300);
        sdk.setEventLogPeriod(1);
        File lastBatch = new File(app.getFilesDir(), "lastBatch.json");
        // The failed batch is expected to be backed up in lastBatch.json.
        await("kept batch", lastBatch::exists);
        idle(2000); // the retries fail against the dead port

        // Sets the implementation's baseUrl field directly; setNamespace and setEventLogPeriod are
        // then called again so the loop uploads to the new address.
        impl().baseUrl = stub.baseUrl(); // the server is back
        sdk.setNamespace("demo");
        sdk.setEventLogPeriod(1);
        await("resent batch", () -> logTypes().size() == 3);
        // The backup is expected to be deleted only after the resent batch has been accepted.
        await("backup released", () -> !lastBatch.exists());
    }

    /** A backup left empty by a failed write is dropped, and the log file is uploaded. */
    @Test
    public void j6EmptyBackupIsDroppedAndLogsUploaded() throws Exception {
        prefs().edit().putString("namespace", "demo").commit();
        CollectLogData.addLog(app, new LogItem(LogTypeEnum.bluetooth_state, LogState.on, "u1"));
        await("log file", () -> new File(app.getFilesDir(), "logItems.json").length() > 0);
        // An empty lastBatch.json, as a failed write would leave; createNewFile returns true only
        // if the file did not exist before.
        assertTrue(new File(app.getFilesDir(), "lastBatch.json").createNewFile());
        ElderexSDK.getSharedInstance(app, stub.baseUrl());
        await("upload", () -> logTypes().equals(Arrays.asList("bluetooth_state")));
    }

    /** After five good batches the server fails: the task stops retrying and a later upload sends the batch. */
    @Test
    public void j6RetriesEndAfterFiveSendsOfATask() throws Exception {
        // Counts every request the local server answers, good or failed.
        java.util.concurrent.atomic.AtomicInteger sends = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicBoolean down = new java.util.concurrent.atomic.AtomicBoolean(true);
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            // Requests one to five get 200; from the sixth on they get 500 while down is set. The
            // content length of 2 matches the body "{}".
            ex.sendResponseHeaders(sends.incrementAndGet() > 5 && down.get() ? 500 : 200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        server.start();
        // 600 items; Arrays.fill puts the same LogItem object in every slot. The file is expected
        // to hold one line per item.
        LogItem[] items = new LogItem[600];
        Arrays.fill(items, new LogItem(LogTypeEnum.bluetooth_state, LogState.on, "u1"));
        CollectLogData.addLogs(app, items);
        await("log file", () -> TestProcess.logFile(app).lines().count() == 600);
        LogPostRequest logs = LogPostRequest.getInstance();
        logs.setNamespace("demo");
        // Port 0 at create gave an ephemeral port; the loop posts straight to the log_multi path
        // on it, with no SDK facade involved.
        logs.setBaseServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/u_applications/demo/log_multi");
        logs.setNetwork(new com.elderex.sdk.util.Network(app));
        logs.startLoop(app);
        await("failed sixth batch", () -> sends.get() >= 6);
        idle(1000);
        // Still six after an extra second, so the failed sixth batch was not retried by the same
        // task.
        assertEquals(6, sends.get());
        down.set(false);
        // A new upload sends the sixth batch again; it now gets 200, which makes seven requests in
        // all.
        logs.uploadLogs(app);
        await("resent sixth batch", () -> sends.get() == 7);
        server.stop(0);
    }

    @Test
    public void j7LimitsReachGlobalCounterAndCountersReset() throws Exception {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk.setNamespace("demo");
        await("limits", () -> prefs().getBoolean("GLOBAL_LIMITS_FETCHED", false));
        GlobalLimitsCounterPersistor persistor = GlobalLimitsCounterPersistor.getInstance(app);
        GlobalLimitsCounter global = persistor.findGlobalLimitsCounter(new GlobalLimitsCounter());
        // The stub's limits: 100 events per 86400 seconds, which is one day.
        assertEquals(100, global.getMaximumEventCount());
        assertEquals(86400, global.getMaximumEventsPeriod());

        // increment is expected to return true while the count is below the maximum.
        assertTrue(persistor.increment(global));
        assertEquals(1, persistor.getCurrentCounter(global));
        sdk.resetGlobalCounter();
        assertEquals(0, persistor.getCurrentCounter(global));

        // an entry counted on a fetched geofence rule is cleared by resetAllEventsCounters
        impl().getGeofenceManager().getAreaMonitor().start();
        // Waits for the geofence fetch to fill the manager's areas, read through the field rather
        // than the getter, before one area is picked.
        await("areas", () -> impl().geofenceManager.getAreas() != null && !impl().geofenceManager.getAreas().isEmpty());
        impl().getGeofenceManager().getAreaMonitor().stop();
        com.elderex.sdk.implementation.ElderexArea area =
                (com.elderex.sdk.implementation.ElderexArea) impl().geofenceManager.getAreas().get(0);
        // The counter's key is the area id, the area type, event type 1 and the first rule of that
        // area.
        EventCounter counter = new EventCounter();
        counter.setAreaId(area.id());
        counter.setAreaKey(area.getAreaType());
        counter.setEventType(1);
        counter.setRuleId(area.mRules.iterator().next().id());
        EventCounterPersistor events = EventCounterPersistor.getInstance(app);
        assertTrue(events.increment(counter));
        assertEquals(1, events.getCurrentCounter(counter));
        sdk.resetAllEventsCounters();
        // The reset finishes on another thread. getCurrentCounter can throw a checked exception,
        // which a BooleanSupplier cannot throw, so it is rethrown as an AssertionError to fail the
        // test.
        await("counters reset", () -> {
            try {
                return events.getCurrentCounter(counter) == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void j8ActionsStartWebPageDeepLinkAndWallet() throws Exception {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk.displayWebPage("https://example.org/page");
        // displayWebPage is expected to start WebActivity with the URL in the "webpage" extra.
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/page", web.getStringExtra("webpage"));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("demoapp://offer/7"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.demoapp";
        handler.activityInfo.name = "Offer";
        // Robolectric's package manager resolves nothing by default, so a handler is registered
        // for this exact view intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, handler);
        sdk.openDeepLink("demoapp://offer/7");
        assertEquals(Uri.parse("demoapp://offer/7"), shadowOf(app).getNextStartedActivity().getData());

        PackageInfo wallet = new PackageInfo();
        wallet.packageName = "com.sec.android.wallet";
        // Installing a package under the wallet's name, so the SDK finds the wallet app present.
        shadowOf(app.getPackageManager()).installPackage(wallet);
        // The URL points at the stub, which hands out a ticket; the broadcast's TICKET_ID must
        // match the ticketId that the stub issued.
        sdk.openSamsungWallet(stub.baseUrl() + "/wallet/demo/pass1?udid=u1");
        await("ticket broadcast", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.sec.android.wallet.action.CHECK_TICKET".equals(i.getAction())));
        assertEquals(1, stub.tickets().size());
        Intent check = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.sec.android.wallet.action.CHECK_TICKET".equals(i.getAction())).findFirst().get();
        assertEquals(stub.tickets().get(0).get("ticketId").getAsString(), check.getStringExtra("TICKET_ID"));
    }

    @Test
    public void j9AdvertisingIdIsCollectedAndUserRegisteredAgain() throws Exception {
        // The shadow returns this id, so the value stored later can be compared with it.
        ShadowAdvertisingIdClient.id = "38400000-8cf0-11bd-b23e-10b96e40000d";
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk.setNamespace("demo");
        // The first registration has to be done before collection is turned on, so the second POST
        // below can only come from enabling it.
        await("user", () -> count("POST /u_app_users") == 1);
        sdk.enableAdvertisingIdCollection(true);
        await("advertising id", () -> ShadowAdvertisingIdClient.id.equals(prefs().getString("advertisingId", "")));
        // The id is expected inside the stored user data as well as under advertisingId.
        assertTrue(prefs().getString("user.data", "").contains(ShadowAdvertisingIdClient.id));
        await("registered again", () -> count("POST /u_app_users") == 2);
    }

    /** Region 102 without its major is the whole UUID, with an exit rule: the exit comes after the region exit delay. */
    @Test
    public void j10RegionExitWaitsForTheExitDelay() throws Exception {
        stub.stop();
        stub = TestProcess.backend(demo -> {
            // Two rules under id 1021: one has its major blanked, the other triggers on exit.
            TestProcess.rule(demo, "1021", true).addProperty("major", "");
            TestProcess.rule(demo, "1021", false).addProperty("trigger", "on_exit");
        });
        BleRadio.enable(app);
        // The service controller is bound before the SDK exists; create() below builds the service
        // that waitFor then drives.
        ServiceController<com.elderex.sdk.service.ElderexService> bound = AndroidHost.bindElderexService(app);
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        com.elderex.sdk.service.ElderexService service = bound.create().get();
        sdk.setNamespace("demo");
        // Rule ids are added from SDK threads while the test thread reads the list, hence the
        // copy-on-write list.
        List<String> fired = new java.util.concurrent.CopyOnWriteArrayList<>();
        sdk.getBeaconManager().setAreaDelegate(new RulesJobsTest.Recorder() {
            public void ruleFiredForEvent(ElderexEvent e) { fired.add(e.rule().id()); }
        });
        // A short beacon lifetime and a zero minimum exit delay keep the exit inside the 10 s
        // wait.
        sdk.getBeaconManager().setBeaconLifeTimeMillis(500);
        sdk.setRegionExitMinDelay(0);
        assertTrue(sdk.getBeaconManager().start());
        // Waits until a scan callback is registered and both beacon regions have been built from
        // the rules.
        assertTrue(TestProcess.waitFor(app, service, 10000, () -> !BleRadio.callbacks().isEmpty() && sdk.getBeaconManager().beaconRegions().size() == 2));
        // Keeps advertising the demo UUID until some region is active, then stops, so the beacons
        // expire and the region exits.
        assertTrue(TestProcess.waitFor(app, service, 10000, () -> BleRadio.advertise(BeaconJobsTest.UUID_DEMO, 300, 1, -59, -65) > 0
                && sdk.getBeaconManager().beaconRegions().stream().anyMatch(r -> sdk.getBeaconManager().areaIsActive(r))));
        assertTrue("the exit fired " + fired, TestProcess.waitFor(app, service, 10000, () -> fired.contains("1021")));
        sdk.getBeaconManager().stop();
        // Pumps the service a little longer so the stop can finish before teardown.
        TestProcess.waitFor(app, service, 300, () -> false);
    }

    @Test
    public void j11ReleaseUnregistersNetworkReceiver() throws Exception {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        prefs().edit().putString("namespace", "demo").commit();
        // A network receiver is expected to be registered from start until release.
        assertNotNull(impl().receiver);
        sdk.release();
        assertNull(impl().receiver);
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof com.elderex.sdk.helper.NetworkChangeReceiver));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idles the main looper 2 s so any broadcast delivery would run; the sleep then gives
        // background threads time to post a fetch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        // No limits fetch, so no receiver reacted after release.
        assertEquals(0, count("GET /u_applications/limits.json"));
    }

    @Test
    public void j4NewNextFetchTimeWakesBothLoops() throws Exception {
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk.setNamespace("demo");
        await("user", () -> stub.users().size() == 1);
        idle(300); // its answer asks for a fetch too
        impl().getBeaconManager().getAreaMonitor().start();
        impl().getGeofenceManager().getAreaMonitor().start();
        await("first fetch", () -> count("GET /u_beacons/query.json") == 1 && count("GET /u_geofences/query.json") == 1);
        idle(2000); // the loops pass again 2 s on and wait for the old time
        android.text.format.Time now = new android.text.format.Time(); // the host's clock, which the loops read
        now.setToNow();
        // Five seconds ahead on the host's clock; both loops, already waiting for the old time,
        // are expected to wake and fetch at the new one.
        sdk.setNextFetchTime(new Date(now.toMillis(false) + 5000));
        await("fetch at the new time", () -> count("GET /u_beacons/query.json") >= 2 && count("GET /u_geofences/query.json") >= 2);
        impl().getBeaconManager().getAreaMonitor().stop();
        impl().getGeofenceManager().getAreaMonitor().stop();
    }

    @Test
    public void j11NoLogUploadAfterRelease() throws Exception {
        AndroidHost.bindElderexService(app);
        ElderexSDK sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk.setNamespace("demo");
        sdk.setEventLogPeriod(1); // the upload loop restarts with a one-minute period
        assertTrue(sdk.getBeaconManager().start()); // and restarts as the manager starts
        idle(300);
        sdk.release();
        idle(1000); // the last upload of release is done
        // The baseline after release; any later upload would raise it.
        int uploaded = stub.logs("demo").size();
        CollectLogData.addLog(app, new LogItem(LogTypeEnum.bluetooth_state, LogState.on, "later"));
        // 62 s is longer than the one-minute upload period, so a loop that was still running would
        // have sent the new item by now.
        idle(62000); // longer than the period
        // Unchanged count: the item added after release was never uploaded.
        assertEquals(uploaded, stub.logs("demo").size());
    }
}
