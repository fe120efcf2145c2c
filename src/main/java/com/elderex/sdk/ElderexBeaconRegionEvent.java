package com.elderex.sdk;

import android.os.Parcelable;

/**
 * Interface for beacon region event.
 * 
 */
public interface ElderexBeaconRegionEvent extends Parcelable, ElderexEvent {
	/**
	 * The iBeacon that triggered this beacon region event.
     * 
     * @return beacon.
     */
	ElderexBeacon beacon();

    /**
     * The area where this event is happening.
     * 
     * @return area.
     */
	ElderexBeaconRegion beaconRegion();
}
