package com.elderex.sdk;

/**
* Elderex Mesh Manager protocol definition.
*/
public interface ElderexMeshManager {
	
	/** The method was successful. */
	public static final int MESH_MESSAGE_STATUS_OK = 0;
	/** The method failed. */
	public static final int MESH_MESSAGE_STATUS_FAIL = 1;
	/** The method failed with timeout. */
	public static final int MESH_MESSAGE_STATUS_FAIL_TIMEOUT = 2;
	/** No mesh available. */
	public static final int MESH_MESSAGE_STATUS_FAIL_NO_MESH = 3;
	
	/**
	 * Start ElderexMeshManager and related services
	 */
	public void start();
	/**
	 * Stop ElderexMeshManager and related services
	 */
	public void stop();

	/**
	 * Send payload to the Mesh network.
	 * @param payload  The payload to be sent.
	 * @param timeoutInMillis  The timeout in milliseconds.
	 */
	public void sendMeshMessage(String payload, Integer timeoutInMillis);
	
	/**
	 * Send payload to device with specific destination in Mesh network.
	 * @param payload  The payload to be sent.
	 * @param timeoutInMillis  The timeout in milliseconds.
	 * @param desinationId Id of the destination device
	 */	
	public void sendMeshMessage(String payload, Integer timeoutInMillis, String desinationId);
	
	/**
	 * Sets the delegate whose onSendMeshMessage receives the status of each sendMeshMessage call,
	 * as one of the MESH_MESSAGE_STATUS codes declared above.
	 */
	public void setMeshDelegate(ElderexMeshDelegate meshDelegate);
	/**
	 * Returns the delegate that status reports go to.
	 */
	public ElderexMeshDelegate meshDelegate();
}
