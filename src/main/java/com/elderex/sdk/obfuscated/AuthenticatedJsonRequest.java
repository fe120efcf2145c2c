package com.elderex.sdk.obfuscated;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public final class AuthenticatedJsonRequest extends JsonObjectRequest {
    private VolleyApi requestSender;

    public AuthenticatedJsonRequest(VolleyApi requestSender, int method, String url, JSONObject jsonRequest, SuccessListener listener, ErrorHandler errorListener) {
        // The request always uses GET with a null body, whatever method and jsonRequest are passed
        // in.
        super(Request.Method.GET, url, null, listener, errorListener);
        this.requestSender = requestSender;
    }

    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        return VolleyApi.buildUserAgentHeaders();
    }
}
