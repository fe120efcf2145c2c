package com.elderex.sdk.api;

import android.location.Location;

import com.elderex.sdk.implementation.ElderexSDK;

public final class ApiRequest {
    /**
     * Base URL.
     */
    public String mBaseUrl;
    /**
     * Request namespace.
     */
    public String mNamespace;
    /**
     * Device UDID.
     */
    public String mUdid;
    /**
     * Location coordinates.
     */
    public Location mLocation;
    /**
     * Connectivity radius.
     */
    public double mRadius;
    /**
     * Response listener.
     */
    public ResponseListener mListener;
    /**
     * Retry flag.
     */
    public boolean mRetry;

    /**
     * The constructor
     * @param baseUrl base url address
     * @param listener listener which will be notified with response
     */
    public ApiRequest(String baseUrl, ResponseListener listener) {
        mBaseUrl = baseUrl;
        mListener = listener;
        mRetry = false;

        // A failure here is only printed. mUdid then stays null and the udid parameter is left out
        // of the URL.
        try {
            mUdid = ElderexSDK.getExistingInstance().getDeviceUuid();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
