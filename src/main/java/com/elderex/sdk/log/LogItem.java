/*
 * One log entry made of an event kind, a LogData payload, a device identifier and a UTC timestamp
 * string, converted to and from JSON with Gson. Gson's default output is compact, so each item
 * fits on one line of the stores in CollectLogData. Each typed constructor first calls the
 * no-argument constructor, which sets event to log, adds an empty LogData and stamps the current
 * date. It then swaps in a newly filled LogData and stamps the date again, so event always ends up
 * as log. The (LogData, String) constructor skips that step.
 */
package com.elderex.sdk.log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LogItem {

    @SerializedName("event")
    private LogEventTypeEnum event;

    @SerializedName("data")
    private LogData data;

    @SerializedName("udid")
    private String udid;

    @SerializedName("date")
    private String date;

    public LogItem(LogTypeEnum logType, LogTriggerEventEnum triggerEnum, LogAreaTypeEnum areaType, String id, String udid){
        this();
        LogData data = new LogData();
        data.setType(logType);
        data.setTrigger(triggerEnum);
        data.setAreaType(areaType);
        // getTimeInMillis gives the current epoch time whatever the calendar's zone; DateFormatter
        // applies the UTC rendering.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        setDate(DateFormatter.formatDate(new Date(calendar.getTimeInMillis())));
        // beacon sends id to beaconId and geofence to geofenceId; for other area types the id is
        // not stored.
        if(areaType == LogAreaTypeEnum.beacon){
            data.setBeaconId(id);
        }else if(areaType == LogAreaTypeEnum.geofence){
            data.setGeofenceId(id);
        }
        setUdid(udid);
        setData(data);
    }

    /**
     * Same as the constructor above without an id, so neither beaconId nor geofenceId is set.
     */
    public LogItem(LogTypeEnum logType, LogTriggerEventEnum triggerEnum, LogAreaTypeEnum areaType, String udid){
        this();
        LogData data = new LogData();
        data.setType(logType);
        data.setTrigger(triggerEnum);
        data.setAreaType(areaType);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        setDate(DateFormatter.formatDate(new Date(calendar.getTimeInMillis())));
        setUdid(udid);
        setData(data);
    }

    /**
     * Sets only the type and action in the payload; trigger and area type stay null and are left
     * out of the JSON.
     */
    public LogItem (LogTypeEnum logType, LogActionTypeEnum actionType, String udid){
        this();
        LogData data = new LogData();
        data.setType(logType);
        data.setActionType(actionType);
        setUdid(udid);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        setDate(DateFormatter.formatDate(new Date(calendar.getTimeInMillis())));
        setData(data);
    }

    /**
     * The permission type and state are filled through setForTypePermission, so the payload
     * carries no area or trigger.
     */
    public LogItem(LogTypeEnum logType, LogPermissionTypeEnum permissionType, LogState state, String udid ){
        this();
        LogData data = new LogData();
        data.setType(logType);
        data.setForTypePermission(permissionType, state);

        setUdid(udid);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        setDate(DateFormatter.formatDate(new Date(calendar.getTimeInMillis())));
        setData(data);
    }

    public LogItem(LogTypeEnum logType, LogState state, String udid){
        this();
        LogData data = new LogData();
        data.setType(logType);
        data.setState(state);
        setUdid(udid);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        setDate(DateFormatter.formatDate(new Date(calendar.getTimeInMillis())));
        setData(data);
    }

    /**
     * Also the form Gson falls back on when it builds items in createFromJsonString, so the
     * stamped date and event are overwritten by any values present in the JSON.
     */
    public LogItem (){
        LogData data = new LogData();
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        setDate(DateFormatter.formatDate(new Date(calendar.getTimeInMillis())));
        this.event = LogEventTypeEnum.log;
        this.data = data;
    }

    /**
     * Does not call this(), so event and udid stay null and are left out of the JSON unless set
     * afterwards.
     */
    public LogItem (LogData data, String date) {
        this.setData(data);
        this.setDate(date);
    }

    public void setEvent(LogEventTypeEnum event){
        this.event = event;
    }

    public LogEventTypeEnum getEvent() {
        return event;
    }

    public LogData getData() {
        return data;
    }

    public void setData(LogData data) {
        this.data = data;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Compact Gson output escapes line breaks inside strings, so the result is a single line as
     * the line-based files require.
     */
    public String toJSONString(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns null for null or empty input and throws Gson's JsonSyntaxException on malformed
     * JSON; callers reading files treat null as a line to skip.
     */
    public static LogItem createFromJsonString(String json){
        Gson gson = new Gson();
        return gson.fromJson(json, LogItem.class);
    }

}
