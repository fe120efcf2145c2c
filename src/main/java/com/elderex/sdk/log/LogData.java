/*
 * Holds the payload of a log entry, which Gson writes under the snake_case keys set by each
 * @SerializedName. LogItem uses a default Gson, so fields left null are left out of the JSON, and
 * each kind of event only fills the fields it needs. The setForType* helpers set the fields for
 * one kind of event together. Three of them send a single id to beaconId or geofenceId depending
 * on the area type.
 */
package com.elderex.sdk.log;

import com.google.gson.annotations.SerializedName;

public class LogData {

    @SerializedName("type")
    private LogTypeEnum type;

    @SerializedName("action")
    private LogActionTypeEnum actionType;

    @SerializedName("trigger")
    private LogTriggerEventEnum trigger;

    @SerializedName("area_type")
    private LogAreaTypeEnum areaType;

    @SerializedName("geofence_id")
    private String geofenceId;

    @SerializedName("beacon_id")
    private String beaconId;

    @SerializedName("rule_id")
    private String ruleId;

    /**
     * The accessors call this proximityUUID, but the JSON key is proximity_uuid.
     */
    @SerializedName("proximity_uuid")
    private String proximityUuid;

    @SerializedName("major")
    private String major;

    @SerializedName("minor")
    private String minor;

    /**
     * permissionType and state have setters but no getters here; Gson reads the fields directly,
     * so they are still serialized.
     */
    @SerializedName("permission_type")
    private LogPermissionTypeEnum permissionType;

    @SerializedName("state")
    private LogState state;

    public LogTypeEnum getType() {
        return type;
    }

    public void setType(LogTypeEnum type) {
        this.type = type;
    }

    public LogActionTypeEnum getActionType() {
        return actionType;
    }

    public void setActionType(LogActionTypeEnum actionType) {
        this.actionType = actionType;
    }

    public LogTriggerEventEnum getTrigger() {
        return trigger;
    }

    public void setTrigger(LogTriggerEventEnum trigger) {
        this.trigger = trigger;
    }

    public LogAreaTypeEnum getAreaType() {
        return areaType;
    }

    public void setAreaType(LogAreaTypeEnum areaType) {
        this.areaType = areaType;
    }

    public String getGeofenceId() {
        return geofenceId;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getProximityUUID() {
        return proximityUuid;
    }

    public void setProximityUUID(String proximityUUID) {
        this.proximityUuid = proximityUUID;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public void setPermissionType(LogPermissionTypeEnum type){ this.permissionType = type; }

    /**
     * The id goes to beaconId for beacon and to geofenceId for geofence, and is dropped for any
     * other area type or null. Example: (a, geofence, "g1") sets geofenceId to "g1" and leaves any
     * earlier beaconId as it was.
     */
    public void setForTypeAction(LogActionTypeEnum action, LogAreaTypeEnum areaType, String id){
        setActionType(action);
        setAreaType(areaType);
        if(areaType == LogAreaTypeEnum.beacon){
            setBeaconId(id);
        }else if(areaType == LogAreaTypeEnum.geofence){
            setGeofenceId(id);
        }
    }

    /**
     * Same id routing as setForTypeAction, but it sets trigger and leaves actionType unchanged.
     */
    public void setForTypeTrigger(LogTriggerEventEnum trigger, LogAreaTypeEnum areaType, String id){
        setTrigger(trigger);
        setAreaType(areaType);
        if(areaType == LogAreaTypeEnum.beacon){
            setBeaconId(id);
        }else if(areaType == LogAreaTypeEnum.geofence){
            setGeofenceId(id);
        }
    }

    /**
     * Sets only the area type and its id; type, action and trigger are left for the caller.
     */
    public void setForTypeOpenNotification(LogAreaTypeEnum type, String id){
        setAreaType(type);
        if(type == LogAreaTypeEnum.beacon){
            setBeaconId(id);
        }else if (type == LogAreaTypeEnum.geofence){
            setGeofenceId(id);
        }
    }

    /**
     * Fills the two fields of a permission event and leaves area, ids and action untouched.
     */
    public void setForTypePermission(LogPermissionTypeEnum type, LogState state){
        setPermissionType(type);
        setState(state);
    }

    public void setState(LogState state){ this.state = state; }

}
