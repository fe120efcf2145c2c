package com.elderex.sdk.obfuscated;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elderex.sdk.dto.BeaconsResponse;

/**
 * Parses a beacon regions response into BeaconsResponse, with the dates read as GeofencesParser
 * reads them.
 */
public final class BeaconsParser implements ResponseParser<BeaconsResponse> {
    private Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX")
            .create();

    @Override
    public final BeaconsResponse parse(String json) throws ResponseParseException {
        try {
            return gson.fromJson(json, BeaconsResponse.class);
        } catch (com.google.gson.JsonParseException e) {
            throw new ResponseParseException(e);
        }
    }
}
