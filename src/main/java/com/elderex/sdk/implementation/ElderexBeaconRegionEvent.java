package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.sdk.ElderexNotification;

import java.util.Date;

/**
 * Represents an event that happens in a beacon region.
 */
public class ElderexBeaconRegionEvent extends ElderexEvent implements Parcelable, com.elderex.sdk.ElderexBeaconRegionEvent {


    // Private variables

    /**
     * The beacon region concerned with the event.
     */
    ElderexBeaconRegion eventRegion;

    /**
     * The beacon associated to the event.
     */
    ElderexBeacon eventBeacon;

    // Properties and getters

    /**
     * Returns the beacon associated to the event.
     *
     * @return the beacon
     */
    @Override
    public com.elderex.sdk.ElderexBeacon beacon() {
        // May be null. ElderexBeaconRegion.shouldHandleEvent accepts a null beacon only for regions
        // without major and minor.
        return eventBeacon;
    }

    /**
     * Returns the beacon region concerned with the event.
     *
     * @return the beacon region
     */
    @Override
    public com.elderex.sdk.ElderexBeaconRegion beaconRegion() {
        return eventRegion;
    }


    /*
     *     Parcelable
     */


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor: region, beacon, kind, area,
        // notification, rule, timestamp.
        out.writeParcelable(eventRegion, flags);
        out.writeParcelable(eventBeacon, flags);
        out.writeInt(kindCode);
        out.writeParcelable(eventArea, flags);
        out.writeParcelable(eventNotification, flags);
        out.writeParcelable(eventRule, flags);
        out.writeSerializable(createdAt);
    }

    // Parcelable
    public static final Parcelable.Creator<ElderexBeaconRegionEvent> CREATOR = new Parcelable.Creator<ElderexBeaconRegionEvent>() {
        public ElderexBeaconRegionEvent createFromParcel(Parcel in) {
            return new ElderexBeaconRegionEvent(in);
        }

        public ElderexBeaconRegionEvent[] newArray(int size) {
            return new ElderexBeaconRegionEvent[size];
        }
    };

    protected ElderexBeaconRegionEvent(Parcel in) {
        eventRegion = in.readParcelable(ElderexBeaconRegion.class.getClassLoader());
        eventBeacon = in.readParcelable(ElderexBeacon.class.getClassLoader());
        kindCode = in.readInt();
        eventArea = in.readParcelable(ElderexArea.class.getClassLoader());
        eventNotification = in.readParcelable(ElderexNotification.class.getClassLoader());
        eventRule = in.readParcelable(ElderexRule.class.getClassLoader());
        // A null timestamp is written as null and reads back as null.
        createdAt = (Date) in.readSerializable();
    }

    /**
     * Constructor.
     */
    public ElderexBeaconRegionEvent(int aKind, ElderexBeaconRegion aRegion, ElderexRule aRule, ElderexBeacon aBeacon, ElderexNotification aNotification) {
        kindCode = aKind;
        eventArea = aRegion;
        eventRule = aRule;
        // Area and region refer to the same object here. Parcelling writes it twice, though, so
        // after a round trip they are separate instances.
        eventRegion = aRegion;
        eventBeacon = aBeacon;
        eventNotification = aNotification;
        createdAt = new Date();
    }
}
