package com.elderex.sdk;

import android.location.Location;

import java.net.URL;

/**
 * Callbacks for the geofence service: status, location, area entry and exit, and rules. Area
 * callbacks can repeat for an area whose status did not change, so handlers should tolerate
 * repeated calls.
 */
public interface ElderexGeofenceDelegate {

	/**
	 * callback parameter definition for broadcasting 
	 * SERVICE_STARTED - service changes status to START message
	 * SERVICE_STOPPED - service changes status to STOP message
	 * SERVICE_UNAVAILABLE - no reason is given for service unavailability
	 */	
	public static final int SERVICE_UNAVAILABLE = 0;
	/**
	 * statusChanged receives one of these three values, compared by value, so they must stay
	 * distinct. Because SERVICE_UNAVAILABLE is 0, an int status field that was never assigned
	 * reads as unavailable.
	 */
	public static final int SERVICE_STARTED = 1;
	public static final int SERVICE_STOPPED = 2;
	
    /**
     * Triggered after the service status changes.
     * @param status the new service status
     */
	public boolean statusChanged(int status);

    /**
     * Triggered after each location update.
     * @param coordinates The new location coordinates of the device
     */
    public void positionChanged(Location coordinates);

	/**
	 * Notifies that an area was just entered. This callback might receive
	 * numerous notifications advertising the user's position in an area even if its status did not
	 * change.
	 *
	 * @param area Object instance of the Geofence area that was entered.
	 */
	public void areaEntered(ElderexGeofence area);

	/**
	 * Notifies that an area was just quitted. This callback might be
     * called even if the area's status did not change, this callback might receive
     * numerous notifications advertising the user's position in an area even if its status did
     * not change.
	 *
	 * @param area Object instance of the Geofence area that was exited.
	 */
	public void areaExited(ElderexGeofence area);


    /**
     * Notifies whenever a rule was triggered.
     * @param event Object instance with event data.
     */
    public void ruleFiredForEvent(ElderexGeofenceEvent event);

	/********************************************************************************************
	 *
	 * Interface for overriding default Elderex SDK notifications
	 *
	 ********************************************************************************************/

    /**
     * Called to notify the user of a geofence event.
     *
     * @param event elderex geofence event object with accessible data about the event.
     */
    public boolean notifyUserForEvent(ElderexGeofenceEvent event);

	/**
	 * Called with the url to be notified of an area event.
	 * @param url To be notified of any area event relate to server rules
	 */
	public boolean notifyServer(URL url);

}
