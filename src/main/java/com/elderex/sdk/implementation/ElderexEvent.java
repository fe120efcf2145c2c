package com.elderex.sdk.implementation;

import com.elderex.sdk.ElderexNotification;

import java.util.Date;

/**
 * Represents an event that can happen in an area.
 */
public abstract class ElderexEvent implements com.elderex.sdk.ElderexEvent {


    //  Private variables

    /**
     * The kind of the event.
     */
    int kindCode;

    /**
     * The triggered area.
     */
    ElderexArea eventArea;

    /**
     * The triggered notification.
     */
    ElderexNotification eventNotification;

    /**
     * The triggered rule.
     */
    ElderexRule eventRule;

    /**
     * When was the event triggered?
     */
    protected Date createdAt;

    // Properties and getters

    /**
     * The kind of the event.
     */
    public int eventKind() {
        return kindCode;
    }

    /**
     * The area triggering the event.
     */
    public ElderexArea area() {
        return eventArea;
    }

    /**
     * The rule triggered when the event occurred.
     */
    public ElderexRule rule () {
        return eventRule;
    }

    /**
     * The notification of this event.
     */
    public ElderexNotification notification() {
        return eventNotification;
    }

    /**
     * Sets the notification.
     * @param newNotification The new notification.
     */
    public void setNotification(ElderexNotification newNotification) {
         // Only the notification changes; kind, rule and area stay as constructed.
         eventNotification = newNotification;
    }

    public int eventCount () {
        // The count is kept by the area, keyed by this event's rule and kind. The area must be
        // non-null, and the rule is null for geofence events built without one.
        return eventArea.getEventCount(eventRule, kindCode);
    }

    public Date timestamp () {
         // Returns the stored Date itself, so a caller mutating it changes this event's timestamp.
         return createdAt;
    }

}
