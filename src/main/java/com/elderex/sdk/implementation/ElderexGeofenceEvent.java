/*
 * Holds one geofence event (its kind, geofence, optional rule, notification and creation time) and
 * lets it pass between Android components as a Parcelable. Both constructors store the geofence in
 * eventGeofence and in the inherited eventArea, so geofence() and area() start out returning the
 * same object. The Parcel constructor must read the fields in exactly the order that writeToParcel
 * writes them.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.sdk.ElderexNotification;

import java.util.Date;

/**
 * Represents an event than can happen in a geofence.
 */
public class ElderexGeofenceEvent extends ElderexEvent implements Parcelable, com.elderex.sdk.ElderexGeofenceEvent {

    // Private variables

    /**
     * The geofence concerned with the event.
     */
    private ElderexGeofence eventGeofence;

    // Properties and getters

    /**
     * The geofence concerned with the event.
     */
    @Override
    public ElderexGeofence geofence () {
        return eventGeofence;
    }

    // Constructors

    /**
     * Constructor without a rule.
     */
    public ElderexGeofenceEvent(int aKind, ElderexGeofence aGeofenceArea, ElderexNotification aNotification) {
        // This constructor leaves eventRule null, so rule() returns null for these events.
        super();
        kindCode = aKind;
        eventArea = aGeofenceArea;
        eventGeofence = aGeofenceArea;
        eventNotification = aNotification;
        // The timestamp is taken at construction, and unparcelling restores it rather than taking
        // a new one.
        createdAt = new Date();
    }

    /**
     * Constructor with a rule.
     */
    public ElderexGeofenceEvent(int aKind, ElderexGeofence aGeofenceArea, ElderexRule aRule, ElderexNotification aNotification) {
        kindCode = aKind;
        eventArea = aGeofenceArea;
        eventRule = aRule;
        eventGeofence = aGeofenceArea;
        eventNotification = aNotification;
        createdAt = new Date();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order sets the parcel layout: geofence, kind, area, notification, rule, then
        // timestamp.
        out.writeParcelable(eventGeofence, flags);
        out.writeInt(kindCode);
        // The geofence is written a second time here, so after unparcelling eventGeofence and
        // eventArea are two separate copies.
        out.writeParcelable(eventArea, flags);
        out.writeParcelable(eventNotification, flags);
        out.writeParcelable(eventRule, flags);
        out.writeSerializable(createdAt);
    }

    // Parcelable
    public static final Parcelable.Creator<ElderexGeofenceEvent> CREATOR = new Parcelable.Creator<ElderexGeofenceEvent>() {
        public ElderexGeofenceEvent createFromParcel(Parcel in) {
            return new ElderexGeofenceEvent(in);
        }

        public ElderexGeofenceEvent[] newArray(int size) {
            return new ElderexGeofenceEvent[size];
        }
    };

    /**
     * Each read must match the write in the same position, so a new field has to go in the same
     * place in both methods.
     */
    protected ElderexGeofenceEvent(Parcel in) {
        eventGeofence = in.readParcelable(ElderexGeofence.class.getClassLoader());
        kindCode = in.readInt();
        eventArea = in.readParcelable(ElderexArea.class.getClassLoader());
        eventNotification = in.readParcelable(ElderexNotification.class.getClassLoader());
        eventRule = in.readParcelable(ElderexRule.class.getClassLoader());
        createdAt = (Date) in.readSerializable();
    }
}
