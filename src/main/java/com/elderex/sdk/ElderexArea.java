package com.elderex.sdk;

import android.os.Parcelable;

/**
 * Interface for areas.
 * 
 */
public interface ElderexArea extends Parcelable {
    /**
     * Unique identifier of the area.
     *
     * @return identifier.
     */
	String id();
    /**
     * Name of the area.
     *
     * @return name.
     */
	String name();
    /**
     * Address of the area.
     *
     * @return address.
     */
	String address();
    /**
     * Group identifier of the area.
     *
     * @return group identifier.
     */
	String groupId();
    /**
     * Resets the counters of all events for this area.
     */
    void resetAllEventsCounters();
}
