/*
 * Builds a Volley GET request that expects a JSON reply and routes the result to the given success
 * and error callbacks. Its headers start from RequestManager's User-Agent map, and the per-request
 * headers from RequestParams are added on top.
 */
package com.elderex.sdk.obfuscated;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;
import java.util.Set;

// extending JsonObjectRequest
final class ConfiguredJsonRequest extends JsonObjectRequest {

    private RequestParams params;
    private RequestManager manager;

    ConfiguredJsonRequest(RequestManager manager, String url, SuccessCallback successCallback, ErrorCallback errorCallback, RequestParams params) {
        super(Request.Method.GET, url, null, successCallback, errorCallback);
        this.manager = manager;
        this.params = params;
    }

    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        // call manager's build headers, then add the request's own headers
        Map headers = RequestManager.buildUserAgentHeaders();
        // Per-request headers go in after the User-Agent entry, so a "User-Agent" key in
        // params.headers replaces the built value. A null map adds nothing.
        if (this.params.headers != null) {
            for (Map.Entry mapElem : (Set<Map.Entry>) this.params.headers.entrySet()) {
                headers.put(mapElem.getKey(), mapElem.getValue());
            }
        }

        return headers;
    }
}
