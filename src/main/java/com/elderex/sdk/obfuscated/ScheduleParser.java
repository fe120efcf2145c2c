/*
 * Turns a schedule JSON string into a Schedule with Gson and rethrows Gson parse failures as
 * ResponseParseException.
 */
package com.elderex.sdk.obfuscated;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elderex.sdk.dto.Schedule;

import java.text.DateFormat;

public final class ScheduleParser implements ResponseParser<Schedule> {
    /**
     * The later pattern call replaces the style setting, and the pattern has no zone, so times are
     * read in the default time zone.
     */
    public Gson gson = new GsonBuilder()
            .setDateFormat(DateFormat.FULL, DateFormat.FULL)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").create();

    @Override
    public final Schedule parse(String json) throws ResponseParseException {
        try {
            return gson.fromJson(json, Schedule.class);
        } catch (com.google.gson.JsonParseException e) {
            throw new ResponseParseException(e);
        }
    }
}
