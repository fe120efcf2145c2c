/*
 * Drives the example activity end to end under Robolectric against a local backend and prints each
 * step's outcome. It prepares the host: networks, Bluetooth, location permission and position, a
 * bound service and a deep-link filter. It then launches the activity with the backend's base URL
 * and idles through AndroidHost.run until a condition holds or its bound passes. The phases run in
 * order: initial fetch and registration, entering and leaving a geofence with a notification tap,
 * two beacon readings followed by silence, then a log upload. Each phase reads state the earlier
 * ones left, such as notification counts and activity.exits.
 */
package com.elderex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.elderex.sdk.ElderexBeaconRegion;
import com.elderex.sdk.ElderexGeofence;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.service.ElderexService;
import com.elderex.stubs.AndroidHost;
import com.elderex.stubs.BackendStub;
import com.elderex.stubs.BleRadio;
import com.elderex.stubs.PlayServicesStandIn;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Runs the example app under Robolectric and does the host's part, no more: starts the backend
 * stand-in, starts the example, delivers the intents Android would deliver, moves the device,
 * idles the main looper, and prints what came back. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesStandIn.Util.class, PlayServicesStandIn.Builder.class, PlayServicesStandIn.Client.class,
        PlayServicesStandIn.Fused.class, PlayServicesStandIn.Geofencing.class})
public class ExampleRunner {

    // Proximity UUID shared by both beacons advertised in the beacon phase.
    static final String DEMO_UUID = "3d4f13b4-d1fd-4049-80e5-d3edcc840b69";

    // Every notification the shadow NotificationManager has recorded so far. Later phases pick out
    // the newer ones by index, starting from a count saved earlier.
    static List<Notification> posted(Application app) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void run() throws Exception {
        BackendStub backend = BackendStub.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            AndroidHost.nameNetworks(app);
            BleRadio.enable(app);
            // Without this grant, the geofence manager gets a null last location on API 23 and
            // above and adds no geofences.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            PlayServicesStandIn.moveTo(52.50, 13.38);
            ServiceController<ElderexService> controller = AndroidHost.bindElderexService(app);
            // The example app opens its own deep links (what its manifest would declare).
            ComponentName offers = new ComponentName(app, ExampleActivity.class);
            IntentFilter deepLinks = new IntentFilter(Intent.ACTION_VIEW);
            deepLinks.addCategory(Intent.CATEGORY_DEFAULT);
            deepLinks.addDataScheme("elderexdemo");
            // Registering the activity and its filter lets a VIEW intent with the elderexdemo
            // scheme resolve to ExampleActivity.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(offers);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(offers, deepLinks);

            Intent start = new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_BASE_URL, backend.baseUrl());
            // setup() runs the activity through create, start and resume, so onCreate configures
            // and starts the SDK here, before the service is created below.
            ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class, start).setup();
            ExampleActivity activity = screen.get();
            ElderexService service = controller.create().get();
            // Idles until the backend has a registered user, geofence "201" is registered with the
            // location services shadow and a BLE scan callback exists, or until the 20000 bound
            // passes.
            AndroidHost.run(app, service, () -> !backend.users().isEmpty()
                    && PlayServicesStandIn.geofences().containsKey("201") && !BleRadio.callbacks().isEmpty(), 20000);
            for (JsonObject user : backend.users()) {
                ExampleActivity.print("server registered user: " + user);
            }
            // The limits are read straight from the SDK database rather than through the SDK.
            for (GlobalLimitsCounter limits : new DbHelper(app).getDao(GlobalLimitsCounter.class).queryForAll()) {
                ExampleActivity.print("limits fetched: max " + limits.getMaximumEventCount() + " events per "
                        + limits.getMaximumEventsPeriod() + " s");
            }
            for (ElderexGeofence geofence : activity.sdk.getGeofenceManager().geofences()) {
                ExampleActivity.print("geofence fetched: " + geofence.id() + " " + geofence.name() + " at "
                        + geofence.centerLatitude() + ", " + geofence.centerLongitude() + " r " + geofence.radius() + " km");
            }
            for (ElderexBeaconRegion region : activity.sdk.getBeaconManager().beaconRegions()) {
                ExampleActivity.print("beacon region fetched: " + region.id() + " " + region.name() + " "
                        + region.proximityUUID() + " major " + region.major() + " minor " + region.minor());
            }

            ExampleActivity.print("-- the user leaves the app and walks into Alexanderplatz");
            // Pausing and stopping the screen before the move puts the app in the background by
            // the time the geofence is entered.
            screen.pause().stop();
            AndroidHost.appInBackground(app);
            PlayServicesStandIn.moveTo(52.521918, 13.413215);
            // Waits for the first notification posted after the move into the geofence.
            AndroidHost.run(app, service, () -> !posted(app).isEmpty(), 10000);
            for (Notification notification : posted(app)) {
                ExampleActivity.print("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
                ExampleActivity.print("-- the user taps it");
                // Sending the content intent plays the tap. The false predicate then idles the
                // full 1000 bound, so any started activity is recorded before it is read.
                notification.contentIntent.send();
                AndroidHost.run(app, service, () -> false, 1000);
                Intent opened = shadowOf(app).getNextStartedActivity();
                // A null next activity prints "nothing"; otherwise the opened URI is printed.
                ExampleActivity.print("opened: " + (opened == null ? "nothing" : opened.getData()));
            }

            ExampleActivity.print("-- the device walks away");
            PlayServicesStandIn.moveTo(52.50, 13.38);
            // Waits until the activity has counted at least one exit after moving back to the
            // starting position.
            AndroidHost.run(app, service, () -> activity.exits >= 1, 10000);

            ExampleActivity.print("-- two beacons of the store advertise twice (the phone, in the background, scans 10 s then pauses), then fall silent");
            // Count taken before the beacon phase, so only notifications posted from here on are
            // printed below.
            int notified = posted(app).size();
            for (int reading = 0; reading < 2; reading++) {
                BleRadio.advertise(DEMO_UUID, 100, 1, -59, -62);
                BleRadio.advertise(DEMO_UUID, 200, 7, -59, -75);
                // Each reading idles the full 11000 bound, longer than the 10 s scan described in
                // the printed line.
                AndroidHost.run(app, service, () -> false, 11000);
            }
            AndroidHost.run(app, service, () -> posted(app).size() > notified, 5000);
            for (Notification notification : posted(app).subList(notified, posted(app).size())) {
                ExampleActivity.print("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
            }
            int shown = posted(app).size();
            // exits already reached 1 in the geofence phase, so reaching 3 needs at least two more
            // exits, plus one notification beyond those already shown.
            AndroidHost.run(app, service, () -> activity.exits >= 3 && posted(app).size() > shown, 60000);
            // Each recorded notify call's rule_id and decision fields are printed as JSON values.
            for (JsonObject call : backend.notifyCalls()) {
                ExampleActivity.print("server notified: rule " + call.get("rule_id") + ", decision " + call.get("decision"));
            }
            for (Notification notification : posted(app).subList(shown, posted(app).size())) {
                ExampleActivity.print("notification from the server's answer: " + notification.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
            }

            // The log loop uploads on its period; a new period restarts it with an upload at once.
            activity.sdk.setEventLogPeriod(1);
            // Waits for a "demo" log item whose JSON text contains "open_notif".
            AndroidHost.run(app, service, () -> backend.logs("demo").stream()
                    .anyMatch(item -> item.toString().contains("open_notif")), 10000);
            for (JsonObject item : backend.logs("demo")) {
                ExampleActivity.print("server received log item: " + item.get("data"));
            }
        } finally {
            // Runs even when a wait or a print throws, so the backend is stopped before the test
            // ends.
            backend.stop();
        }
    }
}
