package com.elderex.sdk.obfuscated;

import com.android.volley.Response;

import org.json.JSONObject;

public final class SuccessListener implements Response.Listener<JSONObject> {
    private final SyncListener listener;
    /**
     * Must be a RequestCompletion, or the cast at the end of onResponse throws.
     */
    private final Object completion;

    public SuccessListener(SyncListener listener, Object completion) {
        this.listener = listener;
        this.completion = completion;
    }

    @Override
    public void onResponse(JSONObject response) {

        // The completion call runs after the listener whether the listener is null, returns or
        // throws.
        if (listener != null) {
            try {
                listener.onSuccess(response);
            } catch (Exception e) {
                // failures of the listener are ignored
            }
        }

        ((RequestCompletion) this.completion).finish();
    }
}
