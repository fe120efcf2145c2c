package com.elderex.sdk;

/**
 * Protocol definition for delivering reports about messages sent via Mesh API
 */
public interface ElderexMeshDelegate {

    /**
     * This method is called after processing message sent by sendMeshMessage method<br/>
     * @param status Status of message operation, possible codes:<br/>
     *               MESH_MESSAGE_STATUS_OK<br/>
     *               MESH_MESSAGE_STATUS_FAIL<br/>
     *               MESH_MESSAGE_STATUS_FAIL_TIMEOUT<br/>
     *               MESH_MESSAGE_STATUS_FAIL_NO_MESH
     */
    void onSendMeshMessage(int status);

}
