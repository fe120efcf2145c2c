/*
 * Parses a geofences JSON response into a GeofencesResponse using Gson. The nested deserializer
 * builds each ElderexOpenInterval from its "week", "breaks" and "specific_days" objects. Each of
 * these becomes a list of ElderexTimeInWeek entries tagged with the matching interval type.
 */
package com.elderex.sdk.geofence;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.elderex.sdk.ElderexOpenInterval.ElderexInterval;
import com.elderex.sdk.dto.GeofencesResponse;
import com.elderex.sdk.implementation.ElderexOpenInterval;
import com.elderex.sdk.obfuscated.ResponseParseException;
import com.elderex.sdk.obfuscated.ResponseParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class GsonGeofencesResponseParser implements ResponseParser {
    /**
     * Built once per parser and reused by every parse call. The date pattern applies to Date
     * fields of the response DTO. The registered adapter sends every ElderexOpenInterval field
     * through OpenIntervalDeserializer instead of default reflection.
     */
    private Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            .registerTypeAdapter(ElderexOpenInterval.class, new OpenIntervalDeserializer())
            .create();

    @Override
    public Object parse(String source) throws ResponseParseException {
        // The result is returned as Object, so callers must cast it to GeofencesResponse.
        return gson.fromJson(source, GeofencesResponse.class);
    }

    /**
     * Builds a ElderexOpenInterval from the week, breaks and specific_days objects. Each key becomes
     * the day of a ElderexTimeInWeek.
     */
    static final class OpenIntervalDeserializer implements JsonDeserializer<ElderexOpenInterval> {

        @Override
        public ElderexOpenInterval deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // The opening-hours element has to be a JSON object, since each of its three keys is
            // read by name.
            JsonObject jsonObject = json.getAsJsonObject();

            // "breaks" and "specific_days" may be absent; parseIntervals handles null
            ArrayList weekIntervals = parseIntervals(jsonObject.get("week").getAsJsonObject(), ElderexInterval.IntervalType.WEEK);
            // Unlike "week", these two keys are read with getAsJsonObject(name), which gives null
            // when the key is missing.
            ArrayList breaks = parseIntervals(jsonObject.getAsJsonObject("breaks"), ElderexInterval.IntervalType.BREAKS);
            ArrayList specificDays = parseIntervals(jsonObject.getAsJsonObject("specific_days"), ElderexInterval.IntervalType.SPECIFIC);

            return new ElderexOpenInterval(weekIntervals, breaks, specificDays);
        }

        /* Intervals parser */

        private static ArrayList parseIntervals(JsonObject intervalsJson, ElderexInterval.IntervalType type){
            // A fresh list for each call. When the object is absent it comes back empty rather
            // than null.
            ArrayList<ElderexOpenInterval.ElderexTimeInWeek> intervals = new ArrayList<ElderexOpenInterval.ElderexTimeInWeek>();
            if (intervalsJson != null){
                Set<Map.Entry<String, JsonElement>> dayEntries = intervalsJson.entrySet();
                // Entries follow the key order of the JSON object, so the list order matches the
                // source document.
                for(Map.Entry<String,JsonElement> currDayEntry : dayEntries){
                    String currDay = currDayEntry.getKey();
                    JsonElement currDayInfo = currDayEntry.getValue();
                    // Non-object entries are added as null
                    ElderexOpenInterval.ElderexTimeInWeek interval = null;
                    if (currDayInfo.isJsonObject()) {
                        // Each day object must carry "open" and "close" as numbers. For example,
                        // "monday": {"open": 480, "close": 1020} becomes
                        // ElderexTimeInWeek("monday", 480, 1020, type).
                        interval = new ElderexOpenInterval.ElderexTimeInWeek(currDay, currDayInfo.getAsJsonObject().get("open").getAsInt(), currDayInfo.getAsJsonObject().get("close").getAsInt(), type);
                    }
                    // Every key adds exactly one element, so the list size always equals the
                    // number of keys.
                    intervals.add(interval);
                }

            }
            return intervals;
        }

    }
}
