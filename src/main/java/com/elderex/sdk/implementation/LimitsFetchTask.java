package com.elderex.sdk.implementation;

import com.elderex.sdk.obfuscated.ApiRequest;

/**
 * Fetches the application limits for the current namespace.
 */

final class LimitsFetchTask implements Runnable {

    LimitsFetchTask(ElderexSDK sdk) {
        this.sdk =  sdk ;
    }

    private ElderexSDK sdk;

    /**
     * Fetch global limits information, e.g. daily notifications count...
     */
    @Override
    public final void run() {
        // The URL is built at run time, so the current base URL is used.
        String url = this.sdk.elderexApiBaseUrl() + "/u_applications/limits.json?";
        ApiRequest request = new ApiRequest(url, this.sdk.limitsCallback);
        // Set namespace and make request.
        request.namespace = this.sdk.namespace();
        this.sdk.requestSender.performRequest(request);
    }
}
