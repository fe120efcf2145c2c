/*
 * Sets up the SDK as a host app would and prints what its delegate callbacks report. onCreate gets
 * the shared SDK instance for the base URL passed in the start intent and sets the namespace. It
 * sends the user's id, properties and tags, and makes this activity the area delegate of both the
 * beacon and geofence managers. It starts the geofence manager, then tunes the beacon manager and
 * starts it last. Every delegate callback prints one line through print, and areaExited also
 * counts exits, which a driver can read along with sdk.
 */
package com.elderex.example;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexBeacon;
import com.elderex.sdk.ElderexBeaconRegion;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.ElderexEvent;
import com.elderex.sdk.ElderexRangedBeaconsNotifier;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.ElderexUser;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The example app: uses the SDK as an app would, and prints what its delegate hears.
 */
public class ExampleActivity extends Activity implements ElderexAreaDelegate {
    /**
     * Intent extra key whose string value onCreate passes to getSharedInstance as the backend base
     * URL.
     */
    public static final String EXTRA_BASE_URL = "baseUrl";

    ElderexSDK sdk;
    /**
     * Incremented once for each areaExited call from either manager, and never reset.
     */
    int exits;

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sdk = ElderexSDK.getSharedInstance(this, getIntent().getStringExtra(EXTRA_BASE_URL));
        sdk.setNamespace("demo");
        sdk.setUserInformation(new ElderexUser() {
            public String userId() { return "example-user-1"; }
            public Map<String, String> properties() { return Collections.singletonMap("plan", "gold"); }
            public Collection<String> tags() { return Arrays.asList("vip", "newsletter"); }
        }, new ElderexCompletionCallback() {
            public void onSuccess() { print("user information sent"); }
            public void onError(String errorMessage) { print("user information failed: " + errorMessage); }
        });
        // The same delegate object serves both managers, so name() must handle geofences and
        // beacon regions alike.
        sdk.getBeaconManager().setAreaDelegate(this);
        sdk.getGeofenceManager().setAreaDelegate(this);
        sdk.getGeofenceManager().start();
        sdk.setRegionExitMinDelay(0);
        sdk.getBeaconManager().setBeaconLifeTimeMillis(15000);
        sdk.getBeaconManager().setRangedBeaconsNotifier(new ElderexRangedBeaconsNotifier() {
            // Text of the last printed scan. Because it starts empty, a first scan with no beacons
            // prints nothing, and after that only a changed description prints.
            String last = "";

            public void didRangeBeacons(List<? extends ElderexBeacon> beacons) {
                StringBuilder ranged = new StringBuilder();
                for (ElderexBeacon beacon : beacons) {
                    // For example, major 100, minor 1, distance 1.234 and proximity 2 append "
                    // 100/1 at 1.2 m (proximity 2)".
                    ranged.append(String.format(" %d/%d at %.1f m (proximity %d)", beacon.getMajor(), beacon.getMinor(),
                            beacon.getDistance(), beacon.getProximity()));
                }
                // Distance is formatted to one decimal, so only changes visible at that precision
                // reprint. An empty scan after beacons were seen prints " none".
                if (!ranged.toString().equals(last)) {
                    last = ranged.toString();
                    print("ranged beacons:" + (beacons.isEmpty() ? " none" : last));
                }
            }
        });
        sdk.getBeaconManager().start();
    }

    /**
     * Uses the area's own name when it has one or when it is not a beacon region, even if that
     * name is null. An unnamed beacon region with major 100 and minor 1 becomes "beacon 100/1".
     */
    static String name(ElderexArea area) {
        return area.name() != null || !(area instanceof ElderexBeaconRegion) ? area.name()
                : "beacon " + ((ElderexBeaconRegion) area).major() + "/" + ((ElderexBeaconRegion) area).minor();
    }

    /**
     * Any kind other than ENTERED reads as "exit". A rule, when present, adds its id, as in "entry
     * of beacon 100/1, rule 7".
     */
    static String describe(ElderexEvent event) {
        return (event.eventKind() == ElderexEvent.ENTERED ? "entry" : "exit") + " of " + name(event.area())
                + (event.rule() != null ? ", rule " + event.rule().id() : "");
    }

    public boolean statusChanged(int status) {
        print("status changed: " + status);
        return true;
    }

    public void positionChanged(Location newLocation) {
        print("position: " + newLocation.getLatitude() + ", " + newLocation.getLongitude());
    }

    public void areaEntered(ElderexArea area) {
        print("area entered: " + name(area));
    }

    public void areaExited(ElderexArea area) {
        exits++;
        print("area exited: " + name(area));
    }

    public boolean notifyServer(java.net.URL serverUrl) {
        print("notify server: " + serverUrl);
        return true;
    }

    /**
     * Returns true for every event, after printing the decision.
     */
    public boolean shouldNotifyUserForEvent(ElderexEvent event) {
        print("should notify user: " + describe(event) + " -> yes");
        return true;
    }

    public void ruleFiredForEvent(ElderexEvent event) {
        print("rule fired: " + describe(event));
    }

    public void notifyUserForEvent(ElderexEvent event) {
        print("notify user: " + describe(event));
    }

    public void notificationActionTriggeredForEvent(ElderexEvent event, String actionIdentifier) {
        print("notification action " + actionIdentifier + " for: " + describe(event));
    }
}
