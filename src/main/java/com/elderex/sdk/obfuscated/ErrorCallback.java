/*
 * Passes a Volley failure, along with the URL that failed, to the optional listener. It then marks
 * the request's shared completion finished, whether or not a listener was given.
 */
package com.elderex.sdk.obfuscated;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ErrorCallback implements Response.ErrorListener {

    private ResponseListener listener = null;
    private String url = null;
    private RequestCompletion completion;

    ErrorCallback(ResponseListener listener, String url, RequestCompletion completion) {

        this.listener = listener;
        this.url = url;
        this.completion = completion;
    }

    public final void onErrorResponse(VolleyError error) {

        if (this.listener != null) {
            this.listener.onError(error, this.url);
        }

        this.completion.finish();
    }

}
