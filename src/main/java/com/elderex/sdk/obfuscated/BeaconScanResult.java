/*
 * Packs an on/off flag and a region into a Parcelable so they can travel in an Intent extra, as
 * IntentCallback.dispatch sends them.
 */
package com.elderex.sdk.obfuscated;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class to hold a flag and a region in a format that can be included in Intents
 */
public final class BeaconScanResult implements Parcelable {
    private boolean enabled;
    private ParcelableRegion region;

    public BeaconScanResult(boolean enabled, Region region) {
        this.enabled = enabled;
        // The plain Region is wrapped in a ParcelableRegion here so that writeToParcel can store
        // it.
        this.region = new ParcelableRegion(region);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The flag is stored as one byte, 1 for true and 0 for false; reading treats only a byte
        // of 1 as true.
        out.writeByte((byte)(this.enabled? 1:0) );
        out.writeParcelable(this.region, flags);
    }

    public static final Creator<BeaconScanResult> CREATOR = new Creator<BeaconScanResult>() {
        public BeaconScanResult createFromParcel(Parcel source) {
            return new BeaconScanResult(source);
        }

        public BeaconScanResult[] newArray(int size) {
            return new BeaconScanResult[size];
        }
    };

    private BeaconScanResult(Parcel in) {
        this.enabled = in.readByte() == 1;
        this.region = in.readParcelable(this.getClass().getClassLoader());
    }
}
