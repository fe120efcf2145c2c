/*
 * Hands a successful JSON reply to the optional listener, then finishes the same RequestCompletion
 * that ErrorCallback finishes on failure.
 */
package com.elderex.sdk.obfuscated;

import com.android.volley.Response;

import org.json.JSONObject;

final class SuccessCallback implements Response.Listener<JSONObject> {

    private ResponseListener listener = null;
    private RequestCompletion completion = null;

    SuccessCallback(ResponseListener listener, RequestCompletion completion) {
        this.listener = listener;
        this.completion = completion;
    }

    public final void onResponse(JSONObject response) {
        if (this.listener != null) {
            try {
                this.listener.onResponse(response);
            } catch (Exception e) {
                // ignore listener failures so that completion still runs
            }
        }
        this.completion.finish();
    }

}
