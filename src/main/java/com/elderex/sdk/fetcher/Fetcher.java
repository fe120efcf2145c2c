package com.elderex.sdk.fetcher;

import android.location.Location;

import com.elderex.network.ibeacon.client.IBeaconDataFactory;
import com.elderex.sdk.api.ApiRequest;
import com.elderex.sdk.api.ResponseListener;
import com.elderex.sdk.api.ServerSynchronizer;
import com.elderex.sdk.implementation.ElderexAreaManager;
import com.elderex.sdk.util.Log;

import org.json.JSONObject;

/**
 * Fetches areas via the server synchronizer.
 */
public class Fetcher implements FetchManager.Fetcher {
    protected ElderexAreaManager mAreaManager;
    protected ServerSynchronizer mSynchronizer;
    protected String mName;

    /**
     * Constructor.
     * @param areaManager The elderex area manager
     * @param synchronizer The elderex synchronizer to be used with API calls to services
     * @param aName The fetcher name
     */
    public Fetcher(ElderexAreaManager areaManager, ServerSynchronizer synchronizer, String aName) {
        mAreaManager = areaManager;
        mSynchronizer = synchronizer;
        mName = aName;
    }

    @Override
    public String name() { return mName; }

    /**
     * Checks if it should fetch all.
     * @param wouldFetch This is true if the FetchManager also thinks we should fetch.
     * @return bool true if should fetch, false otherwise
     */
    @Override
    public boolean shouldFetchAreas(boolean wouldFetch) {
        // The area manager alone decides. The manager's opinion is passed through as wouldFetch.
        return mAreaManager.shouldFetchAreas(wouldFetch);
    }

    /**
     * Fetches the areas via synchronizer.
     */
    @Override
    public void fetchAreas() {
        try {
            IBeaconDataFactory factory = mSynchronizer.mDataFactory;
            final ResponseListener listener = mSynchronizer.mListener;
            // The areas count as received only once the response has been handled.
            ApiRequest request = new ApiRequest(mSynchronizer.mManager.elderexApiBaseUrlString(), new ResponseListener() {
                @Override
                public void handleJSONResponse(JSONObject responseJSON) throws Exception {
                    if (listener != null) {
                        listener.handleJSONResponse(responseJSON);
                    }
                    mAreaManager.receivedNewAreas();
                }

                @Override
                public void handleError(Exception e, String response) {
                    if (listener != null) {
                        listener.handleError(e, response);
                    }
                }
            });
            request.mNamespace = mSynchronizer.mManager.sessionNamespace();
            Location coordinate = mSynchronizer.mManager.currentPosition();
            request.mLocation = coordinate;
            // Nonzero, so the radius is included in the request URL.
            request.mRadius = 100.0;

            request.mRetry = true;
            // This only queues the request. The response reaches mSynchronizer.mListener later on
            // Volley's callback.
            factory.performJsonRequest(request);

        } catch (Exception e) {
            Log.errorf("elderex.Fetcher", "(onError while fetching areas, caught (exception %s))", e);
            e.printStackTrace();
        }
    }
}
