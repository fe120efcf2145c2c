package com.elderex.sdk.obfuscated;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Hears the answer of a request sent through RequestManager, on the main looper.
 */
public interface ResponseListener {
    void onResponse(JSONObject response) throws Exception;

    void onError(VolleyError error, String url);
}
