/*
 * A Volley JSON object request whose headers always come from VolleyApi.buildUserAgentHeaders;
 * replies and failures go to the given SuccessListener and ErrorHandler.
 */
package com.elderex.sdk.obfuscated;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public final class AuthenticatedJsonRequest extends JsonObjectRequest {
    private VolleyApi requestSender;

    public AuthenticatedJsonRequest(VolleyApi requestSender, int method, String url, JSONObject jsonRequest, SuccessListener listener, ErrorHandler errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.requestSender = requestSender;
    }

    /**
     * Volley calls this when it sends the request; the result does not depend on the request's
     * method, URL or body.
     */
    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        return VolleyApi.buildUserAgentHeaders();
    }
}
