package com.elderex.sdk;

import android.os.Parcelable;

import com.google.android.gms.location.Geofence;

/**
 * Interface for Geofences.
 * 
 */
public interface ElderexGeofence extends Parcelable, ElderexArea {
	
	/**
	 * A double value representing the latitude of the geofence's center, in degrees.
     *
     * @return latitude.
     *
     */
	double centerLatitude();

    /**
     * A double value representing the longitude of the geofence's center, in degrees.
     *
     * @return longitude.
     */
	double centerLongitude();

    /**
     * The radius of the geofence circle, in meters.
     *
     * @return radius.
     */
	double radius();
	
	/**
	 * Retrieves the associated Google Geofence in Google Play Services.
     *
     * @return Native geofence instance.
     */
	Geofence nativeGeofence();
}
