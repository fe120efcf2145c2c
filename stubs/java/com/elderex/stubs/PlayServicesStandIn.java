// Stand-in for Google Play services (the app on a phone that the served play-services client
// libraries talk to), which Robolectric does not have: shadows of the entry points the SDK calls.
// It keeps the geofences registered with it and, when the device is moved (moveTo), tells the
// location listener and sends the geofences' PendingIntents with the extras GeofencingEvent reads.
// Not the real Play services. Use: @Config(shadows = {PlayServicesStandIn.Util.class,
// PlayServicesStandIn.Builder.class, PlayServicesStandIn.Client.class,
// PlayServicesStandIn.Fused.class, PlayServicesStandIn.Geofencing.class}).
package com.elderex.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zaag;
import com.google.android.gms.internal.location.zzau;
import com.google.android.gms.internal.location.zzbv;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Imitates Play services for Robolectric tests: shadows route client building, connection, fused
 * location and geofencing calls into static fields that moveTo drives. When the device moves in or
 * out of a registered geofence's circle, that geofence's PendingIntent is sent with the
 * transition, the geofence and the location. The state is shared by every client and every test,
 * and reset clears it.
 */
public final class PlayServicesStandIn {
    /** What isGooglePlayServicesAvailable answers (ConnectionResult codes). */
    public static int availability = ConnectionResult.SUCCESS;
    private static final Map<String, Registered> geofences = new LinkedHashMap<>();
    private static LocationListener listener;
    private static Location location;

    private static final class Registered {
        final Geofence geofence;
        final PendingIntent intent;
        boolean inside;

        Registered(Geofence geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
        }
    }

    private PlayServicesStandIn() {
    }

    /** Forgets geofences, listener and location; Play services available again. */
    public static void reset() {
        availability = ConnectionResult.SUCCESS;
        geofences.clear();
        listener = null;
        location = null;
    }

    /** The geofences registered now, by request id. */
    public static Map<String, Geofence> geofences() {
        Map<String, Geofence> out = new LinkedHashMap<>();
        geofences.forEach((id, r) -> out.put(id, r.geofence));
        return out;
    }

    /** The PendingIntent a geofence was registered with, or null. */
    public static PendingIntent intentOf(String requestId) {
        Registered r = geofences.get(requestId);
        return r == null ? null : r.intent;
    }

    /** Moves the device: the location listener hears it, then entered or exited geofences fire. */
    public static void moveTo(double lat, double lng) {
        location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        if (listener != null) {
            listener.onLocationChanged(location);
        }
        for (Registered r : new ArrayList<>(geofences.values())) {
            boolean inside = isInside(r.geofence);
            if (inside != r.inside) {
                r.inside = inside;
                fire(r, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
            }
        }
    }

    private static boolean isInside(Geofence g) {
        float[] d = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), g.getLatitude(), g.getLongitude(), d);
        return d[0] <= g.getRadius();
    }

    private static void fire(Registered r, int transition) {
        if ((r.geofence.getTransitionTypes() & transition) == 0) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        ((Parcelable) r.geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        parcel.recycle();
        Intent fillIn = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        try {
            r.intent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            geofences.values().remove(r);
        }
    }

    /** A finished call: its callback hears the status on the main looper. */
    private static final class Done extends PendingResult<Status> {
        private final Status status;

        Done(Status status) {
            this.status = status;
        }

        @Override
        public Status await() {
            return status;
        }

        @Override
        public Status await(long time, TimeUnit unit) {
            return status;
        }

        /**
         * Does nothing here, so isCanceled stays false and a posted callback still runs, whereas
         * the real PendingResult marks itself canceled and drops its callback.
         */
        @Override
        public void cancel() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void setResultCallback(ResultCallback<? super Status> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(status));
        }

        /**
         * The timeout is ignored here because the status is already known.
         */
        @Override
        public void setResultCallback(ResultCallback<? super Status> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }

    @Implements(GooglePlayServicesUtil.class)
    public static class Util {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return availability;
        }
    }

    /** build() gives a client of the served library's plain GoogleApiClient class, run by Client. */
    @Implements(GoogleApiClient.Builder.class)
    public static class Builder {
        @RealObject
        private GoogleApiClient.Builder real;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<GoogleApiClient.OnConnectionFailedListener> failedListeners = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks c) {
            callbacks.add(c);
            return real;
        }

        @Implementation
        protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener l) {
            failedListeners.add(l);
            return real;
        }

        @Implementation
        protected GoogleApiClient build() {
            zaag client = new zaag("Play services stand-in");
            Client shadow = Shadow.extract(client);
            shadow.callbacks.addAll(callbacks);
            shadow.failedListeners.addAll(failedListeners);
            return client;
        }
    }

    /** connect() calls onConnected (or onConnectionFailed when unavailable) on the main looper. */
    @Implements(zaag.class)
    public static class Client {
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<GoogleApiClient.OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private boolean connected;

        @Implementation
        protected void connect() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (availability != ConnectionResult.SUCCESS) {
                    for (GoogleApiClient.OnConnectionFailedListener l : new ArrayList<>(failedListeners)) {
                        l.onConnectionFailed(new ConnectionResult(availability));
                    }
                    return;
                }
                connected = true;
                for (GoogleApiClient.ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    c.onConnected(null);
                }
            });
        }

        @Implementation
        protected void disconnect() {
            connected = false;
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected void unregisterConnectionCallbacks(GoogleApiClient.ConnectionCallbacks c) {
            callbacks.remove(c);
        }

        @Implementation
        protected void unregisterConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener l) {
            failedListeners.remove(l);
        }
    }

    /** LocationServices.FusedLocationApi. */
    @Implements(zzau.class)
    public static class Fused {
        @Implementation
        protected Location getLastLocation(GoogleApiClient client) {
            return location;
        }

        /**
         * The request's interval and priority are ignored, and a new listener replaces the old
         * one. Updates come only from moveTo, never on the request's schedule as they would from
         * the real fused provider.
         */
        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener l) {
            listener = l;
            return new Done(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener l) {
            if (listener == l) {
                listener = null;
            }
            return new Done(Status.RESULT_SUCCESS);
        }
    }

    /** LocationServices.GeofencingApi; an initial ENTER trigger fires for a device already inside. */
    @Implements(zzbv.class)
    public static class Geofencing {
        /**
         * Geofences are added even when the client is not connected, which the real API does not
         * allow. Expiration and dwell settings are ignored, so only ENTER and EXIT fire here,
         * through moveTo or the initial trigger.
         */
        @Implementation
        protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
            for (Geofence g : request.getGeofences()) {
                Registered r = new Registered(g, intent);
                geofences.put(g.getRequestId(), r);
                if (location != null && isInside(g)) {
                    r.inside = true;
                    if ((request.getInitialTrigger() & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                        fire(r, Geofence.GEOFENCE_TRANSITION_ENTER);
                    }
                }
            }
            return new Done(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
            geofences.values().removeIf(r -> r.intent.equals(intent));
            return new Done(Status.RESULT_SUCCESS);
        }
    }
}
