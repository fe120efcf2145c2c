/*
 * Turns each connectivity broadcast into one boolean for the listener given at construction: true
 * only when an active network exists and reports itself connected.
 */
package com.elderex.sdk.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A BroadcastReceiver that notifies its listener of network connectivity
 * changes on the device.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	public static final String TAG = NetworkChangeReceiver.class.getSimpleName();
	private NetworkChangeReceiverListener listener;

	/**
	 * The listener must not be null, since onReceive calls it unchecked.
	 */
	public NetworkChangeReceiver(NetworkChangeReceiverListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		ConnectivityManager connMgr = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Called on every broadcast, even when nothing changed; no active network gives false.
		listener.onNetworkChange(networkInfo != null && networkInfo.isConnected());
	}

}
