package com.elderex.sdk;

/**
 * This interface is intended for use by application developer in circunstances when application is
 * responsible of handling custom notifications for events.
 */
public interface ElderexAreaDelegateEventHandlingResponseListener {

    /**
     * Method that will be called once the event is consumed by the delegate.
     * @param success <code>true</code> if handling the event was successful
     */
    void eventConsumed(boolean success);

}
