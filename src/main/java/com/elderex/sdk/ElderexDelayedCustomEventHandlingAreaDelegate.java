package com.elderex.sdk;

/**
 * Delegate that decides later whether the user is notified of an event.
 */
public interface ElderexDelayedCustomEventHandlingAreaDelegate extends ElderexAreaDelegate {

    /**
     * Called instead of {@link #shouldNotifyUserForEvent(ElderexEvent)}.
     * @param event Triggered event.
     * @param callback must be called once the decision is taken.
     */
    void shouldNotifyUserForEvent(ElderexEvent event, ElderexAreaDelegateNotifyUserForEventCallback callback);
}
