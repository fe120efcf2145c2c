package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Class governing series of asynchronous requests
 */
public final class RequestManager {
    /**
     * Shared by all instances: the first constructor call starts the queue, and the most recent
     * one sets the context.
     */
    private static RequestQueue queue = null;
    private static Context context = null;

    /**
     * Creates the shared request queue, once.
     *
     * @param context
     *            Context used to create the request queue.
     */
    public RequestManager(Context context) {
        // Requests go through HurlStack with the default URL handling and SSL socket factory.
        if (queue == null) {
            queue = Volley.newRequestQueue(context, new HurlStack());
        }
        RequestManager.context = context;
    }

    /**
     * Add User-Agent headers and combine them with common headers list
     *
     * @return Map of headers
     */
    public static HashMap buildUserAgentHeaders() {

        StringBuilder userAgent = new StringBuilder();
        userAgent.append("Mobile SDK");

        if (context != null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = String.format("/%s", pInfo.versionName);
                userAgent.append(version);
            } catch (PackageManager.NameNotFoundException nnfe) {
                // fail silently and don't append anything to userAgent if exception
            }
        }

        userAgent.append(" ("); // (
        userAgent.append("Android; "); // Android;

        String osVersion = "Android " + Build.VERSION.RELEASE;

        userAgent.append(osVersion);
        userAgent.append(")"); // )

        HashMap headersMap = new HashMap();
        headersMap.put("User-Agent", userAgent.toString());

        return headersMap;
    }

    /**
     * Builds final URL for a request. Uses a builder that encodes every parameter
     */
    public final static class UrlBuilder {
        private String url;

        /**
         * Constructor requires full path as argument
         *
         * @param baseUrl
         */
        public UrlBuilder(String baseUrl) {
            url = baseUrl;
        }

        /**
         * Appends an encoded query parameter
         *
         * @param key
         * @param value
         *
         * @return this builder
         */
        public final UrlBuilder appendParam(String key, String value) {
            // The first parameter starts with '?' and later ones with '&'. A base URL that already
            // holds '?' gets '&'. The one-argument URLEncoder.encode uses the platform default
            // charset.
            if (url.contains("?")) {
                url += "&" + URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
            } else {
                url += "?" + URLEncoder.encode(key) + "=" + URLEncoder.encode(value);
            }

            return this;
        }

        /**
         * @return the built URL
         */
        @Override
        public final String toString() {
            return this.url;
        }
    }

    /**
     * Sends requests
     *
     * @param params
     */
    public final void send(RequestParams params) {
        String url = params.buildUrl();
        RequestCompletion completion = new RequestCompletion();

        SuccessCallback successCallback = new SuccessCallback(params.callback, completion);
        ErrorCallback errorCallback = new ErrorCallback(params.callback, url, completion);

        ConfiguredJsonRequest request = new ConfiguredJsonRequest(this, url, successCallback, errorCallback, params);
        // 20000 ms timeout, 2 retries and a backoff multiplier of 1, so every attempt gets 20 s.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1));

        // Throws when no RequestManager has been constructed yet. begin() runs only after the
        // request is queued.
        if (queue != null) {
            queue.add(request);
            completion.begin();
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

}
