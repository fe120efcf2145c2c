/*
 * Turns a global limits JSON string into a GlobalLimitsResponse with default Gson settings and
 * rethrows Gson parse failures as ResponseParseException.
 */
package com.elderex.sdk.obfuscated;

import com.google.gson.Gson;
import com.elderex.sdk.dto.GlobalLimitsResponse;

public final class GlobalLimitsParser implements ResponseParser<GlobalLimitsResponse> {
    private Gson gson = new Gson();

    @Override
    public final GlobalLimitsResponse parse(String json) throws ResponseParseException {
        try {
            return gson.fromJson(json, GlobalLimitsResponse.class);
        } catch (com.google.gson.JsonParseException e) {
            throw new ResponseParseException(e);
        }
    }
}
