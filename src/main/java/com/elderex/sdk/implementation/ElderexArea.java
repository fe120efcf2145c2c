/*
 * An area, mapped for JSON with Gson and for storage with ORMLite, that turns location events into
 * user notifications. handleEvent keeps only events matching the rule's trigger type, then applies
 * the rule at once or after a latch delay on a per-area Timer; for beacons, proximity is checked
 * again when the timer fires. applyRule checks the date window, opening hours and
 * shouldHandleEvent, logs the trigger, enforces global, group and per-rule counter limits, and
 * increments those counters, rolling them back when a step fails. It then asks the manager's
 * delegate on the main looper, and either starts an AreaNotificationTask or undoes the counters.
 * Subclasses supply getAreaType and getManager.
 */
package com.elderex.sdk.implementation;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexAreaDelegateNotifyUserForEventCallback;
import com.elderex.sdk.ElderexDelayedCustomEventHandlingAreaDelegate;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventCounterPersistor;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.EventGroupCounterPersistor;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.dto.Area;
import com.elderex.sdk.dto.RuleAction;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogData;
import com.elderex.sdk.log.LogEventTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTriggerEventEnum;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.BeaconManager;
import com.elderex.sdk.obfuscated.Logger;
import com.elderex.sdk.obfuscated.ResponseListener;
import com.elderex.sdk.obfuscated.GeofenceManager;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parsed caches and latch fields carry no Gson or ORMLite annotations; they are built on
 * demand from the stored text and the first latched event.
 */
public abstract class ElderexArea  implements Parcelable, com.elderex.sdk.ElderexArea, Serializable {
    private static final long serialVersionUID = 8902346633694710092L;
    @SerializedName("id")
    @DatabaseField(columnName = "id", canBeNull = false, id = true)
    String mId;
    @SerializedName("name")
    @DatabaseField(columnName = "name", canBeNull = false)
    String mName;
    @SerializedName("address")
    @DatabaseField(columnName = "address")
    String mAddress;
    @SerializedName("group_id")
    @DatabaseField(columnName = "groupId")
    String mGroupId;
    @SerializedName("timezone")
    @DatabaseField(columnName = "timezone")
    private String mTimezone;
    @SerializedName("start")
    @DatabaseField(columnName = "startDatetime", dataType = DataType.DATE)
    Date mStartDatetime;
    @SerializedName("end")
    @DatabaseField(columnName = "endDatetime", dataType = DataType.DATE)
    Date mEndDatetime;
    @SerializedName("updated_at")
    @DatabaseField(columnName = "lastUpdatedDatetime", dataType = DataType.DATE)
    Date mLastUpdatedDatetime = new Date();
    @SerializedName("opening_hours")
    @DatabaseField(columnName = "opening_hours")
    private String mSchedule;
    /**
     * Cache built from mSchedule. It stays null when mSchedule is null or not valid JSON, so each
     * later call tries parsing again.
     */
    private ElderexOpenInterval openInterval;
    private ElderexTimezone timezone;
    @SerializedName("rules_actions")
    @ForeignCollectionField(eager = true)
    public Collection<ElderexRule> mRules;
    /**
     * Created by the first latched event and then reused. Together with latchTask it is only
     * touched inside synchronized(this) in handleEvent, and at most one latch task is pending per
     * area.
     */
    private Timer latchTimer;
    private TimerTask latchTask;

    @Override
    public String id() {
        return mId;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public String address() {
        return mAddress;
    }

    @Override
    public String groupId() {
        return mGroupId;
    }

    /**
     * Parses mSchedule once and tags the interval with the area type followed by the id; for
     * example, type B and id 42 give B42. A parse failure is logged and null is returned.
     */
    final ElderexOpenInterval getOpenInterval() {
        if (openInterval == null && mSchedule != null) {

            try {
                openInterval = new ElderexOpenInterval(new JSONObject(mSchedule));
                openInterval.setAreaRef(getAreaType() + id());
                openInterval.setTimezone(getTimezone());
                return openInterval;
            } catch (JSONException e) {
                Logger.error("ElderexArea", "Schedule String object cannot be parsed to JSON object. String data must be corrupted.");
            }
        }

        return openInterval;
    }

    /**
     * Parses mTimezone once. On a parse failure the stack trace is printed and null is returned,
     * so the next call retries.
     */
    final ElderexTimezone getTimezone() {
        if (timezone == null && mTimezone != null) {
            try {
                timezone = new ElderexTimezone(new JSONObject(mTimezone));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return timezone;
    }


    public abstract String getAreaType();

    protected ElderexArea() {
    }


    /**
     * Copies the DTO fields. Timezone and opening hours are kept as their toString text, so
     * data.timezone, data.opening_hours and data.rules_actions must be non-null. Each RuleAction
     * becomes an ElderexRule in a list sized to match.
     */
    public ElderexArea(Area data) {
        this.mId = data.id;
        this.mGroupId = data.group_id;
        this.mName = data.name;
        this.mAddress = data.address;
        this.mStartDatetime = data.start;
        this.mEndDatetime = data.end;
        this.mTimezone = data.timezone.toString();
        this.mSchedule = data.opening_hours.toString();
        this.mLastUpdatedDatetime = data.updated_at;
        this.mRules = new ArrayList<ElderexRule>(data.rules_actions.size());
        for (RuleAction ruleAction : data.rules_actions){
            mRules.add(new ElderexRule(ruleAction));
        }

    }

    /**
     * Each matching call cancels this area's pending latch task, whatever rule it was for. It then
     * either applies the rule on the calling thread or schedules a new latch. Example: with
     * latchTime 5 the task runs 5000 ms later, and another matching event within those 5 s cancels
     * it and restarts the wait.
     */
    public final void handleEvent(final ElderexEvent event) {
        final ElderexRule rule = event.rule();
        // The managers hand every rule of the area over; one of another trigger must not cancel a pending latch.
        if (rule.getAntecedant().triggerType() != event.eventKind()) return;
        boolean applyNow = false;
        Integer latchSeconds = rule.antecedant().latchTime();

        synchronized (this) {
            if (latchTask != null) {
                latchTask.cancel();
                latchTask = null;
                // purge removes the cancelled task from the timer's queue.
                latchTimer.purge();
            }

            latchSeconds = rule.antecedant().latchTime();
            final ElderexArea area = this;
            if (latchSeconds == null || latchSeconds == 0) {
                // Apply rule immediately
                applyNow = true;
            } else {
                // Create latch task and schedule it
                // for the amount of seconds specified as latch time
                latchTask = new TimerTask() {
                    @Override
                    public final void run() {
                        try {
                            // When the latch expires, a beacon event is checked against the
                            // manager's current state: the event's area must still be active and
                            // its region must still contain a beacon.
                            if (area.getManager() instanceof BeaconManager && event instanceof ElderexBeaconRegionEvent) {
                                BeaconManager beaconManager = (BeaconManager) area.getManager();
                                ElderexBeaconRegionEvent regionEvent = (ElderexBeaconRegionEvent) event;
                                if (beaconManager.isAreaActive(event.area()) && beaconManager.hasBeaconInRegion(regionEvent.eventRegion)) {
                                    int maxProximity = rule.antecedant().maximumProximity();
                                    int minProximity = rule.antecedant().minimumProximity();

                                    ElderexBeacon beacon = regionEvent.eventBeacon;
                                    String beaconKey = BeaconManager.buildKey(beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor());
                                    // The beacon from the event is swapped for the manager's
                                    // current record under the same UUID, major and minor key, so
                                    // proximity is read at fire time. If no record exists, nothing
                                    // is applied.
                                    beacon = beaconManager.beaconsByKey.get(beaconKey);
                                    if (beacon != null) {
                                        int currentProximity = beacon.getProximity();

                                        // Proximity 3 is refined by distance into 4 or 5
                                        if (currentProximity == 3) {
                                            double beaconDistance = beacon.getDistance();
                                            double maxDistanceMediumFar = rule.antecedant().maxDistanceMediumFar();
                                            // A negative rule value means none was set. The
                                            // max_distance_medium_far preference is used instead,
                                            // defaulting to 10.0; with that default, a distance of
                                            // 7.5 becomes 4 and 12 becomes 5.
                                            if (maxDistanceMediumFar < 0){
                                                maxDistanceMediumFar = Double.valueOf(beaconManager.getStringPreferenceWithDefault("max_distance_medium_far", "10.0"));
                                            }
                                            if (beaconDistance < maxDistanceMediumFar) {
                                                currentProximity = 4;
                                            } else {
                                                currentProximity = 5;
                                            }
                                        }

                                        // Rule bounds of 3 are widened to cover both refined
                                        // values: a maximum of 3 becomes 5 and a minimum of 3
                                        // becomes 4. A rule with both bounds at 3 therefore
                                        // accepts 4 and 5.
                                        if (maxProximity == 3) {
                                            maxProximity = 5;
                                        }
                                        if (minProximity == 3) {
                                            minProximity = 4;
                                        }


                                        // Apply the rule only while the beacon is within the rule's proximity range
                                        boolean isInsideProximity = false;
                                        if (currentProximity >= minProximity && currentProximity <= maxProximity) {
                                            isInsideProximity = true;
                                        }
                                        // Inside the range, only rules triggered on_entry or
                                        // on_exit are applied.
                                        if (isInsideProximity && rule.antecedant().trigger().equalsIgnoreCase("on_entry") ||
                                                isInsideProximity && rule.antecedant().trigger().equalsIgnoreCase("on_exit")) {
                                            applyRule(rule, event);
                                        }
                                    }
                                    // While the area is active and a beacon is present, the task
                                    // ends here whether or not it applied the rule.
                                    return;
                                }
                                // Once the area is inactive or its region is empty, only on_exit
                                // rules are applied.
                                if (rule.antecedant().trigger().equalsIgnoreCase("on_exit")){
                                    applyRule (rule, event);
                                }
                                return;
                            }
                            // Geofence events are applied when the latch expires, with no further
                            // checks.
                            if (area.getManager() instanceof GeofenceManager && event instanceof ElderexGeofenceEvent) {
                                applyRule(rule, event);
                            }

                        } catch (Exception e) {
                            Logger.error("ElderexArea", "Failed to retrieve manager", e);
                        }
                    }
                };

                if (latchTimer == null) {
                    latchTimer = new Timer("ElderexArea Latch Timer");
                }

                // The delay is in milliseconds. The 1000L literal keeps the multiplication in long
                // arithmetic.
                latchTimer.schedule(latchTask, latchSeconds * 1000L);
            }
        }

        // applyRule runs outside the synchronized block. It is synchronized on the area itself.
        if (applyNow) {
            applyRule(rule, event);
        }

    }

    /**
     * Builds a lookup key from the area id, area type, event type and rule id, plus the rule's
     * count and period limits. It trims outdated history of the stored counter, then reads the
     * current count. Each failing step is logged as a warning, and a failed read returns 0.
     */
    final int getEventCount(ElderexRule rule, int eventType) {
        int results = 0;
        EventCounter counter = new EventCounter();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEventType(eventType);
        counter.setRuleId(rule.id());
        counter.setMinimumEventCount(rule.antecedant().minimumEventCount());
        counter.setMaximumEventCount(rule.antecedant().maximumEventCount());
        counter.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
        counter.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());
        try {
            EventCounterPersistor
                    .getInstance(
                            getManager().getContext())
                    .trimOutdatedHistoryElementsOfEventCounter(
                            EventCounterPersistor
                                    .getInstance(getManager().
                                            getContext())
                                    .findEventCounter(counter));
        } catch (Exception e) {
            Logger.warn("ElderexArea", "Event counter has not yet been initialized: " + e.getMessage());
        }
        try {
            results = EventCounterPersistor.getInstance(
                    getManager().getContext())
                    .getCurrentCounter(counter);
        } catch (Exception e) {
            Logger.warn("ElderexArea", "Failed to retrieve events counter value: " + e.getMessage());
        }
        return results;
    }

    /**
     * Works like getEventCount, but the key also carries the group id and the rule's group limits.
     */
    private int getGroupEventCount(ElderexRule rule, int eventType) {
        int results = 0;
        EventGroupCounter counter = new EventGroupCounter();
        counter.groupId = groupId();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEventType(eventType);
        counter.setRuleId(rule.id());
        counter.setMinimumGroupEventCount(rule.antecedant().minimumGroupEventCount());
        counter.setMaximumGroupEventCount(rule.antecedant().maximumGroupEventCount());
        counter.setMinimumGroupEventsPeriod(rule.antecedant().minimumGroupEventsPeriod());
        counter.setMaximumGroupEventsPeriod(rule.antecedant().maximumGroupEventsPeriod());
        try {
            EventGroupCounterPersistor
                    .getInstance(
                            getManager().getContext())
                    .trimOutdatedHistoryElementsOfEventCounter(
                            EventGroupCounterPersistor
                                    .getInstance(getManager().getContext())
                                    .findEventGroupCounter(counter));
        } catch (Exception e) {
            Logger.warn("ElderexArea", "Event group counter has not yet been initialized: " + e.getMessage());
        }
        try {
            results = EventGroupCounterPersistor.getInstance(
                    getManager().getContext())
                    .getCurrentCounter(counter);
        } catch (Exception e) {
            Logger.warn("ElderexArea", "Failed to retrieve group events counter value: " + e.getMessage());
        }
        return results;
    }

    /**
     * Trims the global counter's history, then reads its current count. Failures are logged and
     * give 0.
     */
    private int getGlobalEventCount() {
        int results = 0;
        GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
        try {
            GlobalLimitsCounterPersistor
                    .getInstance(
                            getManager().getContext())
                    .trimOutdatedHistoryElementsOfEventCounter();
        } catch (Exception e) {
            Logger.warn("ElderexArea", "Global counter has not yet been initialized: " + e.getMessage());
        }
        try {
            results = GlobalLimitsCounterPersistor.getInstance(
                    getManager().getContext())
                    .getCurrentCounter(globalLimitsCounter);
        } catch (Exception e) {
            Logger.warn("ElderexArea", "Failed to retrieve global events counter value: " + e.getMessage());
        }
        return results;
    }

    /**
     * Returns the stored global counter. If the lookup throws, the error is logged and the newly
     * built counter is returned.
     */
    private GlobalLimitsCounter getGlobalLimitsCounter() {
        GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
        try {
            globalLimitsCounter = GlobalLimitsCounterPersistor.getInstance(
                    getManager().getContext())
                    .findGlobalLimitsCounter(globalLimitsCounter);
        } catch (SQLException e) {
            Logger.error("ElderexArea", "Failed to retrieve global events limit counter", e);
        } catch (Exception e) {
            Logger.error("ElderexArea", "Failed to retrieve global events limit counter", e);
        }
        return globalLimitsCounter;
    }

    /**
     * Returns the persistor's result, or false with an error logged when anything throws.
     */
    private boolean incrementGlobalCounter() {
        GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
        try {
            return GlobalLimitsCounterPersistor.getInstance(
                    getManager().getContext())
                    .increment(globalLimitsCounter);
        } catch (android.database.SQLException e) {
            Logger.error("ElderexArea", "Failed to increment global events counter", e);
            return false;
        } catch (Exception e) {
            Logger.error("ElderexArea", "Failed to increment global events counter", e);
            return false;
        }
    }

    /**
     * Takes count off the global counter. Returns false when anything throws.
     */
    private boolean decrementGlobalCounter(int count) {
        GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
        try {
            return GlobalLimitsCounterPersistor.getInstance(
                    getManager().getContext())
                    .decrement(globalLimitsCounter, count);
        } catch (android.database.SQLException e) {
            Logger.error("ElderexArea", "Failed to increment global events counter", e);
            return false;
        } catch (Exception e) {
            Logger.error("ElderexArea", "Failed to increment global events counter", e);
            return false;
        }
    }

    /**
     * Returns the persistor's result, or -1 on failure. decrementCounters uses only values above 0
     * as the amount to take off the global and group counters.
     */
    private int decrementEventCounter(ElderexRule rule, int eventType) {
        EventCounter counter = new EventCounter();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEventType(eventType);
        counter.setRuleId(rule.id());
        counter.setMinimumEventCount(rule.antecedant().minimumEventCount());
        counter.setMaximumEventCount(rule.antecedant().maximumEventCount());
        counter.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
        counter.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());
        try {
            return EventCounterPersistor.getInstance(getManager().getContext()).decrement(counter);
        } catch (android.database.SQLException e) {
            Logger.error("ElderexArea", "Failed to reset events counter", e);
            return -1;
        } catch (Exception e) {
            Logger.error("ElderexArea", "Failed to reset events counter", e);
            return -1;
        }
    }

    /**
     * Returns the persistor's result, or -1 on failure. resetCounters uses a value above 0 as the
     * amount to take off the global and group counters.
     */
    private int resetEventCounter(ElderexRule rule, int eventType) {
        EventCounter counter = new EventCounter();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEventType(eventType);
        counter.setRuleId(rule.id());
        counter.setMinimumEventCount(rule.antecedant().minimumEventCount());
        counter.setMaximumEventCount(rule.antecedant().maximumEventCount());
        counter.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
        counter.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());
        try {
            return EventCounterPersistor.getInstance(getManager().getContext()).reset(counter);
        } catch (android.database.SQLException e) {
            Logger.error("ElderexArea", "Failed to reset events counter", e);
            return -1;
        } catch (Exception e) {
            Logger.error("ElderexArea", "Failed to reset events counter", e);
            return -1;
        }
    }

    /**
     * False on failure. applyRule then aborts and takes back the global and group increments.
     */
    private boolean incrementEventCounter(ElderexRule rule, int eventType) {
        EventCounter counter = new EventCounter();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEventType(eventType);
        counter.setRuleId(rule.id());
        counter.setMinimumEventCount(rule.antecedant().minimumEventCount());
        counter.setMaximumEventCount(rule.antecedant().maximumEventCount());
        counter.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
        counter.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());
        try {
            return EventCounterPersistor.getInstance(getManager().getContext()).increment(counter);
        } catch (android.database.SQLException e) {
            Logger.error("ElderexArea", "Failed to increment events counter", e);
            return false;
        } catch (Exception e) {
            Logger.error("ElderexArea", "Failed to increment events counter", e);
            return false;
        }
    }

    /**
     * Takes count off the group counter. Failures are only logged, so callers get no result.
     */
    private void decrementGroupCounter(ElderexRule rule, int eventType, int count) {
        EventGroupCounter counter = new EventGroupCounter();
        counter.groupId = groupId();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEventType(eventType);
        counter.setRuleId(rule.id());
        counter.setMinimumGroupEventCount(rule.antecedant().minimumGroupEventCount());
        counter.setMaximumGroupEventCount(rule.antecedant().maximumGroupEventCount());
        counter.setMinimumGroupEventsPeriod(rule.antecedant().minimumGroupEventsPeriod());
        counter.setMaximumGroupEventsPeriod(rule.antecedant().maximumGroupEventsPeriod());
        try {
            EventGroupCounterPersistor.getInstance(
                    getManager().getContext())
                    .decrement(counter, count);
        } catch (android.database.SQLException e) {
            Logger.error("ElderexArea", "Failed to increment group events counter", e);
        } catch (Exception e) {
            Logger.error("ElderexArea", "Failed to increment group events counter", e);
        }
    }

    /**
     * Returns null for a null template. Replaces {namespace}, {udid}, {id} and {ext_id}. For
     * example, "/{namespace}/areas/{id}" with namespace "ns" and id "42" gives "/ns/areas/42". The
     * values are inserted as written.
     */
    protected String replaceTemplatePlaceholders(String template,
                                                 ElderexEvent event) throws Exception {
        if (template == null) {
            return null;
        }
        ElderexSDK sdk = ElderexSDK.getExistingInstance();
        String defaultData = sdk.buildUserData();
        // User data comes from the stored user.data preference, falling back to freshly built
        // data. Without an ext_id, the {ext_id} placeholder is replaced with itself and remains in
        // the output.
        JSONObject userData = new JSONObject(sdk.prefs.getString("user.data", defaultData));
        String userExtId = "{ext_id}";
        try {
            userExtId = userData.getString("ext_id");
        } catch (Exception ignored) {
        }

        // Every occurrence of each placeholder is replaced. {id} comes from the event's area, not
        // necessarily this object.
        return template.
                replace("{namespace}",
                        getManager().namespace).
                replace("{udid}",
                        ElderexSDK.getExistingInstance().getDeviceUuid()).
                replace("{id}",
                        event.area().id()).
                replace("{ext_id}",
                        userExtId);
    }


    abstract public AreaManager getManager() throws Exception;

    /**
     * Synchronized on the area, so latch tasks and direct calls for the same area run one at a
     * time. The trigger type, the date window, opening hours and shouldHandleEvent are checked in
     * order before the trigger is logged, so events rejected there leave no log. The limit checks
     * come after the log, so an event over a limit is still logged.
     */
    private synchronized void applyRule(final ElderexRule rule, final ElderexEvent event) {
        try {

            int eventType = event.eventKind();
            if (rule.getAntecedant().triggerType() != eventType) {
                return;
            }
            Date now = new Date();


            boolean fireEvent = true;

            // Both bounds are exclusive: an event exactly at mStartDatetime or at mEndDatetime is
            // rejected.
            if (!(mStartDatetime.before(now) && now.before(mEndDatetime))) {
                fireEvent = false;
            }

            if (fireEvent) {
                if (!getOpenInterval().isWithinOpenHours(now)) {
                    fireEvent = false;
                }
            }

            if (fireEvent) {
                if (!shouldHandleEvent(rule, event)) {
                    fireEvent = false;
                }
            }


            if (!fireEvent) {
                return;
            }

            try {
                LogItem log = new LogItem();
                LogData logData = log.getData();
                log.setUdid(ElderexSDK.getExistingInstance().getDeviceUuid());

                LogAreaTypeEnum areaType;
                // Area type B is logged as beacon, and any other type as geofence.
                if (getAreaType().equalsIgnoreCase("B")) {
                    areaType = LogAreaTypeEnum.beacon;
                } else {
                    areaType = LogAreaTypeEnum.geofence;
                }
                // Any event kind other than EXITED is logged as on_entry.
                LogTriggerEventEnum triggerEvent = LogTriggerEventEnum.on_entry;
                if (eventType == ElderexEvent.EXITED) {
                    triggerEvent = LogTriggerEventEnum.on_exit;
                }
                logData.setForTypeTrigger(triggerEvent, areaType, mId);
                logData.setType(LogTypeEnum.trigger);
                logData.setRuleId(rule.id());
                log.setData(logData);
                log.setEvent(LogEventTypeEnum.log);

                getManager().addLog(log);
            } catch (Exception e) {
                Logger.error("ElderexArea", "Failed to log event", e);
            }

            // A global maximum of 0 turns the limit off. With a maximum of 5 and 5 counted events,
            // the event stops here.
            if (rule.antecedant().underGlobalCounter() && getGlobalLimitsCounter().getMaximumEventCount() != 0 && getGlobalEventCount() >= getGlobalLimitsCounter().getMaximumEventCount()) {
                return;
            }

            boolean isGroup = mGroupId != null && !TextUtils.isEmpty(mGroupId);

            // Maximums are checked before incrementing. With a maximum of 3, a count of 3 drops
            // the event, while a count of 2 lets it through to become the third.
            if (isGroup && !rule.antecedant().hasNoMaximumGroupEventCount()) {
                int eventCount = getGroupEventCount(rule, eventType);
                if (eventCount >= rule.antecedant().maximumGroupEventCount()) {
                    return;
                }
            }

            if (!rule.antecedant().hasNoMaximumEventCount()) {
                int eventCount = getEventCount(rule, eventType);
                if (eventCount >= rule.antecedant().maximumEventCount()) {
                    return;
                }
            }

            boolean updated = false;

            // The global last-event time is recorded before the increment. A later abort, or a
            // delegate refusal, sets it back to 0.
            if (event.rule().antecedant().underGlobalCounter()) {
                long t = System.currentTimeMillis();
                try {
                    GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
                    GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalLimitsCounter, t);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                updated = incrementGlobalCounter();
            }
            // The per-rule counter is incremented for every event that passed the limits, even one
            // that will still fail a minimum below.
            boolean eventCounterUpdated = incrementEventCounter(rule, event.eventKind());
            boolean groupCounterUpdated = false;

            if ( isGroup) {
                EventGroupCounter groupCounter = new EventGroupCounter();
                groupCounter.groupId = groupId();
                groupCounter.setAreaId(id());
                groupCounter.setAreaKey(getAreaType());
                groupCounter.setEventType(event.eventKind());
                groupCounter.setRuleId(rule.id());
                groupCounter.setMinimumGroupEventCount(rule.antecedant().minimumGroupEventCount());
                groupCounter.setMaximumGroupEventCount(rule.antecedant().maximumGroupEventCount());
                groupCounter.setMinimumGroupEventsPeriod(rule.antecedant().minimumGroupEventsPeriod());
                groupCounter.setMaximumGroupEventsPeriod(rule.antecedant().maximumGroupEventsPeriod());
                try {
                    groupCounterUpdated = EventGroupCounterPersistor.getInstance(getManager().getContext()).increment(groupCounter);
                } catch (android.database.SQLException e) {
                    Logger.error("ElderexArea", "Failed to increment group events counter", e);
                } catch (Exception e) {
                    Logger.error("ElderexArea", "Failed to increment group events counter", e);
                }
            }

            // A failed global increment aborts the firing, takes back the event and group increments
            // and clears the timestamp.
            if (event.rule().antecedant().underGlobalCounter() && !updated) {
                if (eventCounterUpdated) decrementEventCounter(rule, eventType);
                if (groupCounterUpdated) decrementGroupCounter(rule, eventType, 1);
                try {
                    GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
                    GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalLimitsCounter, 0L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            if (!eventCounterUpdated) {
                //can't execute event if counter is not updated; take back the global and group increments
                if (updated) decrementGlobalCounter(1);
                if (groupCounterUpdated) decrementGroupCounter(rule, eventType, 1);
                try {

                    GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
                    GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalLimitsCounter, 0L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // Minimums are checked after incrementing, so the count includes this event. Example:
            // with a minimum of 3, the first two events are counted but not notified, and the
            // third fires. The counters are not rolled back here, so the counts below the minimum
            // build up.
            if (!rule.antecedant().hasNoMinimumEventCount()) {
                if (rule.antecedant().minimumEventCount() > getEventCount(rule, eventType)) {
                    try {

                        GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
                        GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalLimitsCounter, 0L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }

            if (isGroup) {
                if (!rule.antecedant().hasNoMinimumGroupEventCount()) {
                    // Same rule for the group: the group count already includes this event.
                    if (rule.antecedant().minimumGroupEventCount() > getGroupEventCount(rule, eventType)) {
                        try {

                            GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
                            GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalLimitsCounter, 0L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            }

            // The delegate is consulted on the main looper while the counters already include this
            // event. A refusal takes them back through decrementCounters and clears the global
            // last-event time.
            Handler h = new Handler(getManager().getContext().getMainLooper());
            h.post(new Runnable() {

                @Override
                public final void run() {

                    try {

                        final AreaManager manager = getManager();

                        // A delayed delegate answers through the callback, possibly later, and the
                        // counters stay incremented until it does. If it never calls back, nothing
                        // is shown or undone.
                        if (manager.delegate instanceof ElderexDelayedCustomEventHandlingAreaDelegate) {

                            ElderexAreaDelegateNotifyUserForEventCallback callback = new ElderexAreaDelegateNotifyUserForEventCallback() {

                                @Override
                                public void shouldNotifyUser(boolean shouldNotifyUser) {
                                    if (shouldNotifyUser) {
                                        // AreaNotificationTask gets its own thread because it may
                                        // contact the server.
                                        new Thread(new AreaNotificationTask(ElderexArea.this, event, rule)).start();
                                    } else {

                                        // Roll back the counters incremented for this event
                                        ElderexArea.this.decrementCounters(rule, event.eventKind());

                                        // Clear the last global event time
                                        try {

                                            GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
                                            GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalLimitsCounter, 0L);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };

                            // The delayed delegate decides asynchronously through the callback
                            ElderexAreaDelegate delegate = manager.delegate;
                            // The delegate is read again into a local before the call, so the cast
                            // works on that one reference.
                            if (delegate != null && delegate instanceof ElderexDelayedCustomEventHandlingAreaDelegate) {
                                ((ElderexDelayedCustomEventHandlingAreaDelegate) delegate).shouldNotifyUserForEvent(event, callback);
                            }

                        } else {
                            boolean shouldHandle = true;

                            // With no delegate, the notification goes ahead. A plain delegate
                            // decides synchronously on the main thread.
                            if (manager.delegate != null && !(manager.delegate instanceof ElderexDelayedCustomEventHandlingAreaDelegate)) {
                                shouldHandle = manager.delegate.shouldNotifyUserForEvent(event);
                            }
                            if (shouldHandle) {
                                new Thread(new AreaNotificationTask(ElderexArea.this, event, rule)).start();
                            } else {
                                ElderexArea.this.decrementCounters(rule, event.eventKind());


                                try {

                                    GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
                                    GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalLimitsCounter, 0L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }catch (Exception e){
            Logger.error("ElderexArea", String.format("Caught exception while applying rule %s for area %s", rule, ElderexArea.this), e);
        }
    }


    /**
     * Subclass can override this method for custom event handling
     */
    protected boolean shouldHandleEvent(final ElderexRule rule,
                                        final ElderexEvent event) {
        return true;
    }

    @Override
    public void resetAllEventsCounters() {
        // Resets the entry and exit counters of every rule in mRules. mRules must be non-null.
        for (ElderexRule rule : mRules) {
            resetCounters(rule, ElderexEvent.ENTERED);

            resetCounters(rule, ElderexEvent.EXITED);
        }
    }

    /**
     * The amount removed from the global and group counters is whatever the event counter reset
     * returned; nothing is removed when it removed nothing or failed.
     */
    private void resetCounters(ElderexRule rule,
                               int eventType) {
        int resetCount = resetEventCounter(rule, eventType);

        if (rule.antecedant().underGlobalCounter() && resetCount > 0) {
            decrementGlobalCounter(resetCount);
        }

        if (mGroupId != null && !TextUtils.isEmpty(mGroupId) && resetCount > 0) {
            decrementGroupCounter(rule, eventType, resetCount);
        }
    }

    /**
     * Undoes one firing of the rule. Called from the delegate callbacks.
     */
    public final void decrementCounters(final ElderexRule rule,
                                        final int eventType) {
        // The positive return value is the amount taken off the global and group counters. A
        // return of 0, or the failure value -1, takes nothing off.
        final int resetCount = decrementEventCounter(rule, eventType);

        if (rule.antecedant().underGlobalCounter() && resetCount > 0) {
            decrementGlobalCounter(resetCount);
        }

        if (mGroupId != null && !TextUtils.isEmpty(mGroupId) && resetCount > 0) {
            decrementGroupCounter(rule, eventType, resetCount);
        }
    }


    /**
     * The action's payload sets the title, body, big icon and skipNotification through the
     * JSONObject constructor. The URL fields keep their templates until AreaNotificationTask
     * substitutes them.
     */
    static NotificationResult buildNotificationResult(ElderexRule rule) {
        ElderexRule.Action action = rule.getAction();
        NotificationResult result = new NotificationResult(action.getPayload());
        result.webPageUrl = action.webPageUrlTemplate();
        result.passbookUrl = action.passbookUrlTemplate();
        result.deepLinkUrl = action.getDeepLinkUrlTemplate();
        return result;
    }

    /**
     * result stays null until onResponse or onError runs; both then run the task again with it.
     */
    public static final class ServerNotificationListener implements ResponseListener {

        NotificationResult result;
        /**
         * Set by AreaNotificationTask before the request is sent. answer starts this task again.
         */
        AreaNotificationTask task;
        private ElderexArea area;
        private ElderexRule rule;

        public ServerNotificationListener(ElderexArea area,
                                          ElderexRule rule) {
            this.area = area;
            this.rule = rule;
        }

        /**
         * A decision of enable uses the rule's own action. notify builds the result from the
         * response's notify_user payload text and its open_* fields. Any other value gives an
         * empty result whose skipNotification is true.
         */
        @Override
        public final void onResponse(JSONObject response) throws Exception {
            Logger.debug("ElderexArea", "Received server notification response: %s", response);
            String decisionKey = response.optString("decision");
            if (decisionKey == null) {
                // Wrong JSON string object returned
                result = new NotificationResult();
                return;
            }
            if (decisionKey.equalsIgnoreCase("enable")) {
                result = ElderexArea.buildNotificationResult(rule);
            } else if (decisionKey.equalsIgnoreCase("notify")) {
                result = new NotificationResult(
                        response.optString("notify_user"));
                // optString returns an empty string for a missing key, so absent URLs become empty
                // rather than null.
                result.webPageUrl = response.optString("open_url");
                result.passbookUrl = response.optString("open_pbk");
                result.deepLinkUrl = response.optString("open_deep_link");
            } else {
                result = new NotificationResult();
            }
            answer();
        }

        /**
         * Hands the result to the task and runs it on a new thread, so its second pass uses the
         * result instead of sending another request.
         */
        private void answer() {
            task.serverResult = result;
            new Thread(task).start();
        }

        @Override
        public final void onError(VolleyError error,
                                  String url) {
            // The error gives an empty result, so no notification is shown. The error is also
            // broadcast as "com.elderex.sdk.error".
            result = new NotificationResult();
            String errorMessage = "Exception object is null";
            if (error != null) {
                errorMessage = error.getMessage();
            }
            Logger.error(
                    "ElderexArea",
                    String.format(
                            "Caught exception while notifying server for area %s at " +
                                    "url %s, exception: %s",
                            area.id(), url, errorMessage),
                    error);
            try {
                // A null error is formatted as the text null.
                String message = String.format("%s: %s", "ElderexArea",
                        error);
                // Failures while building or sending the broadcast, including getManager throwing,
                // are swallowed. answer still runs afterwards.
                Context context = area.getManager().getContext();
                Intent intent = new Intent();
                intent.setAction("com.elderex.sdk.error");
                intent.putExtra("errorMsg", message);
                context.sendBroadcast(intent);
            } catch (Exception e) {
                /* Cannot log this error */
            }
            answer();
        }

    }

    /**
     * Data used to build the notification shown to the user.
     */
    public static final class NotificationResult {
        /**
         * The notification payload.
         */
        JSONObject payload;

        /**
         *  The Notification title.
         */
        String title;

        /**
         * The Notification body.
         */
        String body;

        /**
         * The Notification bigIconUrl.
         */
        String bigIconUrl;

        /**
         * The web page URL template.
         */
        String webPageUrl;

        /**
         * The Passbook URL template.
         */
        String passbookUrl;

        /**
         * The deep link URL template.
         */
        String deepLinkUrl;

        /**
         * The boolean value which tells if a Notification should be ignored.
         */
        boolean skipNotification = true;

        /**
         * Empty result: every field is null and skipNotification is true, so the server path in
         * AreaNotificationTask shows nothing.
         */
        public NotificationResult() {

        }

        /**
         * skipNotification is true when alertBody is missing or JSON null. The null fallbacks
         * leave missing fields null. Example: {"alertBody":"Hi"} gives body Hi, title null and
         * skipNotification false. payload must be non-null.
         */
        public NotificationResult(JSONObject payload) {
            this.payload = payload;
            skipNotification = payload.isNull("alertBody");
            body = payload.optString("alertBody", null);
            title = payload.optString("alertTitle", null);
            bigIconUrl = payload.optString("bigIconUrl", null);
        }

        public NotificationResult(String payload) {
            // The text is parsed into a JSONObject by the action's parser, and the constructor
            // above then applies its rules.
            this(ElderexRule.Action.parsePayload(payload));
        }

    }
}
