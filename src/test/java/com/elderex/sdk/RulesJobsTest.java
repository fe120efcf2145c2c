package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.elderex.sdk.dto.Area;
import com.elderex.sdk.dto.RuleAction;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexBeaconRegionEvent;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.implementation.ElderexGeofenceEvent;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.GeofencesParser;
import com.elderex.sdk.obfuscated.ResponseParser2;
import com.elderex.sdk.service.ElderexService;
import com.elderex.stubs.AndroidHost;
import com.elderex.stubs.BackendStub;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Rules and their actions, driven by area events built from the stand-in's answers as the managers build them. */
@RunWith(RobolectricTestRunner.class)
public class RulesJobsTest {
    static BackendStub stub;
    Application app;
    com.elderex.sdk.implementation.ElderexSDK sdk;
    Recorder delegate = new Recorder();

    /** Records what the delegate hears; answers shouldNotifyUserForEvent with {@link #allow}. */
    static class Recorder implements ElderexAreaDelegate {
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        boolean allow = true;
        ElderexEvent last;

        public boolean statusChanged(int status) { heard.add("status:" + status); return true; }
        public void positionChanged(Location l) { heard.add("position"); }
        public void areaEntered(ElderexArea a) { heard.add("entered:" + a.id()); }
        public void areaExited(ElderexArea a) { heard.add("exited:" + a.id()); }
        public boolean notifyServer(URL u) { return true; }
        public boolean shouldNotifyUserForEvent(ElderexEvent e) { heard.add("asked:" + e.rule().id()); last = e; return allow; }
        public void ruleFiredForEvent(ElderexEvent e) { heard.add("fired:" + e.rule().id()); }
        public void notifyUserForEvent(ElderexEvent e) { heard.add("notify:" + e.rule().id()); last = e; }
        public void notificationActionTriggeredForEvent(ElderexEvent e, String action) { heard.add("action:" + action); }

        int count(String s) { synchronized (heard) { return Collections.frequency(heard, s); } }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        stub = BackendStub.start();
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void setUp() throws Exception {
        TestProcess.reset();
        app = RuntimeEnvironment.getApplication();
        AndroidHost.nameNetworks(app);
        app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0).edit().putString("namespace", "demo").commit();
        ElderexSDK.getSharedInstance(app, stub.baseUrl());
        sdk = com.elderex.sdk.implementation.ElderexSDK.getExistingInstance();
        ElderexGeofenceManager.getInstance(sdk.getGeofenceManager()).setAreaDelegate(delegate);
        // the app runs in the background, so rules post notifications
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(new ArrayList<>());
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, ElderexService.class),
                Robolectric.buildService(ElderexService.class).get().onBind(null));
    }

    @After
    public void tearDown() {
        ElderexSDK.getSharedInstance(app).release();
    }

    static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Area {@code id} from the stand-in's query answer, read with the SDK's parser, patched, and stored by the manager's DbHelper. */
    com.elderex.sdk.implementation.ElderexArea area(String id, Consumer<Area> patch) throws Exception {
        boolean beacon = id.startsWith("1");
        String json;
        try (InputStream in = new URL(stub.baseUrl() + (beacon ? "/u_beacons" : "/u_geofences")
                + "/query.json?api_version=3&namespace=demo").openStream()) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<? extends Area> list = beacon ? new ResponseParser2().parse(json).u_beacons : new GeofencesParser().parse(json).u_geofences;
        for (Area a : list) {
            if (!a.id.equals(id)) continue;
            if (patch != null) patch.accept(a);
            if (beacon) {
                ElderexBeaconRegion r = new ElderexBeaconRegion((com.elderex.sdk.dto.BeaconRegion) a);
                sdk.getBeaconManager().dbHelper.saveBeaconRegion(r);
                return r;
            }
            ElderexGeofence g = new ElderexGeofence((com.elderex.sdk.dto.Geofence) a);
            sdk.getGeofenceManager().dbHelper.saveGeofence(g);
            return g;
        }
        throw new AssertionError("no area " + id);
    }

    /** What the managers do on a transition: (de)activate the area, then hand each rule's event to the area. */
    void transition(com.elderex.sdk.implementation.ElderexArea a, int kind) throws Exception {
        AreaManager m = a.getManager();
        Method toggle = AreaManager.class.getDeclaredMethod(kind == 1 ? "activateArea2" : "deactivateArea2",
                com.elderex.sdk.implementation.ElderexArea.class);
        toggle.setAccessible(true);
        toggle.invoke(m, a);
        Location here = new Location("fused");
        here.setLatitude(52.52);
        here.setLongitude(13.41);
        m.lastLocation = here;
        for (ElderexRule r : new ArrayList<>(a.mRules)) {
            ElderexRule.Action x = r.getAction();
            ElderexNotification n = new ElderexNotification(x.getPayload(), x.webPageUrlTemplate(), x.passbookUrlTemplate(),
                    x.serverNotificationUrlTemplate(), x.getDeepLinkUrlTemplate(), app);
            a.handleEvent(a instanceof ElderexGeofence ? new ElderexGeofenceEvent(kind, (ElderexGeofence) a, r, n)
                    : new ElderexBeaconRegionEvent(kind, (ElderexBeaconRegion) a, r, beacon((ElderexBeaconRegion) a), n));
        }
    }

    /** The beacon the scanner would report for the region (its package-private constructor). */
    static com.elderex.sdk.implementation.ElderexBeacon beacon(ElderexBeaconRegion r) throws Exception {
        java.lang.reflect.Constructor<com.elderex.ubeacon.UBeacon> c = com.elderex.ubeacon.UBeacon.class.getDeclaredConstructor(String.class,
                int.class, int.class, int.class, double.class, int.class, int.class, android.bluetooth.BluetoothDevice.class);
        c.setAccessible(true);
        return new com.elderex.sdk.implementation.ElderexBeacon(c.newInstance(r.proximityUUID(), r.major(), r.minor() == null ? 7 : r.minor(), -60, -60.0, -59, 90, null));
    }

    List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static void rule(Area a, Consumer<com.elderex.sdk.dto.Rule> patch) {
        for (RuleAction ra : a.rules_actions) patch.accept(ra.rule);
    }

    static void hours(Area a, String week, String breaks, String specific) {
        a.opening_hours = JsonParser.parseString("{\"week\":" + week + ",\"breaks\":" + breaks + ",\"specific_days\":" + specific + "}").getAsJsonObject();
    }

    static String allDays(String open, String close) {
        StringBuilder b = new StringBuilder("{");
        for (String d : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
            b.append(b.length() > 1 ? "," : "").append('"').append(d).append("\":{\"open\":\"").append(open).append("\",\"close\":\"").append(close).append("\"}");
        }
        return b.append('}').toString();
    }

    /** A window of about three hours around the present hour of the zone, and one that misses it. */
    static String[] around(TimeZone zone, boolean containsNow) {
        int h = Calendar.getInstance(zone).get(Calendar.HOUR_OF_DAY);
        if (!containsNow) return h < 12 ? new String[]{"13:00", "23:00"} : new String[]{"01:00", "11:00"};
        return new String[]{String.format("%02d:00", Math.max(0, h - 1)), String.format("%02d:59", Math.min(23, h + 1))};
    }

    String logFile() throws Exception {
        File f = new File(app.getFilesDir(), "logItems.json");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    // ---- one test per job ----

    @Test
    public void entryPostsNotificationWithBigPictureAndActions() throws Exception {
        ElderexBeaconManager.getInstance(sdk.getBeaconManager()).setAreaDelegate(delegate);
        transition(area("101", null), 1);
        assertTrue(waitFor(10000, () -> !posted().isEmpty()));
        Notification n = posted().get(0);
        assertEquals("Welcome", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome to the demo store! Tap for today's offers.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(2, n.actions.length);
        assertEquals("Offers", n.actions[0].title.toString());
        assertTrue(delegate.heard.containsAll(List.of("asked:1011", "fired:1011")));
        assertTrue(waitFor(5000, () -> {
            try { return logFile().contains("\"trigger\""); } catch (Exception e) { return false; }
        }));
    }

    @Test
    public void tapOnNotificationAndItsActionReachTheService() throws Exception {
        ElderexBeaconManager.getInstance(sdk.getBeaconManager()).setAreaDelegate(delegate);
        transition(area("101", null), 1);
        assertTrue(waitFor(10000, () -> !posted().isEmpty()));
        Notification n = posted().get(0);
        for (PendingIntent pi : new PendingIntent[]{n.contentIntent, n.actions[0].actionIntent}) {
            Intent tap = shadowOf(pi).getSavedIntent();
            Robolectric.buildService(ElderexService.class, tap).create().startCommand(0, 1);
        }
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("webpage").startsWith("https://www.example.com/demo/offers?area=101&udid="));
        assertTrue(delegate.heard.contains("action:OPEN_OFFERS"));
        assertTrue(waitFor(5000, () -> {
            try { String log = logFile(); return log.contains("open_notif") && log.contains("open_url"); } catch (Exception e) { return false; }
        }));
    }

    @Test
    public void serverDecisionsEnableNotifyAndSkip() throws Exception {
        sdk.prefs.edit().putString("user.data", new org.json.JSONObject(sdk.buildUserData()).put("ext_id", "u-7").toString()).commit();
        ElderexGeofenceManager.getInstance(sdk.getGeofenceManager()).addCustomHeaderForServerNotification("X-App-Key", "k1");
        ElderexBeaconManager.getInstance(sdk.getBeaconManager()).setAreaDelegate(delegate);
        transition(area("202", null), 1);   // 2021: enable -> the rule's own content
        transition(area("201", null), 2);   // 2012: skip
        transition(area("101", null), 2);   // 1012: notify -> the server's content
        assertTrue(waitFor(10000, () -> posted().size() >= 2 && stub.notifyCalls().size() == 3));
        List<String> titles = new ArrayList<>();
        for (Notification n : posted()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(titles.containsAll(List.of("Park event", "Thanks for visiting")));
        waitFor(1000, () -> false);
        assertEquals(2, posted().size());
        JsonObject call = stub.notifyCalls().stream().filter(c -> c.get("rule_id").getAsString().equals("2021")).findFirst().get();
        assertEquals("k1", call.getAsJsonObject("headers").get("x-app-key").getAsString());
        assertEquals("202", call.getAsJsonObject("query").get("area").getAsString());
        assertEquals("geofence", call.getAsJsonObject("query").get("type").getAsString());
        JsonObject beaconCall = stub.notifyCalls().stream().filter(c -> c.get("rule_id").getAsString().equals("1012")).findFirst().get();
        assertEquals("u-7", beaconCall.getAsJsonObject("query").get("ext_id").getAsString());
        assertEquals("100", beaconCall.getAsJsonObject("query").get("major").getAsString());
    }

    @Test
    public void deepLinkAndPassbookOpenWhenTheAppIsInFront() throws Exception {
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(front));
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "demo.app";
        info.activityInfo.name = "Offers";
        String link = "elderexdemo://offers/201?udid=" + sdk.getDeviceUuid() + "&type=geofence";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)), info);
        android.content.pm.PackageInfo wallet = new android.content.pm.PackageInfo();
        wallet.packageName = "com.sec.android.wallet";
        shadowOf(app.getPackageManager()).installPackage(wallet);
        ElderexBeaconManager.getInstance(sdk.getBeaconManager()).setAreaDelegate(delegate);

        transition(area("201", null), 1);   // 2011: deep link
        assertTrue(waitFor(10000, () -> delegate.count("fired:2011") == 1));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());

        transition(area("102", null), 1);   // 1021: Samsung Wallet pass from the stand-in
        assertTrue(waitFor(10000, () -> stub.tickets().size() == 1));
        assertEquals("spring-pass", stub.tickets().get(0).get("pass").getAsString());
        assertTrue(posted().isEmpty());
    }

    @Test
    public void delegateHandlesTheEventWithTheManagerDefaults() throws Exception {
        ElderexGeofenceManager manager = ElderexGeofenceManager.getInstance(sdk.getGeofenceManager());
        manager.setEnableAutomaticUserNotificationSending(false);
        transition(area("202", null), 1);
        assertTrue(waitFor(10000, () -> delegate.count("notify:2021") == 1));
        assertTrue(posted().isEmpty());
        manager.notifyUserForEvent(delegate.last);
        assertTrue(waitFor(5000, () -> posted().size() == 1));
        manager.executeDefaultActionsForEvent(delegate.last);
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        manager.defaultActionsExecutedForEvent(delegate.last);
        assertTrue(waitFor(5000, () -> {
            try { String log = logFile(); return log.split("open_notif", -1).length == 3 && log.contains("open_url"); } catch (Exception e) { return false; }
        }));
        transition(area("202", null), 2);
        assertTrue(waitFor(5000, () -> delegate.heard.containsAll(List.of("entered:202", "exited:202"))));
    }

    // ---- the branches the rules rest on ----

    @Test
    public void refusedOutsideDatesHoursBreaksAndSpecificDays() throws Exception {
        TimeZone berlin = TimeZone.getTimeZone("Europe/Berlin");
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd") {{ setTimeZone(berlin); }}.format(new Date());
        String[] in = around(berlin, true), out = around(berlin, false);
        List<Consumer<Area>> refused = List.of(
                a -> a.end = new Date(System.currentTimeMillis() - 60000),
                a -> a.start = new Date(System.currentTimeMillis() + 60000),
                a -> hours(a, allDays(out[0], out[1]), "{}", "{}"),
                a -> hours(a, allDays("00:00", "00:00"), allDays(in[0], in[1]), "{}"),
                a -> hours(a, allDays("00:00", "00:00"), "{}", "{\"" + today + "\":{\"open\":\"" + out[0] + "\",\"close\":\"" + out[1] + "\"}}"));
        for (Consumer<Area> patch : refused) transition(area("201", patch), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, delegate.count("asked:2011"));
        transition(area("201", a -> hours(a, allDays(out[0], out[1]), "{}",
                "{\"" + today + "\":{\"open\":\"" + in[0] + "\",\"close\":\"" + in[1] + "\"}}")), 1);
        assertTrue(waitFor(5000, () -> delegate.count("asked:2011") == 1));
    }

    @Test
    public void openingHoursAreReadInTheAreaTimezone() throws Exception {
        TimeZone far = TimeZone.getTimeZone(TimeZone.getDefault().getRawOffset() >= 0 ? "Etc/GMT+11" : "Etc/GMT-11");
        String[] in = around(far, true);
        JsonObject zone = JsonParser.parseString("{\"zone\":\"" + far.getID() + "\",\"title\":\"far\",\"offset\":0,\"utc_offset\":0,\"dst\":false}").getAsJsonObject();
        transition(area("201", a -> { a.timezone = zone; hours(a, allDays(in[0], in[1]), "{}", "{}"); }), 1);
        assertTrue(waitFor(5000, () -> delegate.count("asked:2011") == 1));
        JsonObject device = JsonParser.parseString("{\"zone\":\"" + TimeZone.getDefault().getID() + "\",\"title\":\"here\",\"offset\":0,\"utc_offset\":0,\"dst\":false}").getAsJsonObject();
        transition(area("201", a -> { a.timezone = device; hours(a, allDays(in[0], in[1]), "{}", "{}"); }), 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, delegate.count("asked:2011"));
    }

    @Test
    public void ruleCounterLimitStopsTheSecondEvent() throws Exception {
        com.elderex.sdk.implementation.ElderexArea g = area("201", a -> rule(a, r -> { r.max_events = "1"; r.max_events_period = "3600"; }));
        transition(g, 1);
        transition(g, 1);
        assertTrue(waitFor(5000, () -> delegate.count("fired:2011") == 1));
        assertEquals(1, delegate.count("asked:2011"));
    }

    @Test
    public void latchAppliesOnlyTheLastEventAfterItsDelay() throws Exception {
        com.elderex.sdk.implementation.ElderexArea g = area("201", a -> rule(a, r -> r.latch_time = "1"));
        transition(g, 1);
        transition(g, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, delegate.count("asked:2011"));
        assertTrue(waitFor(5000, () -> delegate.count("asked:2011") == 1));
        waitFor(1500, () -> false);
        assertEquals(1, delegate.count("asked:2011"));
    }

    @Test
    public void globalLimitFromTheServerStopsRulesUnderIt() throws Exception {
        File data = File.createTempFile("backend", ".json");
        Files.writeString(data.toPath(), Files.readString(BackendStub.defaultData().toPath()).replace("\"max_events\": 100", "\"max_events\": 1"));
        BackendStub limited = BackendStub.start(data);
        try {
            sdk.baseUrl = limited.baseUrl();
            sdk.fetchApplicationLimits();
            assertTrue(waitFor(10000, () -> sdk.prefs.getBoolean("GLOBAL_LIMITS_FETCHED", false)));
            com.elderex.sdk.implementation.ElderexArea g201 = area("201", null), g202 = area("202", null);
            transition(g201, 1);
            transition(g201, 1);   // 2011 is under the global counter: refused
            transition(g202, 1);   // 2021 is not: fires
            assertTrue(waitFor(5000, () -> delegate.count("asked:2011") == 1 && delegate.count("asked:2021") == 1));
            waitFor(500, () -> false);
            assertEquals(1, delegate.count("asked:2011"));
        } finally {
            limited.stop();
        }
    }

    @Test
    public void refusalRollsTheCountersBack() throws Exception {
        final List<ElderexAreaDelegateNotifyUserForEventCallback> answers = new ArrayList<>();
        class Delayed extends Recorder implements ElderexDelayedCustomEventHandlingAreaDelegate {
            public void shouldNotifyUserForEvent(ElderexEvent e, ElderexAreaDelegateNotifyUserForEventCallback cb) { answers.add(cb); }
        }
        ElderexGeofenceManager.getInstance(sdk.getGeofenceManager()).setAreaDelegate(delegate = new Delayed());
        com.elderex.sdk.implementation.ElderexArea g = area("201", a -> rule(a, r -> { r.max_events = "1"; r.max_events_period = "3600"; }));
        transition(g, 1);
        assertTrue(waitFor(5000, () -> answers.size() == 1));
        answers.get(0).shouldNotifyUser(false);
        transition(g, 1);   // the refused event no longer counts
        assertTrue(waitFor(5000, () -> answers.size() == 2));
        answers.get(1).shouldNotifyUser(true);
        assertTrue(waitFor(10000, () -> posted().size() == 1));
        transition(g, 1);   // now the limit holds
        waitFor(500, () -> false);
        assertEquals(2, answers.size());

        delegate = new Recorder();
        delegate.allow = false;
        ElderexGeofenceManager.getInstance(sdk.getGeofenceManager()).setAreaDelegate(delegate);
        g = area("202", a -> rule(a, r -> r.max_events = "1"));
        transition(g, 1);
        shadowOf(Looper.getMainLooper()).idle();
        transition(g, 1);
        assertTrue(waitFor(5000, () -> delegate.count("asked:2021") == 2));
        assertFalse(delegate.heard.contains("fired:2021"));
    }
}
