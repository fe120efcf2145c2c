package com.elderex.sdk;

import android.os.Parcelable;

/**
 * Interface for iBeacon region model.
 * 
 */
public interface ElderexBeaconRegion extends Parcelable, ElderexArea {
	
	/**
	 * The UUID.
     *
     * @return identifier.
     */
	String proximityUUID();

    /**
     * The major.
     *
     * @return major.
     */
	Integer major();

    /**
     * The minor.
     *
     * @return minor.
     */
	Integer minor();
}
