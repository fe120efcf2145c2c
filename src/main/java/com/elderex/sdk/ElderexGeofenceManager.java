package com.elderex.sdk;

import com.elderex.sdk.obfuscated.GeofenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager for geofences.
 * 
 */
public class ElderexGeofenceManager extends ElderexAreaManager{

	/**
	 * Same object as the superclass implementation, typed for geofence access.
	 */
	private GeofenceManager geofenceImplementation;
	private static ElderexGeofenceManager instance;
	/*
	 * Constructors
	 */
	
	/**
	 * Default constructor.
     *
     * @param managerImplementation Interface for geofence manager.
     */
	private ElderexGeofenceManager(GeofenceManager managerImplementation){
		super(managerImplementation);
		geofenceImplementation = managerImplementation;
	}
	
	/*
	 * Public methods
	 */
	
	/**
	 * Static accessor.
	 * @param managerImplementation Interface to geofence manager.
	 * @return thread-safe singleton instance
	 */
	public static synchronized ElderexGeofenceManager getInstance(GeofenceManager managerImplementation) {
	    // Only the first call's argument is used. Later calls return the existing instance.
	    if (instance == null) {
	        synchronized (ElderexGeofenceManager.class) {
	            if (instance == null) {
	                instance = new ElderexGeofenceManager(managerImplementation);
	            }
	        }
	    }
	    return instance;
	}
	
	/**
	 * Returns all the geofences that the user is tracking.
     *
     * @return Geofence array.
     */
	public List<ElderexGeofence> geofences(){
		// Returns a copy, so changing the list leaves the stored geofences untouched.
		return new ArrayList<ElderexGeofence>(geofenceImplementation.getAreas());
	}
	
	public String managerKey() {
		return "G";
	}
}
