package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.provider.Settings;

/**
 * Device id taken from Settings.Secure.ANDROID_ID. It is null or empty when the platform has
 * none, and the SDK then falls back to its own UUID file.
 */
public final class DeviceIdHelper {
    private static String deviceId;
    private static boolean initialized = false;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void initialize(Context context) {
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        initialized = true;
    }

    public static synchronized String getDeviceId() {
        return deviceId;
    }
}
