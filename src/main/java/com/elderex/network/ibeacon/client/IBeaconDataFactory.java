/*
 * Builds a GET URL from an ApiRequest, queues it on a Volley request queue and passes the JSON
 * reply or a labelled error to the request's listener. The queue is static and shared by all
 * instances, so the Context constructor must run before performJsonRequest. A later Context
 * constructor replaces the queue for every instance.
 */
package com.elderex.network.ibeacon.client;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.elderex.sdk.api.ApiRequest;
import com.elderex.sdk.api.ResponseListener;
import com.elderex.sdk.api.VolleyConnection;
import com.elderex.sdk.util.TimeSynchronizer;

import org.json.JSONObject;

import java.net.URLEncoder;

public final class IBeaconDataFactory {

    /**
     * Stays null until an instance is built with a Context.
     */
    private static RequestQueue mRequestQueue;

    /**
     * Creates no queue; it relies on one made earlier by the Context constructor.
     */
    public IBeaconDataFactory() {}

    /**
     * The constructor
     * @param context context
     */
    public IBeaconDataFactory(final Context context) {
        // Replaces the queue shared by every instance, not just this one.
        mRequestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Method that performs HTTP GET operation.
     */
    public final void performJsonRequest(final ApiRequest request) {
        VolleyConnection.UrlString urlBuilder = new VolleyConnection.UrlString(request.mBaseUrl);
        urlBuilder.parameter("api_version", "2");
        if (request.mNamespace != null) {
            // The name and value are URL-encoded and appended with "&" onto the URL as it stands.
            urlBuilder.mUrl = String.valueOf(urlBuilder.mUrl) + "&" + URLEncoder.encode("namespace")
                    + "=" + URLEncoder.encode(request.mNamespace);
        }
        if (request.mLocation != null) {
            urlBuilder.parameter("lat", request.mLocation.getLatitude());
            urlBuilder.parameter("lng", request.mLocation.getLongitude());
            // Radius is only sent along with a location, and a radius of 0.0 is treated as "not
            // set" and left out.
            if (request.mRadius != 0.0) {
                urlBuilder.parameter("radius", request.mRadius);
            }
        }
        // Both a null and an empty udid leave the parameter out.
        if (request.mUdid != null && !request.mUdid.isEmpty()) {
            urlBuilder.parameter("udid", request.mUdid);
        }
        String urlString = urlBuilder.toString();

        final TimeSynchronizer timeSynchronizer = new TimeSynchronizer();
        final ResponseListener listener = request.mListener;

        final JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlString, null,
            // The fourth parameter Listener overrides the method onResponse() and passes
            //JSONObject as a parameter
            new Response.Listener<JSONObject>() {
                // Takes the response from the JSON request
                @Override
                public void onResponse(JSONObject response) {
                    // An exception thrown by handleJSONResponse is passed to handleError together
                    // with the raw response text.
                    try {
                        if (listener != null) {
                            listener.handleJSONResponse(response);
                        }

                    } catch (Exception e) {
                        if (listener != null) {
                            listener.handleError(e, response.toString());
                        }
                    }
                }
            },
            // The final parameter overrides the method onErrorResponse() and passes VolleyError
            // as a parameter
            new Response.ErrorListener() {
                @Override
                // Handles errors that occur due to Volley
                public void onErrorResponse(VolleyError volleyError) {

                    // Only the three listed error types get a prefix; other types keep their
                    // message. A null message becomes the text "null", e.g. "Timeout error:null".
                    String message = volleyError.getMessage();
                    if (volleyError instanceof NoConnectionError) {
                        message = "Possible connectivity problems:\n" + message;
                    } else if (volleyError instanceof TimeoutError) {
                        message = "Timeout error:" + message;
                    } else if (volleyError instanceof ServerError) {
                        message = "Server error:" + message;
                    }
                    if (listener != null) {
                        // An error has no response body, so an empty string is passed instead.
                        listener.handleError(new Exception(message), "");
                    }
                }
            }
        );

        // 5000 ms timeout and one retry; with a backoff multiplier of 1.0, the retry's timeout
        // grows to 5000 + 5000 × 1.0 = 10000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));

        // With no queue, the method throws after the request is built, and the listener is never
        // called.
        if (mRequestQueue != null) {
            mRequestQueue.add(jsonObjectRequest);
            timeSynchronizer.after();
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }
}
