/*
 * Relays the Play services result of removing geofences by request ID to the geofence manager,
 * tagged with a callback name and an action description. The callback for removal by PendingIntent
 * does nothing.
 */
package com.elderex.sdk.implementation;

import android.app.PendingIntent;

import com.google.android.gms.location.LocationClient;

final class RemoveGeofencesResultListener implements LocationClient.OnRemoveGeofencesResultListener {
    private ElderexGeofenceManager manager;

    RemoveGeofencesResultListener(ElderexGeofenceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
        // This uses the same manager method as the add listener with different labels, so add and
        // remove results share one completion path.
        manager.onOperationCompleted("onRemoveGeofencesByRequestIdsResult", "removing geofences", statusCode, geofenceRequestIds);
    }

    @Override
    public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
        // We should never get this, we don't unregister geofences with a PendingIntent
    }
}
