package com.elderex.sdk;

import android.os.Parcelable;

import java.util.Date;

/**
 * Interface for area event.
 * 
 */
public interface ElderexEvent extends Parcelable {
    /**
     * Value to identify the event as the user enters the area.
     */
	static final int ENTERED = 1;

    /**
     * Value to identify the event as the user exits the area.
     */
	static final int EXITED = 2;
	
	/**
	 * Kind of the event.
	 * 
	 * @return enter or exit event kind.
	 */
	int eventKind();

    /**
     * The area where this event is happening.
     * 
     * @return area.
     */
	ElderexArea area();

    /**
     * The rule fired by this event.
     * 
     * @return rule.
     */
    ElderexRule rule();

    /**
     * User notification.
     *
     * @return notification.
     */
    ElderexNotification notification();

    /**
     * Sets the user notification.
     *
     * @param notif Notification.
     */
    void setNotification(ElderexNotification notif);

	/**
	 * Event count.
     *
	 * @return event count.
	 */
	int eventCount();

    /**
     * Time at which the event takes place.
     * @return time.
     */
    Date timestamp();
}
