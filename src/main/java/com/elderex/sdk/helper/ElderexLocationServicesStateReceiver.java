/*
 * Each broadcast on Android below 6.0 calls updateLocationPermissionState on the SDK instance, if
 * one exists; on newer versions the receiver does nothing.
 */
package com.elderex.sdk.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.obfuscated.Logger;

/**
 * Forwards location services state changes to the SDK on devices below Android 6.0.
 */
public class ElderexLocationServicesStateReceiver extends BroadcastReceiver {
    public static final String TAG = ElderexLocationServicesStateReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                ElderexSDK sdk = ElderexSDK.getExistingInstance();
                if (sdk != null) {
                    sdk.updateLocationPermissionState();
                }

            } catch (Exception e) {
                // Failures are swallowed after logging the message at debug level, tagged with the
                // canonical class name.
                Logger.d(TAG, e.getMessage());
            }
        }
    }

}
