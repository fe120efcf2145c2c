/*
 * Drives the SDK's beacon manager end to end under Robolectric. Each test resets the process
 * state, starts on a BackendStub, creates the bound ElderexService and watches the Delegate for
 * status, area, rule and server calls. Scans come from BleRadio, whose advertisements reach the
 * registered scan callback, and cycle() advances the main looper past a scan period so ranging and
 * region events follow. await() runs the host until a condition holds, and startMonitoring and
 * stopMonitoring wait until the manager has settled. Other tests cover the activity JSON dump
 * file, parcelling, regions persisted through DbHelper and edits to the served demo data between
 * fetches.
 */
package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;

import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.obfuscated.BatteryReporter;
import com.elderex.sdk.obfuscated.GeofenceManager;
import com.elderex.sdk.service.ElderexService;
import com.elderex.stubs.AndroidHost;
import com.elderex.stubs.BackendStub;
import com.elderex.stubs.BleRadio;
import com.elderex.ubeacon.UBeaconMonitor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BeaconJobsTest {
    /**
     * This is the proximity UUID of the demo regions; beacons with majors 100 and 200 under it are
     * what the entry and ranging tests advertise.
     */
    static final String UUID_DEMO = "3d4f13b4-d1fd-4049-80e5-d3edcc840b69";

    private Application app;
    private BackendStub backend;
    private ElderexSDK sdk;
    private ElderexBeaconManager beacons;
    private ServiceController<ElderexService> service;
    private final Delegate delegate = new Delegate();

    /** Records what the manager tells its delegate. */
    static final class Delegate implements ElderexAreaDelegate {
        /**
         * A CopyOnWriteArrayList lets has() and count() iterate a snapshot while new calls are
         * appended.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        /**
         * The tests read "status 1" as a registration and "status 2" as a finished stop.
         */
        public boolean statusChanged(int status) { calls.add("status " + status); return false; }
        public void positionChanged(Location l) { }
        public void areaEntered(ElderexArea a) { calls.add("entered " + key(a)); }
        public void areaExited(ElderexArea a) { calls.add("exited " + key(a)); }
        public boolean notifyServer(URL url) { calls.add("server " + url); return true; }
        public boolean shouldNotifyUserForEvent(ElderexEvent e) { return true; }
        public void ruleFiredForEvent(ElderexEvent e) { calls.add("rule " + e.rule().id() + " kind " + e.eventKind()); }
        public void notifyUserForEvent(ElderexEvent e) { calls.add("notify " + e.rule().id()); }
        public void notificationActionTriggeredForEvent(ElderexEvent e, String action) { }

        boolean has(String call) { return calls.contains(call); }

        long count(String prefix) { return calls.stream().filter(c -> c.startsWith(prefix)).count(); }

        /**
         * Every area these tests see is a beacon region, so the cast holds; the key reads as
         * major/minor, for example "100/1".
         */
        static String key(ElderexArea a) {
            ElderexBeaconRegion r = (ElderexBeaconRegion) a;
            return r.major() + "/" + r.minor();
        }
    }

    @Before
    public void setUp() throws Exception {
        begin(BackendStub.start());
    }

    /** The app's process starts on the given backend stand-in. */
    private void begin(BackendStub stub) throws Exception {
        // The order is reset, radio and networks, then the SDK instance, then the service, and
        // only then the namespace and the delegate.
        TestProcess.reset();
        app = RuntimeEnvironment.getApplication();
        BleRadio.enable(app);
        AndroidHost.nameNetworks(app);
        backend = stub;
        sdk = ElderexSDK.getSharedInstance(app, backend.baseUrl());
        service = AndroidHost.bindElderexService(app).create();
        sdk.setNamespace("demo");
        beacons = sdk.getBeaconManager();
        beacons.setAreaDelegate(delegate);
    }

    @After
    public void tearDown() throws Exception {
        // Stops a manager that is still monitoring first, so no scan callback is left registered
        // with BleRadio.
        if (beacons != null && beacons.isMonitoring()) {
            stopMonitoring();
        }
        // sdk is null when begin failed before creating it, and then there is nothing to release.
        if (sdk == null) {
            return;
        }
        sdk.release();
        LogPostRequest.getInstance().stopLoop(app);
        backend.stop();
        TestProcess.reset();
    }

    /** Runs the host, handing the service the intents the SDK started, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The failure message lists everything the delegate and the server saw, to show how far
        // the flow got before the 10 s ran out.
        assertTrue("timed out; delegate heard " + delegate.calls + " server " + backend.requests(),
                TestProcess.waitFor(app, service.get(), 10000, condition));
    }

    /** Stops and waits until the manager says it stopped: a start during a running stop is dropped. */
    private void stopMonitoring() throws InterruptedException {
        // Removes an earlier stop report, so the await waits for this stop and not an old one.
        delegate.calls.remove("status 2");
        beacons.stop();
        await(() -> delegate.has("status 2") && !beacons.isMonitoring());
    }

    /** Starts and waits until scanning settles: each fetch answered while monitoring registers the regions again, restarting the scan. */
    private void startMonitoring() throws InterruptedException {
        assertTrue(beacons.start());
        // Repeats until a round adds no new registration. Each round waits for a scan callback,
        // then lets 1 s pass. Example: the counter starts at -1, the first round records 1, and a
        // second round ends if the count is still 1.
        for (long registered = -1; registered != delegate.count("status 1"); ) {
            registered = delegate.count("status 1");
            await(() -> !BleRadio.callbacks().isEmpty());
            // The condition is always false, so this call only runs the host for 1 s; its result
            // is ignored.
            TestProcess.waitFor(app, service.get(), 1000, () -> false);
        }
    }

    @Test
    public void startFetchesRegionsAndRegistersOneRegionPerUuid() throws Exception {
        startMonitoring();
        assertTrue(beacons.isMonitoring());
        // The two demo regions are both stored and exposed as areas.
        assertEquals(2, beacons.beaconRegions().size());
        assertEquals(2, beacons.areas().size());
        assertEquals(2, beacons.getNumberOfRules()); // the beacon manager counts its regions here
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("GET /u_beacons/query.json")));
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("GET /u_applications/query.json")));
        // Exactly one scan callback is registered with the radio, so repeated registrations do not
        // pile up scans.
        assertEquals(1, BleRadio.callbacks().size());

        stopMonitoring();
        // Stopping unregisters the scan callback.
        assertTrue(BleRadio.callbacks().isEmpty());
    }

    /** One scan cycle: the advertisements reach the monitor's callback, then the scan period ends. */
    private static void cycle(int[]... beacons) {
        // Each entry is {major, minor, rssi}; a fourth element selects UUID_SECURE. Tx power is
        // always -59, and each advertisement must reach exactly one callback.
        for (int[] b : beacons) {
            assertEquals(1, BleRadio.advertise(b.length > 3 ? UUID_SECURE : UUID_DEMO, b[0], b[1], -59, b[2]));
        }
        // Advancing 11 s passes both default scan periods, 1.1 s and 10 s, so the cycle end and
        // its events run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000));
    }

    static final String UUID_SECURE = "9e1c6f52-7a3b-4c8d-b2e4-51f0a6d8c3e7";
    /**
     * Collects every list handed to the ranged-beacons notifier, oldest first.
     */
    private final List<List<? extends ElderexBeacon>> ranged = new CopyOnWriteArrayList<>();

    /**
     * Searches the newest lists first and returns the latest sighting with that major, or null
     * when none was ranged.
     */
    private ElderexBeacon lastRanged(int major) {
        for (int i = ranged.size() - 1; i >= 0; i--) {
            for (ElderexBeacon b : ranged.get(i)) {
                if (b.getMajor() == major) return b;
            }
        }
        return null;
    }

    @Test
    public void rangedBeaconEntersAreaFiresEntryRuleAndWipeOutLeavesIt() throws Exception {
        beacons.setRangedBeaconsNotifier(ranged::add);
        // A 500 ms life time means the beacon, once unseen, is wiped out soon after the cycle that
        // saw it.
        beacons.setBeaconLifeTimeMillis(500);
        // 1012's notify_server URL has {ext_id}: with no user id it stays unfilled and the stand-in answers 400
        sdk.setUserInformation(new ElderexUser() {
            public String userId() { return "u-1"; }
            public java.util.Map<String, String> properties() { return null; }
            public java.util.Collection<String> tags() { return List.of(); }
        }, null);
        startMonitoring();
        cycle(new int[] {100, 1, -65});
        await(() -> delegate.has("entered 100/1") && delegate.has("rule 1011 kind 1"));
        assertFalse(delegate.has("rule 1021 kind 1")); // region 102 is major 200 only
        // Area 101 is the one beacon 100/1 entered.
        ElderexArea area = beacons.areas().stream().filter(a -> a.id().equals("101")).findFirst().get();
        assertTrue(beacons.areaIsMonitored(area));
        assertTrue(beacons.areaIsActive(area));
        assertEquals(UUID_DEMO, lastRanged(100).getProximityUUID());
        // unseen for longer than its life time: wiped out, the area is left and its exit rule fires
        await(() -> delegate.has("exited 100/1") && delegate.has("rule 1012 kind 2") && !backend.notifyCalls().isEmpty());
        assertFalse(beacons.areaIsActive(area));
        // The first server notification comes from exit rule 1012.
        assertEquals("1012", backend.notifyCalls().get(0).get("rule_id").getAsString());
    }

    @Test
    public void rangedBeaconsNotifierHearsUntilRemoved() throws Exception {
        List<List<? extends ElderexBeacon>> removed = new CopyOnWriteArrayList<>();
        ElderexRangedBeaconsNotifier gone = removed::add;
        // Both notifiers are set, and the await needs both to hear the first cycle, so setting a
        // second notifier adds to the first rather than replacing it.
        beacons.setRangedBeaconsNotifier(gone);
        beacons.setRangedBeaconsNotifier(ranged::add);
        startMonitoring();
        cycle(new int[] {200, 7, -65});
        await(() -> lastRanged(200) != null && !removed.isEmpty());
        // The first removal finds the notifier and the second does not.
        assertTrue(beacons.removeRangedBeaconsNotifier(gone));
        assertFalse(beacons.removeRangedBeaconsNotifier(gone));
        int heard = removed.size();
        cycle(new int[] {100, 1, -65});
        await(() -> lastRanged(100) != null);
        // The removed notifier heard nothing of the second cycle.
        assertEquals(heard, removed.size());
    }

    @Test
    public void proximityComesFromDistanceAndUnknownUuidIsIgnored() throws Exception {
        beacons.setRangedBeaconsNotifier(ranged::add);
        startMonitoring();
        // tx power -59 is the RSSI at 1 m: -50 is 0.19 m (immediate), -65 2.0 m (near), -85 15 m (far)
        cycle(new int[] {200, 1, -50}, new int[] {200, 2, -65}, new int[] {200, 3, -85});
        // A beacon with a UUID outside the monitored regions is advertised; the three-beacon list
        // shows it is never ranged.
        assertEquals(1, BleRadio.advertise("0f0f0f0f-0000-4000-8000-000000000001", 200, 4, -59, -60));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000));
        // Waits until some notifier call carried at least the three demo beacons.
        await(() -> ranged.stream().mapToInt(List::size).max().orElse(0) >= 3);
        List<? extends ElderexBeacon> seen = ranged.get(ranged.size() - 1);
        assertEquals(3, seen.size());
        for (ElderexBeacon b : seen) {
            assertEquals(UUID_DEMO, b.getProximityUUID());
            assertEquals(b.getMinor() == 1 ? ElderexBeacon.PROXIMITY_IMMEDIATE : b.getMinor() == 2
                    ? ElderexBeacon.PROXIMITY_NEAR : ElderexBeacon.PROXIMITY_FAR, b.getProximity());
        }
    }

    @Test
    public void proximityUuidFilterDecidesWhichRegionsAreRegistered() throws Exception {
        // No served region has this UUID: the manager reports registration but starts no scan.
        beacons.setProximityUUID("c0a7e3d2-1b5f-4e69-8d4a-7f2b9e6c1a05");
        assertTrue(beacons.start());
        await(() -> delegate.has("status 1"));
        assertTrue(BleRadio.callbacks().isEmpty());
        stopMonitoring();
        // An upper-case UUID is still expected to register the demo regions and start scanning.
        beacons.setProximityUUID(UUID_DEMO.toUpperCase());
        startMonitoring();
    }

    @Test
    public void scanPeriodSettersChangeTheMonitorsCycle() throws Exception {
        beacons.setRangedBeaconsNotifier(ranged::add);
        // All four periods are set before starting, so the first cycle already uses 300 ms scans
        // with no pause.
        beacons.setForegroundScanPeriod(300);
        beacons.setBackgroundScanPeriod(300);
        beacons.setForegroundBetweenScanPeriod(0);
        beacons.setBackgroundBetweenScanPeriod(0);
        startMonitoring();
        BleRadio.advertise(UUID_DEMO, 100, 1, -59, -65);
        // within 1 s of the clock: the default 1.1 s or 10 s scan would not have ended yet
        assertTrue(AndroidHost.run(app, service.get(), () -> lastRanged(100) != null, 1000));
    }

    @Test
    public void activityJsonLogWritesBatteryStatesToTheDumpFile() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Temperature is given in tenths of a degree: 312 is written as "31.2C".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100)
                .putExtra("temperature", 312));
        // A 1000 ms update period means one more looper second must add a second battery entry.
        beacons.setActivityJsonLogBatteryStateUpdatePeriod(1000);
        beacons.setActivityJsonLogEnabled(true);
        java.io.File dump = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "ElderexSDKActivityDumpFile.json");
        await(() -> dumpCount(dump) >= 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> dumpCount(dump) >= 2);
        assertTrue(read(dump).contains("\"temperature\":\"31.2C\""));
    }

    /**
     * Gives an empty string when the file does not exist yet, so dumpCount reads 0 before the
     * first write.
     */
    private static String read(java.io.File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private static int dumpCount(java.io.File f) {
        // The -1 limit keeps trailing empty pieces, so a marker at the very end still counts.
        // Example: "aXbX" split on X gives three pieces, so the count is 2.
        return read(f).split("DEVICE_BATTERY_STATE", -1).length - 1;
    }

    /** The secure namespace answers rotating_advertisement: the beacon carries the day's CRC in major and minor. */
    @Test
    public void rotatingAdvertisementRulesNeedTheDaysCrc() throws Exception {
        // The secure namespace is set before starting, so the first fetch already uses it.
        sdk.setNamespace("secure");
        beacons.setRangedBeaconsNotifier(ranged::add);
        startMonitoring();
        // The fetched protocol is stored in the shared preferences; rules are checked against the
        // CRC only after this value appears.
        await(() -> "rotating_advertisement".equals(app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0)
                .getString("Banti_hacking_protocol", null)));
        java.util.Calendar today = java.util.Calendar.getInstance();
        // 4660 is 0x1234, the region's major; the CRC depends on today's date and the two given
        // strings.
        int crc = com.elderex.sdk.obfuscated.RequestParams.encodeBeaconPayload(today.get(java.util.Calendar.YEAR),
                today.get(java.util.Calendar.MONTH) + 1, today.get(java.util.Calendar.DATE), 4660, "s3cret", "a1b2c3d4e5f6");
        // XOR with a nonzero mask guarantees a CRC different from the right one.
        int bad = crc ^ 0x5A5A;
        // region major 0x1234: high byte in the beacon's major, low byte in its minor; the CRC in between
        cycle(new int[] {0x1200 | bad >> 8, (bad & 0xFF) << 8 | 0x34, -65, 1});
        // The wrong-CRC beacon is still ranged, but it fires no rule.
        await(() -> lastRanged(0x1200 | bad >> 8) != null);
        cycle(new int[] {0x1200 | crc >> 8, (crc & 0xFF) << 8 | 0x34, -65, 1});
        await(() -> delegate.has("rule 3011 kind 1"));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The rule fired exactly once, from the beacon with the right CRC only.
        assertEquals(1, delegate.count("rule 3011"));
    }

    @Test
    public void activityJsonLogOffStopsBatteryStates() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        beacons.setActivityJsonLogBatteryStateUpdatePeriod(1000);
        beacons.setActivityJsonLogEnabled(true);
        java.io.File dump = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "ElderexSDKActivityDumpFile.json");
        await(() -> dumpCount(dump) >= 1);
        // After logging is turned off, the count is taken only once the pending write has landed.
        beacons.setActivityJsonLogEnabled(false);
        Thread.sleep(300); // a state already taken is written
        int written = dumpCount(dump);
        // Five more update periods pass, and no new battery state may be written.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Thread.sleep(300);
        assertEquals(written, dumpCount(dump));
    }

    @Test
    public void distanceFollowsTheSdksModel() throws Exception {
        beacons.setRangedBeaconsNotifier(ranged::add);
        startMonitoring();
        // ratio = rssi / tx power: 54/59, below 1, gives ratio^10 = 0.412 m;
        // 85/59 gives 0.89976 * ratio^7.7095 + 0.111 = 15.129 m
        cycle(new int[] {200, 1, -54}, new int[] {200, 2, -85});
        await(() -> ranged.stream().mapToInt(List::size).max().orElse(0) >= 2);
        List<? extends ElderexBeacon> seen = ranged.get(ranged.size() - 1);
        assertEquals(2, seen.size());
        for (ElderexBeacon b : seen) {
            // The tolerance of 0.001 m covers the rounding of the expected values.
            assertEquals(b.getMinor() == 1 ? 0.412 : 15.129, b.getDistance(), 0.001);
        }
    }

    /** The process ends before it fetched anything and starts again on the demo data with patch applied. */
    private void restartOn(Consumer<JsonObject> patch) throws Exception {
        // The running process is torn down before the patched data is served, so the first fetch
        // already sees the patch.
        tearDown();
        begin(TestProcess.backend(patch));
    }

    /** The demo data the running backend stand-in serves, to change between fetches. */
    private JsonObject served() throws Exception {
        // Reaches the stub's private namespaces data by reflection. Edits to the returned object
        // change what later fetches receive.
        java.lang.reflect.Field data = BackendStub.class.getDeclaredField("namespaces");
        data.setAccessible(true);
        return ((JsonObject) data.get(backend)).getAsJsonObject("demo");
    }

    /**
     * Finds a served region by id, failing the test when it is absent.
     */
    private static JsonObject region(JsonObject demo, String id) {
        for (com.google.gson.JsonElement r : demo.getAsJsonArray("u_beacons")) {
            if (r.getAsJsonObject().get("id").getAsString().equals(id)) return r.getAsJsonObject();
        }
        throw new AssertionError("no region " + id);
    }

    @Test
    public void regionWithoutRulesLeavesTheOthersEntryRules() throws Exception {
        // Region 102 is served with an empty rules_actions list.
        restartOn(demo -> region(demo, "102").add("rules_actions", new JsonArray()));
        startMonitoring();
        cycle(new int[] {100, 1, -65});
        await(() -> delegate.has("rule 1011 kind 1"));
    }

    @Test
    public void expiredRegionWithoutRulesIsDeleted() throws Exception {
        restartOn(demo -> region(demo, "102").add("rules_actions", new JsonArray()));
        startMonitoring();
        // Each getHelper is paired with the releaseHelper in the finally block, even when an await
        // fails.
        DbHelper db = OpenHelperManager.getHelper(app, DbHelper.class);
        try {
            await(() -> db.listBeaconRegions().size() == 2);
            // the server now lists region 102 as ended: the next fetch removes it
            JsonObject demo = served();
            region(demo, "102").addProperty("end", "2020-06-01T00:00:00.000Z");
            // A fetch is triggered by hand, so the end date takes effect without a restart.
            sdk.fetchAreas();
            await(() -> db.listBeaconRegions().size() == 1);
            assertEquals("101", db.listBeaconRegions().get(0).id());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Test
    public void unparsableRegionsLetTheNextStartRun() throws Exception {
        // A major that is not a number makes the regions response fail to parse.
        restartOn(demo -> region(demo, "101").addProperty("major", "first"));
        assertTrue(beacons.start());
        // logged once where parsing fails and once where the response is given up
        await(() -> ShadowLog.getLogsForTag("ElderexBeaconManager").stream().filter(l -> l.msg.startsWith("Error when parsing beacons")).count() == 2);
        // A second start goes through the service intent; both starts must end with the same
        // "status 3" report.
        app.startService(new Intent(app, ElderexService.class).setAction(ElderexService.ACTION_START_MONITORING_BEACONS));
        await(() -> delegate.count("status 3") == 2);
    }

    @Test
    public void stopIsReportedAsAStopInTheDumpFile() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 100));
        beacons.setActivityJsonLogEnabled(true);
        java.io.File dump = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "ElderexSDKActivityDumpFile.json");
        startMonitoring();
        stopMonitoring();
        await(() -> read(dump).contains("ELDEREX_SDK_STOPPED"));
    }

    @Test
    public void parcelledRegionKeepsAnyMinor() {
        Parcel p = Parcel.obtain();
        // The region has major 200 and a null minor.
        p.writeParcelable(new com.elderex.sdk.implementation.ElderexBeaconRegion(UUID_DEMO, 200, null), 0);
        // The position is rewound so that reading starts at what was just written.
        p.setDataPosition(0);
        com.elderex.sdk.implementation.ElderexBeaconRegion back = p.readParcelable(getClass().getClassLoader());
        p.recycle();
        assertEquals(Integer.valueOf(200), back.major());
        assertNull(back.minor());
    }

    @Test
    public void rotatingRegionWithoutMajorKeepsItsUuidEntry() throws Exception {
        restartOn(demo -> {
            // The rotating protocol comes with region 102 having an empty major.
            demo.getAsJsonObject("application").addProperty("anti_hacking_protocol", "rotating_advertisement");
            region(demo, "102").addProperty("major", "");
        });
        startMonitoring();
        await(() -> "rotating_advertisement".equals(app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0)
                .getString("Banti_hacking_protocol", null)));
        cycle(new int[] {100, 1, -65});
        // region 102 has no major to check the beacon against: it still gets the UUID-wide entry
        await(() -> delegate.has("rule 1021 kind 1"));
    }

    @Test
    public void exitTimerEndsAfterItsRun() throws Exception {
        // A zero exit delay together with a 500 ms life time makes the exit follow right after the
        // first cycle.
        sdk.setRegionExitMinDelay(0);
        beacons.setBeaconLifeTimeMillis(500);
        startMonitoring();
        cycle(new int[] {100, 1, -65});
        await(() -> delegate.has("exited 100/1"));
        java.lang.reflect.Field instance = com.elderex.sdk.obfuscated.BeaconManager.class.getDeclaredField("instance");
        java.lang.reflect.Field timers = com.elderex.sdk.obfuscated.BeaconManager.class.getDeclaredField("exitTimers");
        instance.setAccessible(true);
        timers.setAccessible(true);
        // Reads the exitTimers map of BeaconManager's static instance by reflection, since no
        // accessor is used here.
        java.util.Map<?, ?> exitTimers = (java.util.Map<?, ?>) timers.get(instance.get(null));
        // no delay: the UUID's exit fires at once and its timer goes
        await(exitTimers::isEmpty);
    }

    @Test
    public void laterFetchStoresANewRegionWithoutRules() throws Exception {
        startMonitoring();
        DbHelper db = OpenHelperManager.getHelper(app, DbHelper.class);
        try {
            await(() -> db.listBeaconRegions().size() == 2);
            JsonObject demo = served();
            // Region 103 is a copy of 102 with a new id and no rules, added to the served list.
            JsonObject added = region(demo, "102").deepCopy();
            added.addProperty("id", "103");
            added.add("rules_actions", new JsonArray());
            demo.getAsJsonArray("u_beacons").add(added);
            sdk.fetchAreas();
            // The new region is stored even though it has no rules, so the stored count grows from
            // 2 to 3.
            await(() -> db.listBeaconRegions().size() == 3);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
