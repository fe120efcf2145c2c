package com.elderex.sdk.obfuscated;

import android.content.Context;

import com.elderex.sdk.implementation.ElderexBeaconManager;
import com.elderex.sdk.implementation.ElderexSDK;

public final class BeaconSynchronizer extends ServerSynchronizer {
    private ElderexBeaconManager beaconManager;
    private Context context;
    private ElderexBeaconManager.AppRequestCallback beaconListener;
    
    public BeaconSynchronizer(Context context, ElderexBeaconManager beaconManager, ElderexBeaconManager.BeaconsResponseCallback listener, ElderexBeaconManager.AppRequestCallback beaconListener) {
        // beaconManager also serves as the parent's area manager.
        super(context, beaconManager, listener);
        this.context = context;
        this.beaconManager = beaconManager;
        this.beaconListener = beaconListener;
    }

    @Override
    public final void sync() {
        // The parent sync sends its own area request first, so each call sends two requests.
        super.sync();
        N.e("elderex.BeaconSynchronizer", "(sync beacon)");
        VolleyApi requestSender = this.requestSender;

        // The URL is the SDK base URL plus the applications query path. The reply goes to
        // beaconListener, not to the listener passed to the parent.
        String url = ElderexSDK.getSharedInstance(context).elderexApiBaseUrl() + ElderexBeaconManager.getApplicationsQueryPath();
        ApiRequest request = new ApiRequest(url, this.beaconListener);
        request.namespace = this.beaconManager.namespace();

        requestSender.performRequest(request);
    }
}
