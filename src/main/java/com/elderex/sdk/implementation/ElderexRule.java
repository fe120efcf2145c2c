/*
 * Models a location rule that is stored with ORMLite and passed between Android components as a
 * Parcelable. The outer rule row points by foreign key to one condition row (Antecedant) and one
 * action row (Action), and can also point to a geofence or a beacon region. Constructors turn
 * server DTOs into these objects by copying each value as a string, and every numeric threshold is
 * parsed later in its getter, with a fallback for null or unparsable text. Action keeps its
 * notification payload as JSON text and derives and caches the parsed object and alert fields from
 * it. At each level the Parcel read and write methods must use the same field order, and the outer
 * rule nests both children with writeParcelable.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.dto.Rule;
import com.elderex.sdk.dto.RuleAction;
import com.elderex.sdk.obfuscated.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows of table Rule hold the id and foreign keys only; foreignAutoRefresh makes ORMLite load the
 * referenced antecedent, action, geofence and beacon rows whenever a rule is read.
 */
@DatabaseTable(tableName = "Rule")
public class ElderexRule implements Parcelable, com.elderex.sdk.ElderexRule {

    /**
     * Primary key, also given as the primary key to the Antecedant and Action built from the same
     * RuleAction, so all three rows share one id.
     */
    @DatabaseField(columnName = "id", id = true)
    protected String mId;

    /**
     * The column named "rule" holds the antecedent's key, not rule data of its own.
     */
    @DatabaseField(columnName = "rule", canBeNull = true,
            foreignAutoRefresh = true, foreign = true)
    protected ElderexRule.Antecedant mAntecedant;

    @DatabaseField(columnName = "action", canBeNull = true,
            foreignAutoRefresh = true, foreign = true)
    protected ElderexRule.Action mAction;

    /**
     * Set only through setElderexGeofence; the RuleAction constructor leaves it null.
     */
    @DatabaseField(columnName = "elderexGeofence",  foreign = true, foreignAutoRefresh = true)
    protected ElderexGeofence mElderexGeofence;

    /**
     * Set only through setBeacon; the RuleAction constructor leaves it null.
     */
    @DatabaseField(columnName = "elderexBeacon",  foreign = true, foreignAutoRefresh = true)
    protected ElderexBeaconRegion mBeacon;


    /**
     * Condition side of a rule: each threshold is kept as the raw string received, and each getter
     * parses it on demand.
     */
    @DatabaseTable(tableName = "Antecedant")
    public static class Antecedant implements Parcelable, com.elderex.sdk.ElderexRule.Antecedant {

        @DatabaseField(id = true)
        protected String id;

        @DatabaseField(columnName = "trigger")
        protected String mTrigger;

        @Override
        public String trigger() {
            return mTrigger;
        }

        /**
         * These initial values survive only in instances made by the no-arg constructor; the Rule
         * constructor overwrites every field, possibly with null, so the getters' fallbacks are
         * what cover missing data.
         */
        @DatabaseField(columnName = "priority")
        protected String mPriority = "1";

        @DatabaseField(columnName = "minEvents")
        protected String mMinimumEventCount = "0";

        @DatabaseField(columnName = "maxEvents")
        protected String mMaximumEventCount = "-1";

        @DatabaseField(columnName = "maxEventsPeriod")
        protected String mMaximumEventsPeriod = "-1";

        @DatabaseField(columnName = "minEventsPeriod")
        protected String mMinimumEventsPeriod = "0";

        @DatabaseField(columnName = "minGroupEvents")
        protected String mMinimumGroupEventCount = "0";

        @DatabaseField(columnName = "maxGroupEvents")
        protected String mMaximumGroupEventCount = "-1";

        @DatabaseField(columnName = "maxGroupEventsPeriod")
        protected String mMaximumGroupEventsPeriod = "-1";

        @DatabaseField(columnName = "minGroupEventsPeriod")
        protected String mMinimumGroupEventsPeriod = "0";

        @DatabaseField(columnName = "latchTime")
        protected String mLatchTime = "0";

        @DatabaseField(columnName = "maximumProximity")
        protected String mMaximumProximity = "";

        @DatabaseField(columnName = "minimumProximity")
        protected String mMinimumProximity = "";

        @DatabaseField(columnName = "underGlobalCounter")
        protected String mUnderGlobalCounter = "";

        @DatabaseField(columnName = "maxDistanceMediumFar")
        protected String mMaxDistanceMediumFar = "";

        @DatabaseField(columnName = "useRuleMaxMediumFar")
        protected String mUseRuleMaxMediumFar = "";



        /**
         * ORMLite builds rows through this no-arg constructor before it sets the columns.
         */
        public Antecedant() {
            super();
        }

        /**
         * Copies each DTO string as is, with no parsing or validation; bad values surface only as
         * getter fallbacks.
         */
        public Antecedant(Rule data, String ruleId) {
            this.id = ruleId;
            this.mTrigger = data.trigger;
            this.mPriority = data.priority;
            this.mMinimumEventCount = data.min_events;
            this.mMaximumEventCount = data.max_events;
            this.mMinimumGroupEventCount = data.min_group_events;
            this.mMaximumGroupEventCount = data.max_group_events;
            this.mLatchTime = data.latch_time;
            this.mMaximumProximity = data.proximity_end;
            this.mMinimumProximity = data.proximity;

            this.mMaximumEventsPeriod = data.max_events_period;
            this.mMinimumEventsPeriod = data.min_events_period;
            this.mMinimumGroupEventsPeriod = data.min_group_events_period;
            this.mMaximumGroupEventsPeriod = data.max_group_events_period;

            this.mUnderGlobalCounter = data.under_global_counter;

            this.mMaxDistanceMediumFar = data.max_distance_medium_far;
            this.mUseRuleMaxMediumFar = data.use_rule_max_medium_far;
        }

        // 1 for entry, 2 for exit, -1 for any other trigger
        public final int triggerType() {
            // Matching ignores case, so "ON_ENTRY" and "On_Exit" are recognised too.
            if (this.mTrigger.equalsIgnoreCase("on_entry")) {
                return ElderexEvent.ENTERED;
            } else if (this.mTrigger.equalsIgnoreCase("on_exit")) {
                return ElderexEvent.EXITED;
            } else {
                return -1;
            }
        }

        // Bit flags: 1 for entry, 2 for exit
        public final int triggerFlags() {
            // mTrigger can equal only one of the two strings, so the result is 0, 1 or 2 and never
            // 3; "on_exit" gives 2 and any other trigger gives 0.
            int retVal = 0;

            if (this.mTrigger.equalsIgnoreCase("on_entry")) {
                retVal |= 1;
            }
            if (this.mTrigger.equalsIgnoreCase("on_exit")) {
                retVal |= 2;
            }

            return retVal;
        }

        @Override
        public String toString() {
            // Values go through the getters, so the text shows parsed or defaulted numbers rather
            // than the raw stored strings.
            return String.format("(%s (generated-id \"%s\") (trigger %s) (priority %s)"
                            + " (min-events %s) (max-events %s) (min-group-events %s)"
                            + " (max-group-events %s) (latch-time %s) (maximum-proximity %s) (minimum-proximity %s) (max-distance-medium-far %s))",
                    this.getClass().getName(),
                    this.id,
                    this.trigger(),
                    this.priority(),
                    this.minimumEventCount(),
                    this.maximumEventCount(),
                    this.minimumGroupEventCount(),
                    this.maximumGroupEventCount(),
                    this.latchTime(),
                    this.maximumProximity(),
                    this.minimumProximity(),
                    this.maxDistanceMediumFar()
            );
        }

        @Override
        public String priority() {
            // A null field or the literal text "null" falls back to "1"; "3" is returned
            // unchanged.
            return ((mPriority != null) && !mPriority.equals("null")) ? mPriority : "1";
        }

        @Override
        public int minimumEventCount() {
            try {
                // Integer.valueOf throws NumberFormatException for null, empty, padded or
                // non-numeric text, for example " 5" or "abc", and the catch turns every such case
                // into 0.
                return Integer.valueOf(this.mMinimumEventCount);
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int maximumEventCount() {
            try {
                // The fallback of -1 is a value that hasNoMaximumEventCount treats as no limit.
                return Integer.valueOf(this.mMaximumEventCount);
            } catch (Exception e) {
                return -1;
            }
        }

        @Override
        public int minimumGroupEventCount() {
            try {
                // Same parsing as minimumEventCount, with the same fallback of 0.
                return Integer.valueOf(this.mMinimumGroupEventCount);
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int maximumGroupEventCount() {
            try {
                // Same parsing as maximumEventCount, with the same fallback of -1.
                return Integer.valueOf(this.mMaximumGroupEventCount);
            } catch (Exception e) {
                return -1;
            }
        }


        @Override
        public boolean hasNoMaximumEventsPeriod() {
            // Any value of 0 or below, including the -1 fallback, counts as no maximum.
            return maximumEventsPeriod() <= 0;
        }

        /**
         * When a maximum is set, returns the larger of the two period strings, so the maximum and
         * minimum stay ordered even if the source swaps them. With max "30" and min "10" it returns
         * 30; with max "10" and min "30" it still returns 30. With no maximum, as with the default
         * "-1", it returns that value, whatever the minimum is.
         */
        @Override
        public int maximumEventsPeriod() {
            int maxEventsPeriod;
            int minEventsPeriod;
            // Each string is parsed on its own, so a bad minimum falls back to 0 on its own: max
            // "30" with min "x" gives 30.
            try {
                maxEventsPeriod = Integer.valueOf(this.mMaximumEventsPeriod);
            } catch (Exception e) {
                maxEventsPeriod = -1;
            }
            try {
                minEventsPeriod = Integer.valueOf(this.mMinimumEventsPeriod);
            } catch (Exception e) {
                minEventsPeriod = 0;
            }
            return maxEventsPeriod > 0 ? Math.max(maxEventsPeriod, minEventsPeriod) : maxEventsPeriod;
        }

        @Override
        public boolean hasNoMinimumEventsPeriod() {
            // True for the default "0", for unparsable text, and for any negative result.
            return minimumEventsPeriod() <= 0;
        }

        /**
         * The counterpart of maximumEventsPeriod, taking the smaller value when a maximum is set.
         * With max "10" and min "30" it returns 10. With no maximum it returns the minimum, so min
         * "600" gives 600, and the default "0" makes hasNoMinimumEventsPeriod true.
         */
        @Override
        public int minimumEventsPeriod() {
            int maxEventsPeriod;
            int minEventsPeriod;
            try {
                maxEventsPeriod = Integer.valueOf(this.mMaximumEventsPeriod);
            } catch (Exception e) {
                maxEventsPeriod = -1;
            }
            try {
                minEventsPeriod = Integer.valueOf(this.mMinimumEventsPeriod);
            } catch (Exception e) {
                minEventsPeriod = 0;
            }
            // When the maximum is absent or unparsable, the minimum passes through unchanged: max
            // "-1" with min "x" gives 0.
            return maxEventsPeriod > 0 ? Math.min(maxEventsPeriod, minEventsPeriod) : minEventsPeriod;
        }

        @Override
        public boolean hasNoMaximumGroupEventsPeriod() {
            // Unlike the event periods, group periods are not swapped into order; each is returned
            // as stored.
            return maximumGroupEventsPeriod() <= 0;
        }

        @Override
        public int maximumGroupEventsPeriod() {
            try {
                return Integer.valueOf(this.mMaximumGroupEventsPeriod);
            } catch (Exception e) {
                // Falls back to 0 rather than -1; both values count as no maximum.
                return 0;
            }
        }

        @Override
        public boolean hasNoMinimumGroupEventsPeriod() {
            return minimumGroupEventsPeriod() <= 0;
        }

        @Override
        public int minimumGroupEventsPeriod() {
            // Null or bad text gives 0, which hasNoMinimumGroupEventsPeriod reads as no minimum.
            try {
                return Integer.valueOf(this.mMinimumGroupEventsPeriod);
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int latchTime() {
            try {
                // Null or unparsable text gives a latch time of 0.
                return Integer.valueOf(this.mLatchTime);
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int maximumProximity() {
            try {
                return Integer.valueOf(this.mMaximumProximity);
            } catch (Exception e) {
                // 6 is also the value that hasNoMaximumProximity treats as unset, so a bad maximum
                // reads as no maximum.
                return 6;
            }
        }

        @Override
        public int minimumProximity() {
            try {
                return Integer.valueOf(this.mMinimumProximity);
            } catch (Exception e) {
                // An unparsable minimum borrows the maximum: min "" with max "3" gives 3, and with
                // both empty it gives 6.
                return maximumProximity();
            }
        }

        /**
         * Returns -1.0 unless the string is a number and useRuleMaxMediumFar is exactly "1". The
         * distance is ignored whenever that flag is off.
         */
        @Override
        public double maxDistanceMediumFar() {
            try {
                // A null mMaxDistanceMediumFar makes equals throw NullPointerException, which the
                // catch turns into -1.0; "12.5" with the flag "1" gives 12.5.
                return (
                    (!this.mMaxDistanceMediumFar.equals(""))
                    && (useRuleMaxMediumFar())
                )
                    ? Double.valueOf(this.mMaxDistanceMediumFar)
                    : -1.0;
            } catch (Exception e) {
                return -1.0;
            }
        }

        @Override
        public boolean underGlobalCounter() {
            try{
                // The default "" matches neither check and falls through to true; only the exact
                // text "0" gives false, so "false" or "2" both give true.
                if(mUnderGlobalCounter.equals("1")){
                    return true;
                } else if(mUnderGlobalCounter.equals("0")){
                    return false;
                }
            } catch(NullPointerException npe){
                // A missing value counts as under the global counter
            }
            return true;
        }

        @Override
        public boolean hasNoMaximumProximity() {
            // Also true when the field stores "6" or unparsable text, because maximumProximity
            // then yields 6.
            return (mMaximumProximity == null)
                || TextUtils.isEmpty(mMaximumProximity)
                || (maximumProximity() == 6);
        }

        @Override
        public boolean hasNoMinimumProximity() {
            // With min "" the isEmpty check answers true first, but with min "x" and max "2"
            // minimumProximity returns 2, so the result is false.
            return (mMinimumProximity == null)
                || TextUtils.isEmpty(mMinimumProximity)
                || (minimumProximity() == 6);
        }

        @Override
        public boolean hasNoMaximumEventCount() {
            // For this and the next three checks, zero, negatives and any unparsable value all
            // mean the limit is absent.
            return maximumEventCount() <= 0;
        }

        @Override
        public boolean hasNoMaximumGroupEventCount() {
            return maximumGroupEventCount() <= 0;
        }

        @Override
        public boolean hasNoMinimumEventCount() {
            return minimumEventCount() <= 0;
        }

        @Override
        public boolean hasNoMinimumGroupEventCount() {
            return minimumGroupEventCount() <= 0;
        }

        @Override
        public boolean useRuleMaxMediumFar() {
            // "1".equals(...) accepts null, so null, "" or "true" all give false; only the exact
            // text "1" enables the rule's distance.
            if("1".equals(this.mUseRuleMaxMediumFar)){
                return true;
            } else if("0".equals(this.mUseRuleMaxMediumFar)){
                return false;
            }
            return false;
        }



        /**
         * Reads the 17 strings in exactly the order writeToParcel writes them; a change to one
         * method must be mirrored in the other, or the fields shift.
         */
        protected Antecedant(Parcel in) {
            id = in.readString();
            mTrigger = in.readString();
            mPriority = in.readString();
            mMinimumEventCount = in.readString();
            mMaximumEventCount = in.readString();
            mMaximumEventsPeriod = in.readString();
            mMinimumEventsPeriod = in.readString();
            mMinimumGroupEventCount = in.readString();
            mMaximumGroupEventCount = in.readString();
            mMaximumGroupEventsPeriod = in.readString();
            mMinimumGroupEventsPeriod = in.readString();
            mLatchTime = in.readString();
            mMaximumProximity = in.readString();
            mMinimumProximity = in.readString();
            mUnderGlobalCounter = in.readString();
            mMaxDistanceMediumFar = in.readString();
            mUseRuleMaxMediumFar = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the raw strings, nulls included, so a parcel round trip restores exactly the
            // stored values rather than the parsed ones.
            dest.writeString(id);
            dest.writeString(mTrigger);
            dest.writeString(mPriority);
            dest.writeString(mMinimumEventCount);
            dest.writeString(mMaximumEventCount);
            dest.writeString(mMaximumEventsPeriod);
            dest.writeString(mMinimumEventsPeriod);
            dest.writeString(mMinimumGroupEventCount);
            dest.writeString(mMaximumGroupEventCount);
            dest.writeString(mMaximumGroupEventsPeriod);
            dest.writeString(mMinimumGroupEventsPeriod);
            dest.writeString(mLatchTime);
            dest.writeString(mMaximumProximity);
            dest.writeString(mMinimumProximity);
            dest.writeString(mUnderGlobalCounter);
            dest.writeString(mMaxDistanceMediumFar);
            dest.writeString(mUseRuleMaxMediumFar);
        }

        /**
         * Android needs this CREATOR to rebuild the object, and the outer ElderexRule reaches it
         * through readParcelable.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ElderexRule.Antecedant> CREATOR = new Parcelable.Creator<Antecedant>() {
            @Override
            public Antecedant createFromParcel(Parcel in) {
                return new Antecedant(in);
            }

            @Override
            public Antecedant[] newArray(int size) {
                return new Antecedant[size];
            }
        };

    }

    /**
     * Action side of a rule: notification payload, URL templates and deep link, keyed by the
     * owning rule's id.
     */
    @DatabaseTable(tableName = "Action")
    public static class Action implements Parcelable, com.elderex.sdk.ElderexRule.Action {

        @DatabaseField(id = true)
        protected String id;

        @DatabaseField(columnName = "notifServerUrl")
        protected String mServerNotificationUrlTemplate;

        @Override
        public boolean hasServerNotificationUrlTemplate() {
            // True only for a non-empty template string.
            return (mServerNotificationUrlTemplate != null)
                && !TextUtils.isEmpty(mServerNotificationUrlTemplate);
        }

        @Override
        public String serverNotificationUrlTemplate() {
            return mServerNotificationUrlTemplate;
        }

        /**
         * Only this string is stored; payload, alertBody, alertTitle and bigIconUrl are not
         * database fields, so after an ORMLite load they stay null until derived.
         */
        @DatabaseField(columnName = "payloadJSON")
        protected String mPayloadString;

        public JSONObject payload;

        public final JSONObject getPayload() {
            // Parses on the first call and caches the result, so objects loaded from the database
            // get their JSON lazily.
            if (payload == null) {
                payload = parsePayload(mPayloadString);
            }
            return payload;
        }

        private String alertBody;

        public String alertTitle;

        private String bigIconUrl;

        @Override
        public String message() {

            // A non-null body is cached; when the payload has no "alertBody", optString returns
            // null and the lookup runs again on every call.
            if (alertBody != null) {
                return alertBody;
            }

            alertBody = getPayload().optString("alertBody", null);
            return alertBody;
        }

        @DatabaseField(columnName = "wwwUrl")
        protected String mWebPageUrlTemplate;

        @Override
        public String webPageUrlTemplate() {
            return mWebPageUrlTemplate;
        }

        @DatabaseField(columnName = "passbookUrl")
        protected String mPassbookUrlTemplate;

        @Override
        public String passbookUrlTemplate() {
            return mPassbookUrlTemplate;
        }

        @DatabaseField(columnName = "deepLinkUrl")
        protected String mDeepLinkUrlTemplate;

        public final String getDeepLinkUrlTemplate() {
            return mDeepLinkUrlTemplate;
        }


        public Action() {
            super();
        }

        /**
         * Turns the stored text into a JSONObject that always has a "payload" key:
         * '{"alertBody":"Hi"}' becomes {"alertBody":"Hi","payload":{}}, and null, empty or invalid
         * text gives {"payload":{}}.
         */
        public static JSONObject parsePayload(String payload) {
            JSONObject object = null;
            try {
                if ((payload != null) && !payload.isEmpty()) {
                    object = new JSONObject(payload);

                    // Adds the key only when it is absent, so an existing nested payload object is
                    // kept as is.
                    if (!object.has("payload")) {
                        object.put("payload", new JSONObject());
                    }
                }
            }
                // If payload was invalid, we ignore entirely
            catch (JSONException ex) {
                Logger.d("elderex.ElderexRule", "Problem while parsing local notification data", ex);
            }

            // Default to empty payload, if none was set
            try {
                return (object != null) ? object : (new JSONObject("{\"payload\":{}}"));
            } catch (JSONException ex) {
                // Cannot possibly happen
            }

            return object;
        }

        /**
         * The deep link column arrives as JSON text rather than a plain URL; null, empty or
         * invalid input yields {"genericURL":""}, which keeps the lookups in the constructor
         * working.
         */
        private static JSONObject parseDeepLink(String deepLinkUrlTemplate) {
            JSONObject object = null;
            try {
                if ((deepLinkUrlTemplate != null) && !deepLinkUrlTemplate.isEmpty()) {
                    object = new JSONObject(deepLinkUrlTemplate);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                return (object != null) ? object : (new JSONObject("{\"genericURL\":\"\"}"));
            } catch (JSONException ex) {
                Logger.d("elderex.ElderexRule", "Problem while parsing deep link data", ex);
            }
            return object;
        }


        public Action(com.elderex.sdk.dto.Action data, String ruleId) {
            // The DTO's notify_user becomes the payload JSON and open_deep_link the deep link
            // JSON; the id is set after delegation because the private constructor has no id
            // parameter.
            this(data.notify_user, data.open_url, data.open_pbk, data.notify_server, data.open_deep_link);
            this.id = ruleId;
        }

        private Action(String aPayloadString, String aWebPageUrlTemplate, String aPassbookUrlTemplate, String aServerNotificationUrlTemplate, String aDeepLinkUrlTemplate) {
            mPayloadString = aPayloadString;

            // Unlike objects loaded from the database, this path parses the payload at once and
            // fills the alert fields from it.
            payload = parsePayload(mPayloadString);
            alertBody = payload.optString("alertBody", null);
            alertTitle = payload.optString("alertTitle", null);
            bigIconUrl = payload.optString("bigIconUrl", null);
            mWebPageUrlTemplate = aWebPageUrlTemplate;
            mPassbookUrlTemplate = aPassbookUrlTemplate;
            mServerNotificationUrlTemplate = aServerNotificationUrlTemplate;

            JSONObject deepLinkData = parseDeepLink(aDeepLinkUrlTemplate);

            // Prefer the Android-specific link, fall back to the generic one
            try {
                // '{"androidURL":"a","genericURL":"g"}' gives "a", '{"genericURL":"g"}' gives "g",
                // and JSON with neither key gives ""; from here on the field holds the chosen
                // string, not JSON.
                mDeepLinkUrlTemplate = deepLinkData.getString("androidURL");
            } catch (JSONException e) {
                try {
                    mDeepLinkUrlTemplate = deepLinkData.getString("genericURL");
                } catch (JSONException ignored) {
                    mDeepLinkUrlTemplate = "";
                }
            }

        }

        @Override
        public String toString() {
            // The notify-user slot prints the raw payload JSON string.
            return String.format("(%s (generated-id \"%s\") (notify-user %s)"
                            + " (server-notification-url-template \"%s\")"
                            + " (web-page-url-template \"%s\") (passbook-url-template \"%s\")"
                            + " (deep-link-url-template \"%s\"))",
                    this.getClass().getName(),
                    this.id,
                    this.mPayloadString,
                    this.serverNotificationUrlTemplate(),
                    this.webPageUrlTemplate(),
                    this.passbookUrlTemplate(),
                    this.mDeepLinkUrlTemplate
            );
        }


        /**
         * Reads must match writeToParcel's order exactly; the id comes first, the payload JSON
         * last.
         */
        protected Action(Parcel in) {
            id = in.readString();
            mServerNotificationUrlTemplate = in.readString();
            mPayloadString = in.readString();
            mWebPageUrlTemplate = in.readString();
            mPassbookUrlTemplate = in.readString();
            mDeepLinkUrlTemplate = in.readString();
            bigIconUrl = in.readString();
            alertBody = in.readString();
            alertTitle = in.readString();
            // The payload is written last; if its text cannot be parsed here, payload stays null
            // and getPayload later parses mPayloadString again.
            try {
                payload = new JSONObject(in.readString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Keep this order in step with Action(Parcel).
            dest.writeString(id);
            dest.writeString(mServerNotificationUrlTemplate);
            dest.writeString(mPayloadString);
            dest.writeString(mWebPageUrlTemplate);
            dest.writeString(mPassbookUrlTemplate);
            dest.writeString(mDeepLinkUrlTemplate);
            dest.writeString(bigIconUrl);
            dest.writeString(alertBody);
            dest.writeString(alertTitle);
            // Calling getPayload parses the payload first if needed, so the final string is JSON
            // text even for an object loaded from the database.
            dest.writeString(getPayload().toString());
        }

        /**
         * Used by ElderexRule(Parcel) through readParcelable to rebuild the action.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<ElderexRule.Action> CREATOR = new Parcelable.Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel in) {
                return new Action(in);
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        };
    }

    @Override
    public String id() {
        return mId;
    }

    @Override
    public com.elderex.sdk.ElderexRule.Antecedant antecedant() {
        return mAntecedant;
    }

    public final ElderexRule.Antecedant getAntecedant() {
        return mAntecedant;
    }

    @Override
    public com.elderex.sdk.ElderexRule.Action action() {
        return mAction;
    }

    public final ElderexRule.Action getAction() {
        return mAction;
    }

    public final void setElderexGeofence(ElderexGeofence elderexGeofence) {
        mElderexGeofence = elderexGeofence;
    }

    public final ElderexGeofence getElderexGeofence() {
        return mElderexGeofence;
    }


    public final void setBeacon(ElderexBeaconRegion elderexBeaconRegion) {
        mBeacon = elderexBeaconRegion;
    }

    public final ElderexBeaconRegion getBeacon() {
        return mBeacon;
    }


    /**
     * No-arg constructor for ORMLite; all fields stay null until the columns are set.
     */
    public ElderexRule() {
        super();
    }

    /**
     * Both children take the rule's id as their own primary key; the geofence and beacon have to
     * be attached afterwards through the setters.
     */
    public ElderexRule(RuleAction data) {
        super();
        this.mId = data.id;
        this.mAntecedant = new Antecedant(data.rule, this.mId);
        this.mAction = new Action(data.action, this.mId);
    }

    @Override
    public String toString() {
        // Nested toString calls render the antecedent and action inline, or "null" when either is
        // missing.
        return String.format("(%s (id \"%s\") (antecedant %s) (action %s))",
                this.getClass().getName(),
                this.id(),
                this.antecedant(),
                this.action()
        );
    }


    /**
     * Each child is read with its own class loader in the order writeToParcel uses; a child
     * written as null comes back null.
     */
    protected ElderexRule(Parcel in) {
        mId = in.readString();
        mAntecedant = in.readParcelable(Antecedant.class.getClassLoader());
        mAction = in.readParcelable(Action.class.getClassLoader());
        mElderexGeofence = in.readParcelable(ElderexGeofence.class.getClassLoader());
        mBeacon = in.readParcelable(ElderexBeaconRegion.class.getClassLoader());
    }

    @SuppressWarnings("unused")
    public static final Creator<ElderexRule> CREATOR = new Creator<ElderexRule>() {
        @Override
        public ElderexRule createFromParcel(Parcel in) {
            return new ElderexRule(in);
        }

        @Override
        public ElderexRule[] newArray(int size) {
            return new ElderexRule[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each child's class and contents, so each one is decoded through
        // its own CREATOR when read back.
        dest.writeString(mId);
        dest.writeParcelable(mAntecedant, flags);
        dest.writeParcelable(mAction, flags);
        dest.writeParcelable(mElderexGeofence, flags);
        dest.writeParcelable(mBeacon, flags);

    }
}
