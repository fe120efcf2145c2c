package com.elderex.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

/**
 * This class holds ConnectivityManager queries and one shared broadcast receiver that fans
 * connectivity changes out to the registered listeners.
 */
public class Network {

	public interface NetworkChangeListener {
		
		/**
         * This function will be called as soon as the network becomes active.
         */
		 void networkConnected(NetworkInfo networkInfo);
		
		/**
         * This function will be called as soon as the network becomes inactive.
         */
		void networkDisconnected(NetworkInfo networkInfo);
	};
	
	protected ArrayList<NetworkChangeListener> listeners;
	private ConnectivityChangeReceiver receiver;
	private Context context;
	
	public Network(Context context) {
		this.context = context;
	}

	/**
	 * 
	 * This checks network connection availability on device, without the guarantee of the Internet access
	 * 
	 * @return True if there is a network connection available.
	 */
	public boolean networkConnectionIsAvailable() {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the WIFI and MOBILE type names count, compared ignoring case. Any other connected
		// type gives false.
		for (NetworkInfo networkInfo : conMgr.getAllNetworkInfo()) {
			if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected())
				return true;
			if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected())
				return true;
		}
		return false;
	}
	
	/**
	 * 
	 * This checks WiFi connection availability on device, without the guarantee of the Internet access
	 * 
	 * @return True if there is WiFi connection available.
	 */
	public boolean wifiConnectionIsAvailable(){
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo networkInfo : conMgr.getAllNetworkInfo()) {
			if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected())
				return true;
		}
		return false;
	}
	
	/**
	 * 
	 * This checks mobile data connection availability on device, without the guarantee of the Internet access
	 * 
	 * @return True if there is mobile data connection available.
	 */
	public boolean mobileConnectionIsAvailable(){
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo networkInfo : conMgr.getAllNetworkInfo()) {
			if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected())
				return true;
		}
		return false;
	}
	
	/**
	 * 
	 * Gets an indication whether the active data network is metered. A network is classified as metered when 
	 * the useris sensitive to heavy data usage on that connection. 
	 * It is the responsibility of the device to evaluate whether a network is metered. Devices that do not necessarily
	 * evaluate the network must return true for default active network connections.
	 * 
	 * @return True if the active network is metered.
	 */
	public boolean isActiveNetworkMetered() {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return conMgr.isActiveNetworkMetered();
	}

	/**
	 * This will listen for network connectivity changes.
	 * The listener will be called as soon as the network becomes active or inactive.
	 */
	public synchronized void startListeningForNetworkChanges(NetworkChangeListener listener) {
		if(listener == null)
			return;
		if (listeners == null) {
			listeners = new ArrayList<Network.NetworkChangeListener>();
		}
		synchronized (listeners) {
			// The receiver is registered only when the first listener arrives, so it stays
			// registered exactly while the list is non-empty.
			if (listeners.size() == 0) {
				// register broadcast receiver now
				if (receiver == null) {
					receiver = new ConnectivityChangeReceiver();
				}
				final IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				context.registerReceiver(receiver, intentFilter);
			}
			// Adding the same listener twice stores it twice. It is then notified twice per change
			// and needs two stop calls.
			listeners.add(listener);
		}
	}

	/**
	 * This will stop notifying the given listener of network connectivity changes.
	 * The broadcast receiver is unregistered once the last listener is removed.
	 */
	public void stopListeningForNetworkChanges(NetworkChangeListener listener) {
		if (listener == null)
			return;
		if(listeners == null)
			return;
		synchronized (listeners) {
			int size = listeners.size();
			listeners.remove(listener);
			// The receiver is unregistered only when this call took the list from one listener to
			// none. Removing a listener that was never added leaves the size unchanged, so the
			// receiver stays registered.
			if ((size == 1) && (listeners.size() == 0)) {
				if (receiver != null) {
					context.unregisterReceiver(receiver);
				}
			}
		}
	}
	
	/**
	 * This will stop listening for network connectivity changes for all listeners.
	 */
	public void stopAllListeningForNetworkChanges() {
		if(listeners == null)
			return;
		synchronized(listeners) {
			// The size check keeps the unregister in step with the registration rule above.
			if(listeners.size() > 0) {
				listeners.clear();
				context.unregisterReceiver(receiver);
			}
		}
	}
	
	public final class ConnectivityChangeReceiver extends BroadcastReceiver {
		private Network network;

		protected ConnectivityChangeReceiver() {
			network = Network.this;
		}

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
			// With no active network the listeners hear networkDisconnected with a null info.
			ArrayList<NetworkChangeListener> copy;
			synchronized(network.listeners) {
				// The list is copied under the lock and iterated outside it, so a listener may
				// start or stop listening from inside its callback, or from another thread,
				// without changing the list being iterated.
				copy = new ArrayList<Network.NetworkChangeListener>(network.listeners);
			}
			if(activeInfo != null && activeInfo.isConnected()) {
				for(NetworkChangeListener listener : copy) {
					listener.networkConnected(activeInfo);
				}
			} else {
				for(NetworkChangeListener listener : copy) {
					listener.networkDisconnected(activeInfo);
				}
			}
		}
	}
}
