/*
 * Forwards the Play services add-geofences result to the geofence manager that created this
 * listener, so that manager handles every add completion.
 */
package com.elderex.sdk.implementation;

import com.google.android.gms.location.LocationClient;

final class AddGeofencesResultListener implements LocationClient.OnAddGeofencesResultListener {
    private ElderexGeofenceManager manager;

    AddGeofencesResultListener(ElderexGeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        // The first two arguments name this callback and the action, so the shared completion
        // method can tell add results from remove results.
        manager.onOperationCompleted("onAddGeofencesResult", "adding geofences", statusCode, geofenceRequestIds);
    }
}
