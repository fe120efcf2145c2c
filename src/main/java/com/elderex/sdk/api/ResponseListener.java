package com.elderex.sdk.api;

import org.json.JSONObject;

/**
 * Handle Elderex API SDK response JSON messages
 */
public interface ResponseListener {

    /**
     * Archive all the relevant data from server response
     * @param responseJSON GET response in JSON format
     * @throws Exception
     */
    public void handleJSONResponse(JSONObject responseJSON) throws Exception;

    /**
     * Handle error
     * @param e exception
     * @param response string response
     */
    public void handleError(Exception e, String response);
}
