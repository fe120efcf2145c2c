package com.elderex.sdk;

/**
 * Answer of an {@link ElderexDelayedCustomEventHandlingAreaDelegate}.
 */
public interface ElderexAreaDelegateNotifyUserForEventCallback {

    /**
     * @param shouldNotifyUser <code>true</code> to notify the user, <code>false</code> to drop the event.
     */
    void shouldNotifyUser(boolean shouldNotifyUser);
}
