package com.elderex.mesh;

import com.elderex.sdk.ElderexMeshDelegate;

/**
 * This class provides methods to interact with Elderex Mesh Beacons.
 * It manages the connection, disconnection of Elderex Mesh Beacons and
 * sending mesh messages to them.
 */
public interface ElderexMeshManager {


    /* Defines the statuses of elderex mesh messages */
    int MESH_MESSAGE_STATUS_OK = 0;
    /**
     * Statuses are plain ints from 0 (OK) to 5 with no enum check. Compare against these constants
     * and treat unknown values explicitly.
     */
    int MESH_MESSAGE_STATUS_FAIL = 1;
    int MESH_MESSAGE_STATUS_FAIL_TIMEOUT = 2;
    int MESH_MESSAGE_STATUS_FAIL_NO_MESH = 3;
    /**
     * FAIL_NO_MESH (3) and NO_MESH_NODE (4) are separate codes, so keep them apart when mapping
     * statuses.
     */
    int MESH_MESSAGE_STATUS_NO_MESH_NODE = 4;
    /**
     * This is the highest value. A new status needs a number above 5 so existing values keep their
     * meaning.
     */
    int MESH_MESSAGE_STATUS_TOO_LONG = 5;

    /* Starts the mesh manager */
    void start();

    /* Stops the mesh manager */
    void stop();

    /**
     * Sends a mesh message to a target
     *
     * @param targetBeaconUid UID of the target beacon
     * @param targetId ID of the target mesh node
     * @param message message to send
     */
    void sendMeshMessage(String targetBeaconUid, Integer targetId, String message);

    /**
     * Sends a mesh message to a target
     *
     * @param targetBeaconUid UID of the target beacon
     * @param targetId ID of the target mesh node
     * @param message message to send
     * @param reliable set the message sending to reliable
     */
    void sendMeshMessage(String targetBeaconUid, Integer targetId, String message, boolean reliable);

    /**
     * Sends a mesh message to a target
     *
     * @param targetBeaconUid UID of the target beacon
     * @param targetId ID of the target mesh node
     * @param message message to send
     * @param reliable set the message sending to reliable
     * @param retry retry request from the mesh neighbors
     */
    void sendMeshMessage(String targetBeaconUid, Integer targetId, String message, boolean reliable, boolean retry);

    /* Connects the Mesh client to the closest beacon */
    void connectToClosestBeacon();

    /* Disconnects the Mesh client from the connected beacon */
    void disconnectFromConnectedBeacon();

    /* Sets a delegate to give feedbacks from this manager */
    void setMeshDelegate(ElderexMeshDelegate delegate);

    /* Gets the current registered delegate */
    ElderexMeshDelegate meshDelegate();
}
