package com.elderex.sdk.helper;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;

/**
 * Helper class used to perform broadcast actions and create geofence
 */
public class LocationHelper {

    /**
     * Create geofence instance with set up coordinates of provided location
     * @param location center of Geofence
     * @return Geofence object
     */
    public static Geofence prepareParentGeofence(Location location) {
        Geofence.Builder builder = new Geofence.Builder();
        // Every geofence built here shares request id "0".
        builder.setRequestId("0");
        //TODO magic number
        builder.setCircularRegion(location.getLatitude(), location.getLongitude(), 100000);

        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        // Fires only when the device leaves that 100 km circle.
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
        return builder.build();
    }

    public static void broadcastError(Exception exception,Context ctx) {
        Intent intent = new Intent();
        // Receivers of this action must read "error" or "errorMsg", depending on the overload
        // used.
        intent.setAction("com.elderex.sdk.error");
        intent.putExtra("error", exception);
        ctx.sendBroadcast(intent);
    }
    public static void broadcastError(String errorMsg,Context ctx) {
        Intent intent = new Intent();
        intent.setAction("com.elderex.sdk.error");
        // The string overload uses key "errorMsg", not "error".
        intent.putExtra("errorMsg", errorMsg);
        ctx.sendBroadcast(intent);
    }
}
