package com.elderex.sdk.api;

import android.content.Context;

import com.elderex.network.ibeacon.client.IBeaconDataFactory;
import com.elderex.sdk.implementation.ElderexAreaManager;

public final class ServerSynchronizer {

    public ElderexAreaManager mManager;
    public ResponseListener mListener;
    public IBeaconDataFactory mDataFactory;

    /**
     * The constructor
     * @param context context
     * @param manager Elderex areas manager
     * @param listener listener which will be notified with the response
     */
    public ServerSynchronizer(final Context context, final ElderexAreaManager manager, final ResponseListener listener) {
        mManager = manager;
        mListener = listener;
        // This replaces the static request queue shared by every IBeaconDataFactory, including
        // ones created earlier.
        mDataFactory = new IBeaconDataFactory(context);
    }
}
