package com.elderex.sdk;

import android.location.Location;

import java.net.URL;

/**
 * Interface for receiving events related to area.
 * 
 */
public interface ElderexAreaDelegate {

    /**
     * From  {@link #statusChanged(int)}
     */
    static final public int SERVICE_UNAVAILABLE = 0;

    /**
     * From  {@link #statusChanged(int)}
     */
    static final public int SERVICE_STARTED = 1;

    /**
     * From  {@link #statusChanged(int)}
     */
    static final public int SERVICE_STOPPED = 2;

    /**
     * From  {@link #statusChanged(int)}
     */
    static final public int SERVICE_STARTING = 3;

    /**
     * Called when the status of the service changes.
     *
     * @param status One of the SERVICE_* values.
     */
    public boolean statusChanged(int status);

    /**
     * Called when position changes.
     *
     * @param newLocation Current position.
     */
    void positionChanged(Location newLocation);

    /**
     * Called when an area is entered.
     *
     * @param area Entered area.
     */
    void areaEntered(ElderexArea area);

    /**
     * Called when an area is exited.
     *
     * @param area Exited area.
     */
    void areaExited(ElderexArea area);


    /**
     * Called when the server is to be notified.
     *
     * @param serverUrl Server notification URL.
     */
    boolean notifyServer(final URL serverUrl);
    /**
     * Called if the associated rule has a message that must notify the user.
     *
     * @param event Triggered event.
     *
     * @return YES to trigger the user notification.
     */
    boolean shouldNotifyUserForEvent(ElderexEvent event);

    /**
     * Called at any “enter” or “exit” event that fires a rule.
     *
     * @param event Triggered event.
     */
    void ruleFiredForEvent(ElderexEvent event);

    /**
     * Called when the user is notified for an event.
     *
     * @param event Triggered event.
     */
    void notifyUserForEvent(ElderexEvent event);

    /**
     * Called when user responds to notification.
     *
     * @param event Triggered event.
     * @param actionIdentifier Identifier of the triggered action.
     */
    void notificationActionTriggeredForEvent(ElderexEvent event, final String actionIdentifier);
}
