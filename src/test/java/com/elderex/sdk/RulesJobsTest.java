package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;

import com.elderex.sdk.implementation.ElderexOpenInterval;
import com.elderex.sdk.implementation.ElderexTimezone;
import com.elderex.sdk.service.ElderexService;
import com.elderex.stubs.AndroidHost;
import com.elderex.stubs.BackendStub;
import com.elderex.stubs.BleRadio;
import com.elderex.stubs.PlayServicesStandIn;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Rules and their actions, run by geofence transitions and beacon sightings that reach the SDK through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesStandIn.Util.class, PlayServicesStandIn.Builder.class, PlayServicesStandIn.Client.class,
        PlayServicesStandIn.Fused.class, PlayServicesStandIn.Geofencing.class})
public class RulesJobsTest {
    // Pairs of latitude and longitude: OUT lies outside both areas, while AT_201 and AT_202 lie
    // inside areas 201 and 202.
    static final double[] OUT = {52.50, 13.38}, AT_201 = {52.521918, 13.413215}, AT_202 = {52.514543, 13.350119};
    BackendStub stub;
    Application app;
    ElderexService service;
    ElderexSDK sdk;
    Recorder delegate = new Recorder();

    /** Records what the delegate hears; answers shouldNotifyUserForEvent with {@link #allow}. */
    static class Recorder implements ElderexAreaDelegate {
        /**
         * A synchronized list, because callbacks may append from other threads; count locks on the
         * list so a frequency count is not taken during an append.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        boolean allow = true;
        /**
         * The event from the latest ask or notify, kept so tests can pass it back to the manager.
         */
        ElderexEvent last;

        public boolean statusChanged(int status) { heard.add("status:" + status); return true; }
        public void positionChanged(Location l) { heard.add("position"); }
        public void areaEntered(ElderexArea a) { heard.add("entered:" + a.id()); }
        public void areaExited(ElderexArea a) { heard.add("exited:" + a.id()); }
        public boolean notifyServer(URL u) { return true; }
        /**
         * Records the question and keeps the event, then answers with allow.
         */
        public boolean shouldNotifyUserForEvent(ElderexEvent e) { heard.add("asked:" + e.rule().id()); last = e; return allow; }
        public void ruleFiredForEvent(ElderexEvent e) { heard.add("fired:" + e.rule().id()); }
        public void notifyUserForEvent(ElderexEvent e) { heard.add("notify:" + e.rule().id()); last = e; }
        public void notificationActionTriggeredForEvent(ElderexEvent e, String action) { heard.add("action:" + action); }

        int count(String s) { synchronized (heard) { return Collections.frequency(heard, s); } }
    }

    @Before
    public void setUp() throws Exception {
        TestProcess.reset();
        PlayServicesStandIn.reset();
        PlayServicesStandIn.moveTo(OUT[0], OUT[1]);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BleRadio.enable(app);
        AndroidHost.nameNetworks(app);
        AndroidHost.appInBackground(app);   // so rules post notifications
    }

    @After
    public void tearDown() throws Exception {
        // Tests that never call start have no SDK or stub to shut down.
        if (sdk == null) return;
        sdk.getBeaconManager().stop();
        sdk.getGeofenceManager().stop();
        // Both managers stop and the host runs 400 ms before release, so stopping can complete.
        run(() -> false, 400);
        sdk.release();
        stub.stop();
    }

    /** Starts the SDK on the stand-in's data (patched when patch is given) and the managers asked for. */
    void start(Consumer<JsonObject> patch, boolean beacons, boolean geofences) throws Exception {
        // An unpatched test uses the plain stub; otherwise TestProcess.backend receives the patch
        // that changes the demo data.
        stub = patch == null ? BackendStub.start() : TestProcess.backend(patch);
        // The service controller is bound before the SDK instance exists, but the service is
        // created only after it.
        ServiceController<ElderexService> bound = AndroidHost.bindElderexService(app);
        sdk = ElderexSDK.getSharedInstance(app, stub.baseUrl());
        service = bound.create().get();
        sdk.setNamespace("demo");
        sdk.getBeaconManager().setAreaDelegate(delegate);
        sdk.getGeofenceManager().setAreaDelegate(delegate);
        if (beacons) assertTrue(sdk.getBeaconManager().start());
        if (geofences) assertTrue(sdk.getGeofenceManager().start());
        // Waits up to 20 s of clock. With beacons on, it waits until a scan callback is registered
        // and two beacon regions exist; with geofences on, until 201 and 202 are registered. A
        // manager that is not started makes its half true.
        assertTrue(run(() -> (!beacons || !BleRadio.callbacks().isEmpty() && sdk.getBeaconManager().beaconRegions().size() == 2)
                && (!geofences || PlayServicesStandIn.geofences().keySet().containsAll(List.of("201", "202"))), 20000));
    }

    /** Beacons of the demo UUID (major, minor pairs) advertise at about 2 m, as the clock moves on, until done holds. */
    void hear(BooleanSupplier done, int... majorMinor) throws InterruptedException {
        assertTrue(delegate.heard.toString(), run(() -> {
            // Every step advertises all pairs again, reading the array two at a time: 100, 1 is
            // one beacon, and 200, 1, 200, 2 are two. The delegate record serves as the failure
            // message.
            for (int i = 0; i < majorMinor.length; i += 2) BleRadio.advertise(BeaconJobsTest.UUID_DEMO, majorMinor[i], majorMinor[i + 1], -59, -65);
            return done.getAsBoolean();
        }, 60000));
    }

    boolean run(BooleanSupplier done, long clockMillis) throws InterruptedException {
        return AndroidHost.run(app, service, done, clockMillis);
    }

    /** Moves the device and runs until done holds. */
    void moveTo(double[] where, BooleanSupplier done) throws InterruptedException {
        PlayServicesStandIn.moveTo(where[0], where[1]);
        assertTrue(delegate.heard.toString(), run(done, 20000));
    }

    /** The rule of the id in the stand-in's data takes key = value. */
    static Consumer<JsonObject> set(String ruleId, String key, String value) {
        // Builds a patch that finds the rule with TestProcess.rule and sets a string property;
        // patches are chained with andThen.
        return demo -> TestProcess.rule(demo, ruleId, false).addProperty(key, value);
    }

    List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        // One title per posted notification, in the order the shadow returns them.
        for (Notification n : posted()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    // ---- one test per job ----

    @Test
    public void beaconEntryPostsNotificationAndATapReachesTheService() throws Exception {
        start(null, true, false);
        // Beacon 100/1 leads to rule 1011 and its welcome notification.
        hear(() -> !posted().isEmpty(), 100, 1);
        Notification n = posted().get(0);
        assertEquals("Welcome", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome to the demo store! Tap for today's offers.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(2, n.actions.length);
        assertEquals("Offers", n.actions[0].title.toString());
        assertTrue(delegate.heard.containsAll(List.of("asked:1011", "fired:1011")));

        // Fires both the content intent and the first action; the action id OPEN_OFFERS must reach
        // the delegate, and a web activity must open the offers page for area 101.
        n.contentIntent.send();
        n.actions[0].actionIntent.send();
        assertTrue(run(() -> delegate.heard.contains("action:OPEN_OFFERS"), 5000));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("webpage").startsWith("https://www.example.com/demo/offers?area=101&udid="));
        // The log file must then hold a trigger entry plus open_notif and open_url.
        assertTrue(run(() -> TestProcess.logFile(app).contains("\"trigger\"") && TestProcess.logFile(app).contains("open_notif")
                && TestProcess.logFile(app).contains("open_url"), 5000));
    }

    @Test
    public void serverDecisionsEnableNotifyAndSkip() throws Exception {
        start(null, true, true);
        // The user id u-7 must later appear as ext_id in the query of the beacon rule's server
        // call.
        sdk.setUserInformation(new ElderexUser() {
            public String userId() { return "u-7"; }
            public java.util.Map<String, String> properties() { return null; }
            public java.util.Collection<String> tags() { return List.of(); }
        }, null);
        sdk.getGeofenceManager().addCustomHeaderForServerNotification("X-App-Key", "k1");
        // A 3 s beacon lifetime, so once hear stops advertising the beacon ages out within the
        // later 60 s run.
        sdk.getBeaconManager().setBeaconLifeTimeMillis(3000);
        moveTo(AT_201, () -> delegate.count("fired:2011") == 1);
        moveTo(AT_202, () -> delegate.count("fired:2021") == 1);        // 2012: skip; 2021: enable -> the rule's own content
        hear(() -> delegate.count("fired:1011") == 1, 100, 1);   // then silent and wiped out: 1012 notify -> the server's content
        assertTrue(delegate.heard.toString(), run(() -> titles().contains("Thanks for visiting"), 60000));
        run(() -> false, 1000);
        // Compared as a set, so each of the four titles must appear, no other title may appear,
        // and repeats are ignored.
        assertEquals(Set.of("Nearby", "Park event", "Thanks for visiting", "Welcome"), new HashSet<>(titles()));
        JsonObject call = stub.notifyCalls().stream().filter(c -> c.get("rule_id").getAsString().equals("2021")).findFirst().get();
        // Header names come back in lower case: X-App-Key is read as x-app-key.
        assertEquals("k1", call.getAsJsonObject("headers").get("x-app-key").getAsString());
        assertEquals("202", call.getAsJsonObject("query").get("area").getAsString());
        assertEquals("geofence", call.getAsJsonObject("query").get("type").getAsString());
        JsonObject beaconCall = stub.notifyCalls().stream().filter(c -> c.get("rule_id").getAsString().equals("1012")).findFirst().get();
        assertEquals("u-7", beaconCall.getAsJsonObject("query").get("ext_id").getAsString());
        assertEquals("100", beaconCall.getAsJsonObject("query").get("major").getAsString());
    }

    @Test
    public void deepLinkAndPassbookOpenWhenTheAppIsInFront() throws Exception {
        // This process is reported with foreground importance, so the test covers the app-in-front
        // branch.
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(front));
        // A package with this name is installed before start, for rule 1021's pass action.
        android.content.pm.PackageInfo wallet = new android.content.pm.PackageInfo();
        wallet.packageName = "com.sec.android.wallet";
        shadowOf(app.getPackageManager()).installPackage(wallet);
        start(null, true, true);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "demo.app";
        info.activityInfo.name = "Offers";
        String link = "elderexdemo://offers/201?udid=" + com.elderex.sdk.implementation.ElderexSDK.getExistingInstance().getDeviceUuid() + "&type=geofence";
        // The link holds the device uuid and type=geofence; a resolver is registered for exactly
        // that VIEW intent, so it resolves to an activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)), info);

        moveTo(AT_201, () -> delegate.count("fired:2011") == 1);       // 2011: deep link
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());

        hear(() -> stub.tickets().size() == 1, 200, 7);   // 1021: Samsung Wallet pass from the stand-in
        assertEquals("spring-pass", stub.tickets().get(0).get("pass").getAsString());
        // Nothing is posted while the app is in front.
        assertTrue(posted().isEmpty());
    }

    @Test
    public void delegateHandlesTheEventWithTheManagerDefaults() throws Exception {
        start(null, false, true);
        ElderexGeofenceManager manager = sdk.getGeofenceManager();
        // With automatic sending off, the delegate receives notifyUserForEvent, and nothing is
        // posted until the test asks the manager to post.
        manager.setEnableAutomaticUserNotificationSending(false);
        moveTo(AT_202, () -> delegate.count("notify:2021") == 1);
        assertTrue(posted().isEmpty());
        // The kept event goes back to the manager's defaults in order: post the notification, run
        // the default actions that open the web activity, then report them as executed.
        manager.notifyUserForEvent(delegate.last);
        assertTrue(run(() -> posted().size() == 1, 5000));
        manager.executeDefaultActionsForEvent(delegate.last);
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        manager.defaultActionsExecutedForEvent(delegate.last);
        // split with limit -1 gives n+1 parts for n matches, so a length of 3 means open_notif was
        // logged exactly twice.
        assertTrue(run(() -> TestProcess.logFile(app).split("open_notif", -1).length == 3 && TestProcess.logFile(app).contains("open_url"), 5000));
    }

    // ---- the branches the rules rest on ----

    /** Whether the schedule is open at the instant, read in the zone (the area's timezone). */
    static boolean open(String zone, String week, String breaks, String specific, String instant) throws Exception {
        // offset and utc_offset are 0 in every call, so the Etc/GMT-11 results show that the zone
        // name shifts the hours.
        ElderexOpenInterval hours = new ElderexOpenInterval(new JSONObject("{\"week\":" + week + ",\"breaks\":" + breaks + ",\"specific_days\":" + specific + "}"));
        hours.setTimezone(new ElderexTimezone(new JSONObject("{\"zone\":\"" + zone + "\",\"title\":\"t\",\"offset\":0,\"utc_offset\":0,\"dst\":false}")));
        return hours.isWithinOpenHours(Date.from(Instant.parse(instant)));
    }

    static String allDays(String open, String close) {
        StringBuilder b = new StringBuilder("{");
        for (String d : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
            // A comma goes before every day after the first, since b holds only "{" (length 1) at
            // mon; allDays("09:00","17:00") yields {"mon":{"open":"09:00","close":"17:00"},...}.
            b.append(b.length() > 1 ? "," : "").append('"').append(d).append("\":{\"open\":\"").append(open).append("\",\"close\":\"").append(close).append("\"}");
        }
        return b.append('}').toString();
    }

    @Test
    public void openingHoursBreaksSpecificDaysInTheAreaTimezone() throws Exception {
        // 2026-12-16 is a Wednesday, and every day opens 09:00 to 17:00.
        String week = allDays("09:00", "17:00"), wednesday = "2026-12-16T";
        assertTrue(open("UTC", week, "{}", "{}", wednesday + "12:00:00Z"));
        assertFalse(open("UTC", week, "{}", "{}", wednesday + "18:00:00Z"));
        // A break from 11:00 to 13:00 closes noon, but 14:00 stays open.
        assertFalse(open("UTC", week, allDays("11:00", "13:00"), "{}", wednesday + "12:00:00Z"));
        assertTrue(open("UTC", week, allDays("11:00", "13:00"), "{}", wednesday + "14:00:00Z"));
        String specific = "{\"2026-12-16\":{\"open\":\"13:00\",\"close\":\"15:00\"}}";
        // The specific day replaces the week: 12:00 falls outside 13:00–15:00, while 14:00 is open
        // even when the weekly hours are 00:00–00:00.
        assertFalse(open("UTC", week, "{}", specific, wednesday + "12:00:00Z"));
        assertTrue(open("UTC", allDays("00:00", "00:00"), "{}", specific, wednesday + "14:00:00Z"));
        // 12:00 UTC is 23:00 at UTC+11, 02:00 UTC is 13:00 there
        assertFalse(open("Etc/GMT-11", week, "{}", "{}", wednesday + "12:00:00Z"));
        assertTrue(open("Etc/GMT-11", week, "{}", "{}", wednesday + "02:00:00Z"));
        assertFalse(open("UTC", "\"every day\"", "{}", "{}", wednesday + "12:00:00Z"));   // a schedule that does not parse: closed
    }

    @Test
    public void areaOutsideItsDatesFiresNoRule() throws Exception {
        // An end about 4 s ahead, cut to whole seconds and written with .000Z, like the start date
        // in the same patch.
        Instant end = Instant.now().plusSeconds(4).truncatedTo(ChronoUnit.SECONDS);
        start(demo -> {
            TestProcess.rule(demo, "2011", true).addProperty("end", end.toString().replace("Z", ".000Z"));   // ends once fetched
            TestProcess.rule(demo, "2021", true).addProperty("start", "2030-01-01T00:00:00.000Z");
        }, false, true);
        // Sleeps on the wall clock until 100 ms after the end; max keeps the sleep from going
        // negative.
        Thread.sleep(Math.max(0, end.toEpochMilli() - System.currentTimeMillis() + 100));
        moveTo(AT_201, () -> delegate.heard.contains("entered:201"));
        moveTo(AT_202, () -> delegate.heard.contains("entered:202"));
        run(() -> false, 1000);
        // The areas are still entered, but no rule is asked: 2011 has ended and 2021 has not
        // started.
        assertFalse(delegate.heard.toString(), delegate.heard.stream().anyMatch(h -> h.startsWith("asked:")));
    }

    @Test
    public void ruleCounterLimitStopsTheSecondEntry() throws Exception {
        // Rule 2011 allows one event per 3600 s.
        start(set("2011", "max_events", "1").andThen(set("2011", "max_events_period", "3600")), false, true);
        moveTo(AT_201, () -> delegate.count("fired:2011") == 1);
        moveTo(OUT, () -> delegate.heard.contains("exited:201"));
        moveTo(AT_201, () -> delegate.count("entered:201") == 2);
        run(() -> false, 1000);
        // Two entries into 201, but only one ask.
        assertEquals(1, delegate.count("asked:2011"));
    }

    /** A beacon region stays in memory: a second entry within the latch time replaces the pending one. */
    @Test
    public void latchAppliesOnlyTheLastEventAfterItsDelay() throws Exception {
        start(set("1021", "latch_time", "1"), true, false);
        List<List<? extends ElderexBeacon>> ranged = new ArrayList<>();
        sdk.getBeaconManager().setRangedBeaconsNotifier(ranged::add);
        hear(() -> ranged.stream().anyMatch(l -> l.size() == 2), 200, 1, 200, 2);   // two beacons of region 102 in one scan
        // Straight after the scan, nothing is asked yet, because the 1 s latch holds the event.
        assertEquals(0, delegate.count("asked:1021"));
        assertTrue(run(() -> delegate.count("asked:1021") == 1, 10000));
        // 1.5 s of wall clock beyond the latch, then more host time: no second ask appears.
        Thread.sleep(1500);
        run(() -> false, 400);
        assertEquals(1, delegate.count("asked:1021"));
    }

    @Test
    public void globalLimitFromTheServerStopsRulesUnderIt() throws Exception {
        // Adds a global max_events of 1 to the demo data's limits.
        start(demo -> demo.getAsJsonObject("limits").addProperty("max_events", 1), false, true);
        // Waits for the GLOBAL_LIMITS_FETCHED flag in the SDK preferences before moving.
        assertTrue(run(() -> app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0).getBoolean("GLOBAL_LIMITS_FETCHED", false), 10000));
        moveTo(AT_201, () -> delegate.count("asked:2011") == 1);
        moveTo(AT_202, () -> delegate.count("asked:2021") == 1);          // 2021 is not under the global counter
        moveTo(AT_201, () -> delegate.count("entered:201") == 2);         // 2011 is: refused
        run(() -> false, 1000);
        assertEquals(1, delegate.count("asked:2011"));
    }

    @Test
    public void refusalRollsTheCountersBack() throws Exception {
        final List<ElderexAreaDelegateNotifyUserForEventCallback> answers = new ArrayList<>();
        // Delayed delegate that keeps the callback only for rule 2011 and answers later through
        // it; callbacks for other rules are not kept.
        class Delayed extends Recorder implements ElderexDelayedCustomEventHandlingAreaDelegate {
            public void shouldNotifyUserForEvent(ElderexEvent e, ElderexAreaDelegateNotifyUserForEventCallback cb) {
                if (e.rule().id().equals("2011")) answers.add(cb);
            }
        }
        delegate = new Delayed();
        start(set("2011", "max_events", "1").andThen(set("2011", "max_events_period", "3600")).andThen(set("2021", "max_events", "1")), false, true);
        moveTo(AT_201, () -> answers.size() == 1);
        // The refusal must undo 2011's count, so the next entry is asked again despite max_events
        // 1.
        answers.get(0).shouldNotifyUser(false);
        moveTo(OUT, () -> delegate.heard.contains("exited:201"));
        moveTo(AT_201, () -> answers.size() == 2);   // the refused event no longer counts
        answers.get(1).shouldNotifyUser(true);
        assertTrue(delegate.heard.toString(), run(() -> posted().size() == 1, 10000));
        moveTo(OUT, () -> delegate.count("exited:201") == 2);
        moveTo(AT_201, () -> delegate.count("entered:201") == 3);
        run(() -> false, 1000);
        assertEquals(2, answers.size());   // now the limit holds

        // A plain recorder that answers no: 2021, limited to one event, is asked on both entries
        // and never fires.
        Recorder refusing = new Recorder();
        refusing.allow = false;
        sdk.getGeofenceManager().setAreaDelegate(refusing);
        moveTo(AT_202, () -> refusing.count("asked:2021") == 1);
        // Moves out without waiting; the next moveTo goes back in and runs until the second ask.
        PlayServicesStandIn.moveTo(OUT[0], OUT[1]);
        moveTo(AT_202, () -> refusing.count("asked:2021") == 2);
        assertFalse(refusing.heard.contains("fired:2021"));
    }

    @Test
    public void userValuesAndIdsGoIntoTheNotificationAsWritten() throws Exception {
        start(demo -> {
            JsonObject action = new JsonObject(), notify = new JsonObject();
            // The placeholders {name} and {ext_id} are filled from the user's properties and id
            // below.
            notify.addProperty("alertTitle", "Hi {name}");
            notify.addProperty("alertBody", "b");
            action.add("notify_user", notify);
            action.addProperty("open_url", "https://www.example.com/u/{ext_id}");
            for (com.google.gson.JsonElement ra : TestProcess.rule(demo, "2011", true).getAsJsonArray("rules_actions")) {
                if (ra.getAsJsonObject().get("id").getAsString().equals("2011")) ra.getAsJsonObject().add("action", action);
            }
        }, false, true);
        sdk.setUserInformation(new ElderexUser() {
            public String userId() { return "u$1"; }
            // The values contain $ and a backslash, which are special in regex replacement
            // strings; the assertions expect them verbatim.
            public java.util.Map<String, String> properties() { return java.util.Map.of("name", "A$1\\"); }
            public java.util.Collection<String> tags() { return List.of(); }
        }, null);
        moveTo(AT_201, () -> !posted().isEmpty());
        assertEquals("Hi A$1\\", titles().get(0));
        // The id replaces {ext_id}, and type=geofence is appended as a query.
        assertEquals("https://www.example.com/u/u$1?type=geofence", delegate.last.notification().webPageUrl());
    }

    @Test
    public void ruleGoesThroughAParcelWithItsIdsAndLimits() {
        com.elderex.sdk.dto.RuleAction data = new com.elderex.sdk.dto.RuleAction();
        data.id = "9";
        data.rule = new com.elderex.sdk.dto.Rule();   // no max distance, no use-rule flag
        data.rule.trigger = "on_entry";
        // At least 2 events within 600 s, with no maximum period and no distance set.
        data.rule.min_events = "2";
        data.rule.min_events_period = "600";
        data.action = new com.elderex.sdk.dto.Action();
        data.action.open_url = "https://www.example.com/";
        com.elderex.sdk.implementation.ElderexRule rule = new com.elderex.sdk.implementation.ElderexRule(data);
        assertEquals(600, rule.antecedant().minimumEventsPeriod());
        assertTrue(rule.antecedant().hasNoMaximumEventsPeriod());
        // A rule with no maximum distance reports -1.0.
        assertEquals(-1.0, rule.antecedant().maxDistanceMediumFar(), 0);
        String text = rule.toString();
        // The parentheses in toString must balance.
        assertEquals(text.chars().filter(c -> c == '(').count(), text.chars().filter(c -> c == ')').count());

        android.os.Parcel parcel = android.os.Parcel.obtain();
        rule.writeToParcel(parcel, 0);
        // Rewinds before reading; the recreated rule must print the same text.
        parcel.setDataPosition(0);
        assertEquals(text, com.elderex.sdk.implementation.ElderexRule.CREATOR.createFromParcel(parcel).toString());   // the generated ids too
        parcel.recycle();
    }

    @Test
    public void globalCounterTrimsOnAFreshDatabaseAndStopsAtZero() throws Exception {
        com.elderex.sdk.counter.GlobalLimitsCounterPersistor counters = com.elderex.sdk.counter.GlobalLimitsCounterPersistor.getInstance(app);
        // Trimming must work before any counter row exists.
        counters.trimOutdatedHistoryElementsOfEventCounter();   // no counter row yet
        com.elderex.sdk.counter.GlobalLimitsCounter global = new com.elderex.sdk.counter.GlobalLimitsCounter();
        assertTrue(counters.increment(global));
        // Decrementing 1 by 3 leaves 0, not -2.
        counters.decrement(global, 3);
        assertEquals(0, counters.getCurrentCounter(global));
    }

    @Test
    public void resetLeavesTheGlobalHistoryOfEventsNoRuleCounted() throws Exception {
        // A global max_events_period of 1 s.
        start(demo -> demo.getAsJsonObject("limits").addProperty("max_events_period", 1), false, true);
        assertTrue(run(() -> app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0).getBoolean("GLOBAL_LIMITS_FETCHED", false), 10000));
        moveTo(AT_201, () -> delegate.count("fired:2011") == 1);
        com.elderex.sdk.counter.GlobalLimitsCounterPersistor counters = com.elderex.sdk.counter.GlobalLimitsCounterPersistor.getInstance(app);
        com.elderex.sdk.counter.GlobalLimitsCounter global = new com.elderex.sdk.counter.GlobalLimitsCounter();
        // One global increment made directly, not by any rule.
        assertTrue(counters.increment(global));
        sdk.resetAllEventsCounters();   // takes back 2011's event; the rules that counted none take back nothing
        // 2011's event plus the direct increment make 2; the reset takes back 2011's one, leaving
        // 1.
        assertTrue(run(() -> {
            try { return counters.getCurrentCounter(global) == 1; } catch (Exception e) { throw new AssertionError(e); }
        }, 5000));
        Thread.sleep(1500);
        counters.trimOutdatedHistoryElementsOfEventCounter();   // the event left has run out of its 1 s period
        // After the 1.5 s sleep, the remaining entry is older than 1 s, and trimming takes the
        // counter from 1 to 0.
        assertEquals(0, counters.getCurrentCounter(global));
    }
}
