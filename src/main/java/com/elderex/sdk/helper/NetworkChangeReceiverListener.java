package com.elderex.sdk.helper;

/**
 * Told by NetworkChangeReceiver whether the device has a connected network.
 */
public interface NetworkChangeReceiverListener {
	void onNetworkChange(boolean isOnline);
}
