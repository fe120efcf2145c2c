/*
 * Turns a geofences JSON string into a GeofencesResponse through one Gson instance and wraps Gson
 * parse failures in ResponseParseException. Every ElderexOpenInterval in the tree is built by the
 * nested deserializer. It reads the week, breaks and specific_days objects into three lists of
 * per-day open and close times through the shared parseIntervals helper.
 */
package com.elderex.sdk.obfuscated;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.elderex.sdk.dto.GeofencesResponse;
import com.elderex.sdk.implementation.ElderexOpenInterval;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Parses a geofences response into GeofencesResponse. Dates use a millisecond pattern with an
 * ISO zone ("Z" is UTC), and open intervals go through the deserializer below.
 */
public final class GeofencesParser implements ResponseParser<GeofencesResponse> {
    /**
     * The trailing X accepts an ISO 8601 zone such as Z or +02, so timestamps from any zone become
     * absolute instants.
     */
    private Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX")
            .registerTypeAdapter(ElderexOpenInterval.class, new ElderexOpenIntervalDeserializer())
            .create();

    @Override
    public final GeofencesResponse parse(String json) throws ResponseParseException {
        GeofencesResponse response;
        try {
            // Gson returns null for null or empty input, so a caller can get null instead of an
            // exception.
            response = gson.fromJson(json, GeofencesResponse.class);
        } catch (com.google.gson.JsonParseException e) {
            // JsonSyntaxException extends JsonParseException, so malformed JSON is wrapped here as
            // well.
            throw new ResponseParseException(e);
        }
        return response;
    }

    static final class ElderexOpenIntervalDeserializer implements JsonDeserializer<ElderexOpenInterval> {

        private ElderexOpenIntervalDeserializer() {
        }

        public ElderexOpenInterval deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            // week is required, because a missing key makes root.get return null and the chained
            // call fails. breaks and specific_days may be absent: getAsJsonObject then yields
            // null, which parseIntervals turns into an empty list.
            JsonObject root = json.getAsJsonObject();
            //parse week
            ArrayList<ElderexOpenInterval.ElderexTimeInWeek> week = parseIntervals(root.get("week").getAsJsonObject(), com.elderex.sdk.ElderexOpenInterval.ElderexInterval.IntervalType.WEEK);
            //parse breaks
            ArrayList<ElderexOpenInterval.ElderexTimeInWeek> breaks = parseIntervals(root.getAsJsonObject("breaks"), com.elderex.sdk.ElderexOpenInterval.ElderexInterval.IntervalType.BREAKS);
            //parse specific
            ArrayList<ElderexOpenInterval.ElderexTimeInWeek> specific = parseIntervals(root.getAsJsonObject("specific_days"), com.elderex.sdk.ElderexOpenInterval.ElderexInterval.IntervalType.SPECIFIC);

            return new ElderexOpenInterval(week,breaks,specific);
        }

        /**
         * Each key becomes the day label, and its object must hold integer open and close values.
         * A non-object value adds null, so there is one slot per key in JSON order, e.g.
         * {"mon":{"open":540,"close":1020},"sun":null} gives [mon 540–1020, null].
         */
        private static ArrayList<ElderexOpenInterval.ElderexTimeInWeek> parseIntervals(JsonObject json, com.elderex.sdk.ElderexOpenInterval.ElderexInterval.IntervalType type) {
            ArrayList<ElderexOpenInterval.ElderexTimeInWeek> timeInWeek = new ArrayList<ElderexOpenInterval.ElderexTimeInWeek>();
            ElderexOpenInterval.ElderexTimeInWeek oneDay = null;
            if(json!=null) {
                Set<Map.Entry<String, JsonElement>> days = json.entrySet();
                for (Map.Entry<String, JsonElement> oneData : days) {
                    String day = oneData.getKey();
                    JsonElement jDay = oneData.getValue();
                    if (jDay.isJsonObject()) {
                        oneDay = new ElderexOpenInterval.ElderexTimeInWeek(day, jDay.getAsJsonObject().get("open").getAsInt(), jDay.getAsJsonObject().get("close").getAsInt(), type);
                    } else {
                        oneDay = null;
                    }
                    timeInWeek.add(oneDay);
                }
            }
            return timeInWeek;
        }
    }
}
