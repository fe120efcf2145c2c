/*
 * Builds one ApiRequest from the area manager's base URL, namespace and current position and
 * passes it to a VolleyApi that each synchronizer creates for itself; BeaconSynchronizer sends
 * through the same sender.
 */
package com.elderex.sdk.obfuscated;

import android.content.Context;

import com.elderex.sdk.implementation.ElderexAreaManager;

public class ServerSynchronizer {
    private ElderexAreaManager areaManager;

    private SyncListener listener;
    protected VolleyApi requestSender;

    public ServerSynchronizer(Context context, ElderexAreaManager areaManager, SyncListener listener) {
        this.areaManager = areaManager;
        this.listener = listener;
        this.requestSender = new VolleyApi(context);
    }

    public void sync() {
        N.e("elderex.ServerSynchronize", "(sync)");
        N.c("elderex.ServerSynchronize", "SYNC");

        ApiRequest request = new ApiRequest(this.areaManager.elderexApiBaseUrlString(), this.listener);
        request.namespace = this.areaManager.namespace();
        request.location = this.areaManager.currentPosition();
        // Every request made here gets an accuracy of 100.0 and forceSync set to true.
        request.accuracy = 100.0;
        request.forceSync = true;

        this.requestSender.performRequest(request);
    }
}
