/*
 * Turns a timezone JSON string into a Timezone with Gson and rethrows Gson parse failures as
 * ResponseParseException.
 */
package com.elderex.sdk.obfuscated;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elderex.sdk.dto.Timezone;

import java.text.DateFormat;

public final class TimezoneParser implements ResponseParser<Timezone> {
    /**
     * The pattern call overrides the earlier style call, and with no zone field, timestamps are
     * interpreted in the default time zone.
     */
    public Gson gson = new GsonBuilder()
            .setDateFormat(DateFormat.FULL, DateFormat.FULL)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create();

    @Override
    public final Timezone parse(String json) throws ResponseParseException {
        try {
            return gson.fromJson(json, Timezone.class);
        } catch (com.google.gson.JsonParseException e) {
            throw new ResponseParseException(e);
        }
    }
}
