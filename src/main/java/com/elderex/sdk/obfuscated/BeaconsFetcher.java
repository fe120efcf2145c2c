/*
 * Fetches beacon regions through the inherited request, whose answer goes to beaconsListener. It
 * then sends a second request for the applications query, with the manager's namespace and the
 * device id, whose answer goes to applicationListener.
 */
package com.elderex.sdk.obfuscated;

import android.content.Context;

/**
 * Queries the beacon regions like GeofenceRequest, then the application check.
 */
public final class BeaconsFetcher extends GeofenceRequest {
    private final Context appContext;
    private final AreaManager beaconManager;
    private final ResponseListener applicationListener;

    public BeaconsFetcher(Context context, AreaManager manager, ResponseListener beaconsListener, ResponseListener applicationListener) {
        super(context, manager, beaconsListener);
        this.appContext = context;
        this.beaconManager = manager;
        this.applicationListener = applicationListener;
    }

    @Override
    public final void fetch() {
        super.fetch();
        // The applications path is appended to the SDK's base URL.
        RequestParams params = new RequestParams(beaconManager.sdk.baseUrl + BeaconManager.getApplicationsQueryPath(), applicationListener);
        params.namespace = beaconManager.namespace;
        params.udid = beaconManager.sdk.getDeviceUuid();
        new RequestManager(appContext).send(params);
    }
}
