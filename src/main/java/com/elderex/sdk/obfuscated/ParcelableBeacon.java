/*
 * Makes BeaconData Parcelable by writing its fields in a fixed order that the private constructor
 * reads back in the same order; copyList builds a new list from an existing one.
 */
package com.elderex.sdk.obfuscated;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;

public final class ParcelableBeacon extends BeaconData implements Parcelable {

    public ParcelableBeacon(BeaconData beacon) {
        super(beacon);
    }

    public static ArrayList copyList(ArrayList beaconDatas) {
        ArrayList parcelables = new ArrayList();
        if (beaconDatas != null) {
            Iterator beaconDataIterator = beaconDatas.iterator();
            while (beaconDataIterator.hasNext()) {
                // Adds the same objects, cast to BeaconData, rather than new ParcelableBeacon
                // copies; a null input yields an empty list.
                parcelables.add((BeaconData)beaconDataIterator.next());
            }
        }
        return parcelables;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.major);
        out.writeInt(this.minor);
        out.writeString(this.uuid);
        // Proximity and accuracy are written through their getters but read straight into the
        // fields, so the rebuilt object holds the values those getters returned.
        out.writeInt(this.getProximity());
        out.writeDouble(this.getAccuracy());
        out.writeInt(this.rssi);
        out.writeInt(this.txPower);
    }

    public static final Creator<ParcelableBeacon> CREATOR = new Creator<ParcelableBeacon>() {
        public ParcelableBeacon createFromParcel(Parcel source) {
            return new ParcelableBeacon(source);
        }

        public ParcelableBeacon[] newArray(int size) {
            return new ParcelableBeacon[size];
        }
    };

    private ParcelableBeacon(Parcel in) {
        this.major = in.readInt();
        this.minor = in.readInt();
        this.uuid = in.readString();
        this.proximity = in.readInt();
        this.accuracy = in.readDouble();
        this.rssi = in.readInt();
        this.txPower = in.readInt();
    }
}
