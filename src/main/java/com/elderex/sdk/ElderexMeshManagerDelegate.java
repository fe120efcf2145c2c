package com.elderex.sdk;

/**
 * Implement this to be notified each time a mesh message is sent.
 */
public interface ElderexMeshManagerDelegate {

    /**
     * Invoked when a mesh message has been sent.
     * @param messageId The ID of the sent message.
     */
    void onSendMeshMessage(int messageId);
}
