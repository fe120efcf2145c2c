package com.elderex.sdk;

/**
 * The Elderex Geofence Event contains data about the geofence and the rule fired.
 */
public interface ElderexGeofenceEvent extends ElderexEvent {
    /**
     * The Elderex geofence that triggered this events
     */
    ElderexGeofence geofence();
}
