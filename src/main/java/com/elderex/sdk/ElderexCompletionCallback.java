package com.elderex.sdk;

/**
 * Interface for asynchronous action callbacks.
 * 
 */
public interface ElderexCompletionCallback {

    /**
     * Fired when it is notified a success.
     */
    void onSuccess();

    /**
     * Fired when it is notified an error.
     *
     * @param errorMessage error message.
     */
    void onError(final String errorMessage);
}
