/*
 * Callback for a server reply: onSuccess may throw, and onError receives the error with the
 * request's tag.
 */
package com.elderex.sdk.obfuscated;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface SyncListener {

    public void onSuccess(JSONObject response) throws Exception;

    public void onError(VolleyError error, String errorString);
}
