package com.elderex.sdk.obfuscated;

import android.content.Context;

/**
 * Queries the manager's areas around its last location; the answer goes to the listener.
 */
public class GeofenceRequest {
    protected final Context context;
    protected final AreaManager manager;
    private final ResponseListener listener;

    public GeofenceRequest(Context context, AreaManager manager, ResponseListener listener) {
        this.context = context;
        this.manager = manager;
        this.listener = listener;
    }

    public void fetch() {
        RequestParams params = new RequestParams(manager.sdk.baseUrl + manager.getQueryPath(), listener);
        params.namespace = manager.namespace;
        params.location = manager.lastLocation;
        // in kilometres, like the radius the server answers with
        params.radius = 100.0;
        params.udid = manager.sdk.getDeviceUuid();
        new RequestManager(context).send(params);
    }
}
