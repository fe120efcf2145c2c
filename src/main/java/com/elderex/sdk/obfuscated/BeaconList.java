/*
 * Pairs a list of beacons with a region so both can travel in a Parcel; writeToParcel stores the
 * list as a Parcelable array followed by the region, and the private constructor reads them back
 * in that same order.
 */
package com.elderex.sdk.obfuscated;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Class to hold a list of beacons together with their region
 */
public final class BeaconList implements Parcelable {
    public ArrayList beacons;
    public ParcelableRegion region;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Every element of beacons must be Parcelable, or copying into the Parcelable array throws
        // ArrayStoreException.
        out.writeParcelableArray(((Parcelable[])(beacons.toArray(new Parcelable[0]))), flags);
        out.writeParcelable(this.region, flags);
    }

    public static final Parcelable.Creator<BeaconList> CREATOR = new Parcelable.Creator<BeaconList>() {
        public BeaconList createFromParcel(Parcel source) {
            return new BeaconList(source);
        }

        public BeaconList[] newArray(int size) {
            return new BeaconList[size];
        }
    };

    private BeaconList(Parcel in) {
        final Parcelable[] parcelableArray =
                in.readParcelableArray(
                        this.getClass().getClassLoader());
        this.beacons = new ArrayList(parcelableArray.length);
        for (int i = 0; i < parcelableArray.length; i++) {
            // Each element read is cast to ParcelableBeacon, so the written array must hold only
            // that type.
            this.beacons.add((ParcelableBeacon) parcelableArray[i]);
        }
        this.region = in.readParcelable(this.getClass().getClassLoader());
    }

}
