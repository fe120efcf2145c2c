package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.dto.BeaconRegion;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.BeaconManager;
import com.elderex.sdk.obfuscated.Logger;
import com.elderex.sdk.obfuscated.Uuid;

import java.util.ArrayList;

/**
 * <p>An area defined by a beacon proximity UUID, with an optional major and minor. Events are
 * evaluated against the minimum and maximum proximity of the rules attached to it.</p>
 *
 * <p>Every BeaconRegion is stored in the {@code ElderexBeaconRegion} database table.</p>
 */
@DatabaseTable(tableName="ElderexBeaconRegion")
public class ElderexBeaconRegion extends ElderexArea implements Parcelable, com.elderex.sdk.ElderexBeaconRegion, Comparable {


    /**
     * The major value
     */
    @DatabaseField(columnName = "major")
    public Integer mMajor;


    /**
     * The minor value
     */
    @DatabaseField(columnName = "minor")
    private Integer mMinor;


    /**
     * The proximity uid value
     */
    @DatabaseField(columnName = "proximity_uid")
    private String mProximityUUID;


    /**
     * The serial number
     */
    @DatabaseField(columnName = "serial_number")
    public String mSerialNumber;


    /**
     * The shared secret
     */
    @DatabaseField(columnName = "shared_secret")
    public String mSharedSecret;


    private static final long serialVersionUID = 1L;


    /**
     * The read order must mirror writeToParcel: group id, address, id, name, UUID, serial number,
     * major, minor. The shared secret is not written, so it is not read back.
     */
    protected ElderexBeaconRegion(Parcel in) {
        mGroupId = in.readString();
        mAddress = in.readString();
        mId = in.readString();
        mName = in.readString();
        mProximityUUID = in.readString();
        mSerialNumber = in.readString();
        // Read as values, so a null major or minor (any value) comes back as null.
        mMajor = (Integer) in.readValue(Integer.class.getClassLoader());
        mMinor = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    protected final String replaceTemplatePlaceholders(String input, ElderexEvent event) throws Exception {
        // Common placeholders are replaced first. A null or empty result returns null, so no type
        // parameter is appended to an empty string.
        input = super.replaceTemplatePlaceholders(input, event);
        if (input == null || input.isEmpty()) {
            return null;
        }

        // The cast requires every event handled here to be a ElderexBeaconRegionEvent. Any other
        // event type throws ClassCastException.
        ElderexBeacon eventBeacon = ((ElderexBeaconRegionEvent) event).eventBeacon;
        if (eventBeacon != null) {
            input = input.replaceAll("\\{" + "proximityUUID" + "\\}", eventBeacon.getProximityUUID());
            input = input.replaceAll("\\{" + "major" + "\\}", String.valueOf(eventBeacon.getMajor()));
            input = input.replaceAll("\\{" + "minor" + "\\}", String.valueOf(eventBeacon.getMinor()));
            // Because the pattern includes the closing brace, "{proximity}" does not match inside
            // "{proximityEnd}". Both values come from the rule's bounds, not from the beacon's
            // measured proximity.
            input = input.replaceAll("\\{" + "proximity" + "\\}", String.valueOf(event.rule().antecedant().minimumProximity()));
            input = input.replaceAll("\\{" + "proximityEnd" + "\\}", String.valueOf(event.rule().antecedant().maximumProximity()));
        }

        // Adds a further query parameter when a query already exists, e.g. "a?x=1" becomes
        // "a?x=1&type=beacon" and "a" becomes "a?type=beacon". The suffix is added even when there
        // is no beacon.
        if (input.contains("?")) {
            input += "&type=beacon";
        } else {
            input += "?type=beacon";
        }

        return input;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mGroupId);
        out.writeString(mAddress);
        out.writeString(mId);
        out.writeString(mName);
        out.writeString(mProximityUUID);
        out.writeString(mSerialNumber);
        // Written as values, so a null major or minor is kept.
        out.writeValue(mMajor);
        out.writeValue(mMinor);
    }

    // Parcelable
    public static final Parcelable.Creator<ElderexBeaconRegion> CREATOR = new Parcelable.Creator<ElderexBeaconRegion>() {
        public ElderexBeaconRegion createFromParcel(Parcel in) {
            return new ElderexBeaconRegion(in);
        }

        public ElderexBeaconRegion[] newArray(int size) {
            return new ElderexBeaconRegion[size];
        }
    };


    @Override
    public String proximityUUID() {
        return mProximityUUID;
    }

    @Override
    public Integer major() {
        return mMajor;
    }

    @Override
    public Integer minor() {
        return mMinor;
    }


    public ElderexBeaconRegion () {};

    /**
     * Constructs a BeaconRegion from its {@code BeaconRegion} data.
     *
     * @param data The {@code BeaconRegion} data to turn into a BeaconRegion
     */
    public ElderexBeaconRegion(BeaconRegion data) {
        super(data);

        mProximityUUID = new Uuid(data.proximity_uid == null ? "" : data.proximity_uid).toString();

        // A missing or empty major or minor becomes null, which matches() treats as any value. A
        // non-numeric string throws NumberFormatException.
        mMajor = data.major == null || TextUtils.isEmpty(data.major) ? null : Integer.valueOf(data.major);
        mMinor = data.minor == null || TextUtils.isEmpty(data.minor) ? null : Integer.valueOf(data.minor);
        // The serial number and shared secret default to an empty string, never null.
        mSerialNumber = data.serial_number == null || TextUtils.isEmpty(data.serial_number) ? "" : data.serial_number.toString();
        mSharedSecret = data.shared_secret == null || TextUtils.isEmpty(data.shared_secret) ? "" : data.shared_secret.toString();
    }

    /**
     * Creates a BeaconRegion
     *
     * @param proximityUUID The Proximity UUID
     * @param major The major number, or null
     * @param minor The minor number, or null
     */
    public ElderexBeaconRegion(String proximityUUID, Integer major, Integer minor) {
        super();

        mProximityUUID = new Uuid(proximityUUID).toString();
        mMajor = major;
        mMinor = minor;
    }


    /**
     * Maps an internal event kind code to its constant. RESERVED FOR INTERNAL USE
     *
     * @param anEventKind The internal code
     * @return The constant code, or -1 for an unknown code
     */
    public static int kindFromCode(int anEventKind) {
        // Codes 1 and 2 map to themselves; every other code yields -1.
        switch (anEventKind) {
        case 1:
            return 1;
        case 2:
            return 2;
        default:
            return -1;
        }
    }

    /**
     * Evaluate whether this beacon region corresponds to this type of region, with this rule, and with
     * this type of event.
     *
     * @param anEventKind The type of event to evaluate
     * @param aRule The rule in which we're evaluating
     * @param eventBeacon The beacon that triggered the rule evaluation
     * @return the kind of event to trigger, or {@code -1} if none
     */
    public static int evaluateProximityEvent(int anEventKind, ElderexRule aRule, ElderexBeacon eventBeacon) {
        int eventKindCode = -1;

        BeaconManager beaconManager = null;
        try {
            beaconManager = ElderexSDK.getExistingInstance().getBeaconManager();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        // A negative per-rule threshold falls back to the "max_distance_medium_far" preference,
        // whose default is "10.0". A non-numeric preference throws NumberFormatException.
        double configuredFarMinDistance = aRule.antecedant().maxDistanceMediumFar();
        if (configuredFarMinDistance < 0) {
            configuredFarMinDistance = Double.valueOf(beaconManager.getStringPreferenceWithDefault("max_distance_medium_far", "10.0"));
        }

        // This check comes after the manager lookup, so a missing SDK instance returns -1 before
        // the beacon is examined.
        if (eventBeacon == null) {
            return -1;
        }

        int transitionKind = aRule.getAntecedant().triggerType();
        int maximumProximity = aRule.antecedant().maximumProximity();
        int minimumProximity = aRule.antecedant().minimumProximity();

        // Proximity 3 (or any proximity when the threshold is below 4) is resolved to 4 or 5 by distance
        int eventBeaconProximity = eventBeacon.getProximity();
        // With a threshold of 10.0, a proximity-3 beacon at 6.5 becomes 4 and one at 12.0 becomes
        // 5. When the threshold is below 4.0, every proximity is reclassified by distance.
        if (eventBeaconProximity == ElderexBeacon.PROXIMITY_FAR || configuredFarMinDistance < 4.0) {

            if (eventBeacon.getDistance() < configuredFarMinDistance)
                eventBeaconProximity = ElderexBeacon.PROXIMITY_MEDIUM_FAR;
            else eventBeaconProximity = ElderexBeacon.PROXIMITY_HIGH_FAR;
        }

        int storedBeaconProximity = eventBeacon.storedProximity;
        // A stored -1 is never reclassified, so "nothing stored" compares as below any
        // non-negative minimum.
        if (storedBeaconProximity == ElderexBeacon.PROXIMITY_FAR || (storedBeaconProximity != -1 && configuredFarMinDistance < 4.0)) {

            if (eventBeacon.storedDistance < configuredFarMinDistance)
                storedBeaconProximity = ElderexBeacon.PROXIMITY_MEDIUM_FAR;
            else storedBeaconProximity = ElderexBeacon.PROXIMITY_HIGH_FAR;
        }


        // Rule bounds of 3 are widened to cover both 4 and 5, the values reclassified proximities
        // can take.
        if (maximumProximity == ElderexBeacon.PROXIMITY_FAR) maximumProximity = ElderexBeacon.PROXIMITY_HIGH_FAR;
        if (minimumProximity == ElderexBeacon.PROXIMITY_FAR) minimumProximity = ElderexBeacon.PROXIMITY_MEDIUM_FAR;

        switch (anEventKind) {
        // Kind 4 returns 2 whenever the current proximity lies within [min, max], whatever was
        // stored.
        case 4:
            if (eventBeaconProximity >= minimumProximity && eventBeaconProximity <= maximumProximity) {
                eventKindCode = ElderexEvent.EXITED;
            } else {
                eventKindCode = -1;
            }
            break;

        // Kind 3 fires only on a change. It returns 1 when moving from outside the range to inside
        // it with transition kind 1, and 2 when moving from inside to outside with transition kind
        // 2. For example, with min 1, max 2, stored 4 and current 2, it returns 1 if the
        // transition kind is 1.
        case 3:

            if (storedBeaconProximity == eventBeaconProximity) {
                eventKindCode = -1;
            } else {

                if (eventBeaconProximity >= minimumProximity && eventBeaconProximity <= maximumProximity) {


                    if (storedBeaconProximity < minimumProximity || storedBeaconProximity > maximumProximity) {

                        if (transitionKind == ElderexEvent.ENTERED) eventKindCode = transitionKind;
                        else eventKindCode = -1;
                    } else {
                        eventKindCode = -1;
                    }
                } else if (storedBeaconProximity >= minimumProximity && storedBeaconProximity <= maximumProximity) {


                    if (transitionKind == ElderexEvent.EXITED) eventKindCode = transitionKind;
                    else eventKindCode = -1;
                } else {
                    eventKindCode = -1;
                }

            }

            break;

        default:
            eventKindCode = -1;
        }
        return eventKindCode;
    }


    @Override
    protected final boolean shouldHandleEvent(ElderexRule aRule, ElderexEvent anEvent) {

        BeaconManager beaconManager;

        try {
            beaconManager = ElderexSDK.getExistingInstance().getBeaconManager();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Rules with no maximum proximity, or with maximum 6, accept any event, before the event
        // type is even checked.
        if (aRule.antecedant().hasNoMaximumProximity()) {
            return true;
        }

        int maximumProximity = aRule.antecedant().maximumProximity();
        int minimumProximity = aRule.antecedant().minimumProximity();

        if (maximumProximity == ElderexBeacon.PROXIMITY_UNKNOWN) {
            return true;
        }

        if (maximumProximity == ElderexBeacon.PROXIMITY_FAR)
            maximumProximity = ElderexBeacon.PROXIMITY_HIGH_FAR;
        if (minimumProximity == ElderexBeacon.PROXIMITY_FAR)
            minimumProximity = ElderexBeacon.PROXIMITY_MEDIUM_FAR;


        if (!(anEvent instanceof ElderexBeaconRegionEvent)) {
            Logger.log("elderex.ElderexBeaconRegion", "internal error: ElderexBeaconRegion.areaSpecificRuleCondition got an event that is not a ElderexBeaconRegionEvent. (rule %s) (event %s)", aRule, anEvent);
            return false;
        }

        ElderexBeaconRegionEvent event = (ElderexBeaconRegionEvent) anEvent;

        int eventBeaconProximity = -1;
        if (event.eventBeacon != null) {

            eventBeaconProximity = event.eventBeacon.getProximity();
            // Only proximity 3 is reclassified here. A threshold below 4.0 does not reclassify
            // other values, unlike evaluateProximityEvent.
            if (eventBeaconProximity == ElderexBeacon.PROXIMITY_FAR) {

                double eventBeaconDistance = event.eventBeacon.getDistance();
                double configuredFarMinDistance = aRule.antecedant().maxDistanceMediumFar();
                if (configuredFarMinDistance < 0) {
                    configuredFarMinDistance = Double.valueOf(beaconManager.getStringPreferenceWithDefault("max_distance_medium_far", "10.0"));
                }

                if (eventBeaconDistance < configuredFarMinDistance)
                    eventBeaconProximity = ElderexBeacon.PROXIMITY_MEDIUM_FAR;
                else eventBeaconProximity = ElderexBeacon.PROXIMITY_HIGH_FAR;
            }


            // This cast requires the event's area to be a beacon region. Regions with neither
            // major nor minor accept every event.
            ElderexBeaconRegion eventBeaconRegion = (ElderexBeaconRegion) event.area();
            if (eventBeaconRegion.major() == null && eventBeaconRegion.minor() == null) {
                return true;
            }
        } else if (event.eventBeacon == null) {

            // Without a beacon, only a region with neither major nor minor can pass.
            if (!(event.area() instanceof ElderexBeaconRegion)) {
                return false;
            }

            ElderexBeaconRegion eventBeaconRegion = (ElderexBeaconRegion) event.area();
            if (eventBeaconRegion.major() == null && eventBeaconRegion.minor() == null) {
                return true;
            }

            Logger.log("elderex.ElderexBeaconRegion", "internal error: got a beacon event without a beacon! (rule %s) (event %s)", aRule, anEvent);
            return false;

        }

        // Kind 2 events pass regardless of proximity once the region has a major or minor.
        if (anEvent.eventKind() == ElderexEvent.EXITED)
            return true;

        return eventBeaconProximity <= maximumProximity && eventBeaconProximity >= minimumProximity;
    }

    /**
     * Checks whether a beacon has this region's proximity UUID and, where they are set, its major and minor.
     *
     * @param aBeacon The beacon to check
     * @return TRUE if the region matches, FALSE otherwise
     */
    public final boolean matches(ElderexBeacon aBeacon) {
        // The UUID is compared case-insensitively, and mProximityUUID must be non-null. The minor
        // is checked only when a major is set, so a null major matches any major and minor.
        return mProximityUUID.equalsIgnoreCase(aBeacon.getProximityUUID()) && (mMajor == null || (mMajor.intValue() == aBeacon.getMajor() && (mMinor == null || mMinor.intValue() == aBeacon.getMinor())));
    }

    @Override
    public final String getAreaType() {
        return "B";
    }

    public String toString() {
        return String.format("(%s (id \"%s\") (name \"%s\") (address \"%s\") (group-id \"%s\") (timezone %s) (start %s) (end %s) (updated-at %s) (schedule %s) (rules %s) (proximity-uuid %s) (major %s) (minor %s))", this.getClass().getName(), id(), name(), address(), groupId(), getTimezone(), mStartDatetime, mEndDatetime, mLastUpdatedDatetime, getOpenInterval(), (mRules != null ? new ArrayList(mRules) : new ArrayList()).toString(), proximityUUID(), major(), minor());
    }

    @Override
    public final AreaManager getManager() throws Exception {
        return ElderexSDK.getExistingInstance().getBeaconManager();
    }

    @Override
    public int compareTo(Object o) {
        // Orders regions only by the integer priority of their first rule. Both regions need at
        // least one rule and a numeric priority, and the argument must be a ElderexBeaconRegion.
        ElderexArea otherArea = (ElderexBeaconRegion)o;
        ElderexArea area = this;

        ArrayList<ElderexRule> areaRules = new ArrayList(area.mRules);
        ArrayList<ElderexRule> otherAreaRules = new ArrayList(otherArea.mRules);

        // Priorities compare numerically, e.g. "2" against "10" gives -1.
        int priority = Integer.parseInt(areaRules.get(0).antecedant().priority());
        int otherPriority =  Integer.parseInt(otherAreaRules.get(0).antecedant().priority());
        if (priority > otherPriority) {
            return 1;
        }
        else if (priority < otherPriority) {
            return -1;
        }
        return 0;
    }
}
