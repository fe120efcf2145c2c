package com.elderex.sdk.implementation;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.obfuscated.AreaManager;

import java.util.ArrayList;

/**
 * <p>A virtual perimeter for a real-world geographic area.</p>
 * <p>
 *
 * Every {@link com.elderex.sdk.ElderexGeofence} is stored in the {@code ElderexGeofence} database table.
 * </p>
 */
@DatabaseTable(tableName="ElderexGeofence")
public class ElderexGeofence extends ElderexArea implements Parcelable, com.elderex.sdk.ElderexGeofence {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only these seven values travel through the parcel, in the same order the Parcel
        // constructor reads them. Rules are not included.
        out.writeString(mGroupId);
        out.writeString(mAddress);
        out.writeString(mId);
        out.writeString(mName);
        out.writeDouble(mCenterLatitude);
        out.writeDouble(mCenterLongitude);
        out.writeDouble(mRadius);
    }

    // Parcelable
    public static final Parcelable.Creator<ElderexGeofence> CREATOR = new Parcelable.Creator<ElderexGeofence>() {
        public ElderexGeofence createFromParcel(Parcel in) {
            return new ElderexGeofence(in);
        }

        public ElderexGeofence[] newArray(int size) {
            return new ElderexGeofence[size];
        }
    };

    protected ElderexGeofence(Parcel in) {
        mGroupId = in.readString();
        mAddress = in.readString();
        mId = in.readString();
        mName = in.readString();
        mCenterLatitude = in.readDouble();
        mCenterLongitude = in.readDouble();
        mRadius = in.readDouble();
    }

    // Private variables

    /**
     * The latitude of the center of the geofence.
     */
    @DatabaseField(columnName = "lat")
    private double mCenterLatitude;

    /**
     * The longitude of the center of the geofence.
     */
    @DatabaseField(columnName = "lng")
    private double mCenterLongitude;

    /**
     * The radius of the geofence.
     */
    @DatabaseField(columnName = "radius")
    private double mRadius;


    private static final long serialVersionUID = 1L;

    @Override
    public double centerLatitude() {
        return mCenterLatitude;
    }

    @Override
    public double centerLongitude() {
        return mCenterLongitude;
    }

    @Override
    public double radius() {
        return mRadius;
    }

    @Override
    public Geofence nativeGeofence() {
        // Always null here; the built native geofence comes from toGoogleGeofence.
        return null;
    }

    // Constructors

    public ElderexGeofence () {};

    /**
     * Constructor with an internal geofence.
     */
    public ElderexGeofence(com.elderex.sdk.dto.Geofence data) {
        super(data);

        // Missing coordinates default to 0. A missing radius defaults to 0.01, which
        // toGoogleGeofence scales to 10 metres.
        mCenterLatitude = data.lat == null ? 0 : data.lat;
        mCenterLongitude = data.lng == null ? 0 : data.lng;
        mRadius = data.radius == null ? 0.01 : data.radius;
    }

    @Override
    public final String getAreaType() {
        return "G";
    }

    @Override
    public String toString() {
        return String.format("(%s (id \"%s\") (name \"%s\") (address \"%s\") (group-id \"%s\") (timezone %s) (start %s) (end %s) (updated-at %s) (schedule %s) (rules %s) (latitude %s) (longitude %s) (radius %s))", getClass().getName(), id(), name(), address(), groupId(), getTimezone(), mStartDatetime, mEndDatetime, mLastUpdatedDatetime, getOpenInterval(), (mRules != null ? new ArrayList(mRules) : new ArrayList()).toString(), centerLatitude(), centerLongitude(), radius());
    }


    /**
     * Builds the native geofence for this zone with the transition types of its rules.
     *
     * @return the geofence, or null when no rule sets a transition type
     */
    public final Geofence toGoogleGeofence() {

        // The transition types of all rules are OR-ed into one mask, e.g. 1 and 2 give 3. mRules
        // must be non-null, and an empty rule list or an all-zero mask returns null.
        int transitionTypes = 0;
        ArrayList<ElderexRule> rules = new ArrayList(mRules);
        for (ElderexRule rule : rules){
            transitionTypes |= rule.getAntecedant().triggerFlags();
        }

        if(transitionTypes == 0 ){
            return null;
        }

        Geofence.Builder geofenceBuilder = new Geofence.Builder();

        // Required fields.
        geofenceBuilder.setRequestId(id());
        // setCircularRegion takes metres, so the stored radius is scaled by 1000, e.g. 0.25
        // becomes 250 metres, then narrowed to float.
        geofenceBuilder.setCircularRegion(centerLatitude(), centerLongitude(), (float) (radius() * 1000));
        // The geofence lasts until the zone's end date; a zone without one never expires.
        geofenceBuilder.setExpirationDuration(mEndDatetime == null ? Geofence.NEVER_EXPIRE : Math.max(0L, mEndDatetime.getTime() - System.currentTimeMillis()));
        geofenceBuilder.setTransitionTypes(transitionTypes);

        return geofenceBuilder.build();
    }

    @Override
    protected final String replaceTemplatePlaceholders(String input, ElderexEvent event) throws Exception {
        input = super.replaceTemplatePlaceholders(input, event);
        if (input == null || input.isEmpty()) {
            return null;
        }

        // The coordinates come from the geofence manager's last location, not from this geofence's
        // centre. With no location, the {lat} and {lng} placeholders stay in the string.
        Location location = ElderexSDK.getExistingInstance().getGeofenceManager().lastLocation;
        if (location != null)
            input = input.replaceAll("\\{" + "lat" + "\\}", String.valueOf(location.getLatitude())).replaceAll("\\{" + "lng" + "\\}", String.valueOf(location.getLongitude()));

        // The same suffix rule as beacon regions applies: "&type=geofence" when a "?" is present,
        // otherwise "?type=geofence".
        if (input.contains("?")) {
            input += "&type=geofence";
        } else {
            input += "?type=geofence";
        }

        return input;
    }

    @Override
    public final AreaManager getManager() throws Exception {
        return ElderexSDK.getExistingInstance().getGeofenceManager();
    }


}
