/*
 * Declares the callbacks a beacon-region client implements: service status changes, location
 * updates, region entry and exit, and server and user notification decisions for region events.
 */
package com.elderex.sdk;

import android.location.Location;

import java.net.URL;

public interface ElderexBeaconRegionDelegate {
    /**
     * Status codes are plain ints rather than an enum, so nothing restricts the value
     * statusChanged receives to the three defined here.
     */
    public static final int SERVICE_UNAVAILABLE = 0;
	public static final int SERVICE_STARTED = 1;
	public static final int SERVICE_STOPPED = 2;

	public boolean statusChanged(int newStatus);
	
	public void positionChanged(Location newLocation);
	
	public void areaEntered(ElderexBeaconRegion region);
	public void areaExited(ElderexBeaconRegion region);
	
	public boolean notifyServer(URL url);
	public void ruleFiredForEvent(ElderexBeaconRegionEvent event);
	public boolean notifyUserForEvent(ElderexBeaconRegionEvent event);
}
