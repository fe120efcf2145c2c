package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.elderex.sdk.service.ElderexService;
import com.elderex.stubs.AndroidHost;
import com.elderex.stubs.BackendStub;
import com.elderex.stubs.PlayServicesStandIn;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesStandIn.Util.class, PlayServicesStandIn.Builder.class, PlayServicesStandIn.Client.class,
        PlayServicesStandIn.Fused.class, PlayServicesStandIn.Geofencing.class})
public class GeofenceJobsTest {
    // A position outside both demo areas, so the first move into an area is a real entry: the
    // start test finds area 201 not active.
    private static final double OUT_LAT = 52.50, OUT_LNG = 13.38;
    private BackendStub backend;
    private Application app;
    private ElderexSDK sdk;
    private ElderexService service;
    private ElderexGeofenceManager geo;
    // Recording delegate whose lists the assertions read.
    private final Recorder delegate = new Recorder();
    // Increased before each hand-over, so every intent passed to onStartCommand gets a new start
    // id.
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestProcess.reset();
        PlayServicesStandIn.reset();
        PlayServicesStandIn.moveTo(OUT_LAT, OUT_LNG);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AndroidHost.nameNetworks(app);
        backend = BackendStub.start();
        sdk = ElderexSDK.getSharedInstance(app, backend.baseUrl());
        // The service is created after the SDK instance and kept, so tests can pass intents to it
        // directly.
        service = AndroidHost.bindElderexService(app).create().get();
        sdk.setNamespace("demo");
        geo = sdk.getGeofenceManager();
        geo.setAreaDelegate(delegate);
    }

    @After
    public void tearDown() {
        // Stops the manager and pumps 300 ms, so unregistering can run before the SDK is released.
        geo.stop();
        pump(() -> false, 300);
        sdk.release();
        backend.stop();
    }

    /** Runs the host, handing the service the intents the SDK started, until the condition holds. */
    private boolean pump(BooleanSupplier done, long millis) {
        try {
            // Passes the service to TestProcess.waitFor, so started intents are handed over while
            // the clock runs; an interrupt is rethrown unchecked so that callers need not declare
            // it.
            return TestProcess.waitFor(app, service, millis, done);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void handStartedIntents() {
        // Drains every service start queued on the shadow application and hands each one to the
        // service without advancing the clock.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    private void startAndRegister() {
        assertTrue(geo.start());
        assertTrue(pump(() -> PlayServicesStandIn.geofences().keySet().containsAll(List.of("201", "202", "0")), 20000));
    }

    private ElderexGeofence stored(String id) {
        // Linear search of the manager's stored list; returns null when no area has the id.
        for (ElderexGeofence g : geo.geofences()) {
            if (g.id().equals(id)) {
                return g;
            }
        }
        return null;
    }

    @Test
    public void startFetchesStoresAndRegistersGeofences() {
        startAndRegister();
        assertTrue(geo.isMonitoring());
        assertTrue(backend.requests().stream().anyMatch(r -> r.contains("/u_geofences/query.json")));
        // Two stored areas but three registered fences, because region "0" is not among the stored
        // ones.
        assertEquals(2, geo.geofences().size());
        assertTrue(geo.areaIsMonitored(stored("201")));
        assertFalse(geo.areaIsActive(stored("201")));
        assertEquals(2, geo.getNumberOfRules());
        // Area 201 is registered with radius 150, checked within 0.1.
        assertEquals(150f, PlayServicesStandIn.geofences().get("201").getRadius(), 0.1f);
        // Both position getters report the start point set in setUp.
        assertEquals(OUT_LAT, geo.currentPosition().getLatitude(), 1e-9);
        assertEquals(OUT_LNG, geo.getLastKnownPosition().getLongitude(), 1e-9);
        assertTrue(delegate.statuses.contains(ElderexAreaDelegate.SERVICE_STARTED));
    }

    @Test
    public void movingFarFetchesAndRegistersAgain() {
        startAndRegister();
        PlayServicesStandIn.moveTo(53.55, 9.99);
        // The latitude is compared exactly, so region "0" has to be registered again at 53.55
        // itself.
        assertTrue(pump(() -> PlayServicesStandIn.geofences().get("0").getLatitude() == 53.55, 20000));
        assertEquals(53.55, delegate.positions.get(delegate.positions.size() - 1).getLatitude(), 1e-9);
        assertTrue(backend.requests().stream().filter(r -> r.contains("/u_geofences/query.json")).count() >= 2);
    }

    @Test
    public void entryReachesDelegateAndRules() {
        startAndRegister();
        // Coordinates inside area 201.
        PlayServicesStandIn.moveTo(52.521918, 13.413215);
        assertTrue(pump(() -> delegate.entered.contains("201") && !delegate.fired.isEmpty(), 20000));
        assertTrue(geo.areaIsActive(stored("201")));
        // The first rule fired on entering 201 is 2011.
        assertEquals("2011", delegate.fired.get(0));
    }

    @Test
    public void exitReachesDelegateAndRules() {
        startAndRegister();
        PlayServicesStandIn.moveTo(52.521918, 13.413215);
        assertTrue(pump(() -> delegate.entered.contains("201"), 20000));
        // Leaving 201 fires rule 2012, which makes the backend record a notify call; the exit
        // latitude 52.5230 comes back in that call's query as "52.523".
        PlayServicesStandIn.moveTo(52.5230, 13.4200);
        assertTrue(pump(() -> delegate.exited.contains("201") && !backend.notifyCalls().isEmpty(), 20000));
        assertEquals("2012", backend.notifyCalls().get(0).get("rule_id").getAsString());
        assertEquals("52.523", backend.notifyCalls().get(0).getAsJsonObject("query").get("lat").getAsString());
        assertFalse(geo.areaIsActive(stored("201")));
    }

    @Test
    public void transitionWithoutGeofenceListIsDropped() {
        startAndRegister();
        // A hand-built transition intent with the transition extra but no geofence list, so there
        // is nothing to resolve to an area.
        service.onStartCommand(new Intent(app, ElderexService.class).setAction(ElderexService.ACTION_GEOFENCE_TRANSITION)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER), 0, ++startId);
        pump(() -> false, 300);
        assertTrue(delegate.entered.isEmpty());
    }

    @Test
    public void unknownGeofenceIdIsDropped() {
        startAndRegister();
        // Reuses the PendingIntent registered for 201, so the unknown fence's transition arrives
        // by the same path.
        PendingIntent intent = PlayServicesStandIn.intentOf("201");
        Geofence unknown = new Geofence.Builder().setRequestId("999").setCircularRegion(52.4, 13.2, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        LocationServices.GeofencingApi.addGeofences(null, new GeofencingRequest.Builder().addGeofence(unknown).build(), intent);
        PlayServicesStandIn.moveTo(52.4, 13.2);
        pump(() -> false, 500);
        assertTrue(delegate.entered.isEmpty());
        assertTrue(delegate.fired.isEmpty());
    }

    @Test
    public void stopUnregistersGeofences() {
        startAndRegister();
        geo.stop();
        assertTrue(pump(() -> PlayServicesStandIn.geofences().isEmpty(), 20000));
        assertFalse(geo.isMonitoring());
        assertTrue(delegate.statuses.contains(ElderexAreaDelegate.SERVICE_STOPPED));
    }

    @Test
    public void geofencesExpireAtTheZoneEndAndTheExitRegionNever() {
        startAndRegister();
        // the demo zones end 2030-12-31T23:59:59Z; the expiration time counts from elapsedRealtime
        long left = Instant.parse("2030-12-31T23:59:59Z").toEpochMilli() - System.currentTimeMillis();
        // The one-day tolerance (86400000 ms) absorbs the gap between the SDK's clock reads and
        // the ones made here.
        assertEquals(SystemClock.elapsedRealtime() + left, PlayServicesStandIn.geofences().get("201").getExpirationTime(), 86400000);
        assertEquals(Geofence.NEVER_EXPIRE, PlayServicesStandIn.geofences().get("0").getExpirationTime());
    }

    @Test
    public void stopWhileConnectingRegistersNothing() {
        assertTrue(geo.start());
        // At most 50 rounds; each round hands over the pending service intents, then runs one
        // main-looper task, and the loop stops once SERVICE_STARTED is heard.
        for (int i = 0; i < 50 && !delegate.statuses.contains(ElderexAreaDelegate.SERVICE_STARTED); i++) {
            handStartedIntents();
            shadowOf(Looper.getMainLooper()).runOneTask(); // until the connect has started, not finished
        }
        geo.stop();
        handStartedIntents();
        pump(() -> false, 1000);
        assertTrue(PlayServicesStandIn.geofences().isEmpty());
    }

    @Test
    public void geofencingErrorThirteenIsLabelledUnspecified() {
        // An intent carrying only gms_error_code 13 and no transition; the manager's log line must
        // call it an unspecified error.
        service.onStartCommand(new Intent(app, ElderexService.class).setAction(ElderexService.ACTION_GEOFENCE_TRANSITION)
                .putExtra("gms_error_code", 13), 0, ++startId);
        assertTrue(ShadowLog.getLogsForTag("elderex.ElderexGeofenceManager").stream().anyMatch(l -> l.msg.contains("unspecified error")));
    }

    @Test
    public void startWithoutPlayServicesReportsUnavailable() {
        // With SERVICE_MISSING reported, start returns false at once.
        PlayServicesStandIn.availability = ConnectionResult.SERVICE_MISSING;
        assertFalse(geo.start());
        pump(() -> false, 300);
        assertFalse(geo.isMonitoring());
        // The delegate hears exactly one status, SERVICE_UNAVAILABLE, and region "0" is never
        // registered.
        assertEquals(List.of(ElderexAreaDelegate.SERVICE_UNAVAILABLE), delegate.statuses);
        assertNull(PlayServicesStandIn.geofences().get("0"));
    }

    // Records statuses, positions, area ids and fired rule ids in call order, and answers yes to
    // every status, server-notify and user-notify question.
    static final class Recorder implements ElderexAreaDelegate {
        final List<Integer> statuses = new ArrayList<>();
        final List<Location> positions = new ArrayList<>();
        final List<String> entered = new ArrayList<>(), exited = new ArrayList<>(), fired = new ArrayList<>();

        public boolean statusChanged(int status) { statuses.add(status); return true; }
        public void positionChanged(Location l) { positions.add(l); }
        public void areaEntered(ElderexArea area) { entered.add(area.id()); }
        public void areaExited(ElderexArea area) { exited.add(area.id()); }
        public boolean notifyServer(URL url) { return true; }
        public boolean shouldNotifyUserForEvent(ElderexEvent event) { return true; }
        public void ruleFiredForEvent(ElderexEvent event) { fired.add(event.rule().id()); }
        public void notifyUserForEvent(ElderexEvent event) { }
        public void notificationActionTriggeredForEvent(ElderexEvent event, String action) { }
    }

    @Test
    public void customEventHandlingDelegateConsumesEventAndActionIsLoggedOnce() {
        // a custom event-handling delegate: the recorder's answers, and it keeps the listener handed with each event
        List<ElderexAreaDelegateEventHandlingResponseListener> handed = new ArrayList<>();
        // A dynamic proxy implements the custom event-handling interface: the two-argument
        // notifyUserForEvent is intercepted to keep its listener, and every other call is
        // forwarded to the recorder by reflection.
        geo.setAreaDelegate((ElderexAreaDelegate) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ElderexCustomEventHandlingAreaDelegate.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notifyUserForEvent") && args.length == 2) {
                        handed.add((ElderexAreaDelegateEventHandlingResponseListener) args[1]);
                        return null;
                    }
                    return method.invoke(delegate, args);
                }));
        geo.setEnableAutomaticUserNotificationSending(false); // the delegate shows the event
        startAndRegister();
        PlayServicesStandIn.moveTo(52.521918, 13.413215);
        assertTrue(pump(() -> !handed.isEmpty(), 20000));
        // eventConsumed(true) is called twice on one listener, and the final check expects a
        // single notify_user item, so the second call must not log again.
        handed.get(0).eventConsumed(true);
        handed.get(0).eventConsumed(true);
        pump(() -> false, 300); // the log items are appended on their own threads
        sdk.setEventLogPeriod(1); // the upload loop restarts and uploads at once
        assertTrue(pump(() -> backend.logs("demo").toString().contains("notify_user"), 10000));
        // Exactly one notify_user item in the demo namespace's uploaded log.
        assertEquals(1, backend.logs("demo").stream().filter(item -> item.toString().contains("notify_user")).count());
    }
}
