/*
 * Volley error callback that forwards the error and this request's tag to an optional
 * SyncListener, then marks the request finished.
 */
package com.elderex.sdk.obfuscated;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ErrorHandler implements Response.ErrorListener {
    private final SyncListener listener;
    private final Object completion;
    private final String requestTag;

    public ErrorHandler(SyncListener listener, String requestTag, Object completion) {
        this.listener = listener;
        this.requestTag = requestTag;
        this.completion = completion;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The completion is finished whether or not a listener was given; it must be a
        // RequestCompletion or the cast throws.
        if (listener != null) {
            listener.onError(error, this.requestTag);
        }

        ((RequestCompletion) this.completion).finish();
    }
}
