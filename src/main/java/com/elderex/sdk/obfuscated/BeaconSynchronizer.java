/*
 * Extends the server sync so that each sync sends two requests through the inherited VolleyApi:
 * first the parent's area request, then a request to the applications query path.
 */
package com.elderex.sdk.obfuscated;

import android.content.Context;

import com.elderex.sdk.implementation.ElderexBeaconManager;
import com.elderex.sdk.implementation.ElderexSDK;

public final class BeaconSynchronizer extends ServerSynchronizer {
    private ElderexBeaconManager beaconManager;
    private Context context;
    private ElderexBeaconManager.AppRequestCallback applicationListener;
    
    public BeaconSynchronizer(Context context, ElderexBeaconManager beaconManager, ElderexBeaconManager.BeaconsResponseCallback beaconsListener, ElderexBeaconManager.AppRequestCallback applicationListener) {
        // The beacon manager and beacon callback are handed to the parent as its area manager and
        // listener, so the parent's request is built from them.
        super(context, beaconManager, beaconsListener);
        this.context = context;
        this.beaconManager = beaconManager;
        this.applicationListener = applicationListener;
    }

    @Override
    public final void sync() {
        super.sync();
        N.e("elderex.BeaconSynchronizer", "(sync beacon)");

        // The URL is the SDK base URL plus the applications query path. The reply goes to
        // applicationListener, not to the listener passed to the parent.
        String url = ElderexSDK.getSharedInstance(context).elderexApiBaseUrl() + ElderexBeaconManager.getApplicationsQueryPath();
        ApiRequest request = new ApiRequest(url, this.applicationListener);
        // Unlike the parent's request, this one sets only the namespace; location stays null and
        // forceSync stays false.
        request.namespace = this.beaconManager.namespace();

        this.requestSender.performRequest(request);
    }
}
