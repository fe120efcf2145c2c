/*
 * Tracks Bluetooth on/off changes: each broadcast compares the state stored under
 * "bluetoothEnabled" with the adapter's current state, saves the current one, and tells the SDK
 * only when they differ.
 */
package com.elderex.sdk.helper;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.obfuscated.Logger;

public class BluetoothStateChangedBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ElderexSDK sdk = ElderexSDK.getExistingInstance();
			if (sdk != null) {
				// Defaults to false, so the first broadcast seen with Bluetooth on counts as a
				// change.
				boolean lastState = sdk.prefs.getBoolean("bluetoothEnabled", false);
				final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				boolean currentState = bluetoothAdapter.isEnabled();

				// save current state
				SharedPreferences.Editor editor = sdk.prefs.edit();
				editor.putBoolean("bluetoothEnabled", currentState);
				// commit writes synchronously, so the next broadcast reads this value.
				editor.commit();

				if (lastState!=currentState) {
					sdk.logBluetoothState(currentState);
				}
			}
		} catch (Exception e) {
			Logger.d("BluetoothStateChangedBroadcastReceiver", e.getMessage());
		}
	}
}
