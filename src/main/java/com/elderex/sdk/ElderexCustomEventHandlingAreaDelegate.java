package com.elderex.sdk;

/**
 * This interface is intended for use by application developer in circunstances when application is
 * responsible of handling custom notifications for events.
 */
public interface ElderexCustomEventHandlingAreaDelegate extends ElderexAreaDelegate {

    /**
     * This method will be called once an event occur and an area is associated to that event. It is
     * a sign to application that it must present the area message and actions to its user. Actions are
     * dependant on the delegate implementation.
     * @param event event that just occurred.
     * @param listener listener which must be called once the event is consumed.
     */
    void notifyUserForEvent(ElderexEvent event, ElderexAreaDelegateEventHandlingResponseListener listener);

}
