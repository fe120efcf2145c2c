/*
 * Carries the parameters of one server request: the constructor sets the URL, the listener and the
 * device identifier, and callers fill in namespace, location and flags afterwards.
 */
package com.elderex.sdk.obfuscated;

import android.location.Location;

import com.elderex.sdk.implementation.ElderexSDK;

public final class ApiRequest {
    public SyncListener listener;
    public String url;
    public String openUdid;
    public Location location;
    public double accuracy;

    public String namespace;


    boolean forceSync;

    public ApiRequest(String url, SyncListener listener) {
        this.url = url;
        this.listener = listener;

        this.forceSync = false;


        // If the existing SDK instance or its device identifier cannot be obtained, the exception
        // is printed and openUdid stays null.
        try {
            ElderexSDK sdk = ElderexSDK.getExistingInstance();
            this.openUdid = sdk.getDeviceUuid();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
