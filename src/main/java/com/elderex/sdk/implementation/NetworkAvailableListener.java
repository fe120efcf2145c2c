/*
 * Reacts to connectivity changes reported by the SDK's NetworkChangeReceiver. When the network
 * becomes available, it posts a NetworkRegistrationRunnable to the main looper one second later;
 * losing the network is ignored.
 */
package com.elderex.sdk.implementation;

import android.os.Handler;
import android.os.Looper;

import com.elderex.sdk.helper.NetworkChangeReceiverListener;

public final class NetworkAvailableListener implements NetworkChangeReceiverListener {
    final ElderexSDK sdk;

    public NetworkAvailableListener(ElderexSDK sdk) {
        this.sdk = sdk;
    }

    public void onNetworkChange(boolean available) {
        if (available) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new NetworkRegistrationRunnable(this), 1000);
        }
    }
}
