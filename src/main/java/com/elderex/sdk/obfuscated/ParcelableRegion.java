/*
 * Makes Region Parcelable by writing major, minor, uuid and identifier in that order and reading
 * them back in the same order.
 */
package com.elderex.sdk.obfuscated;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableRegion extends Region implements Parcelable {

    public int describeContents() {
        return 0;
    }

    public ParcelableRegion(Region region) {
        super(region);
    }

    public void writeToParcel(Parcel out, int flags) {
        // A null major or minor is written as -1, because writeInt cannot carry null.
        out.writeInt(this.major == null ? -1 : this.major.intValue());
        out.writeInt(this.minor == null ? -1 : this.minor.intValue());
        out.writeString(this.uuid);
        out.writeString(this.identifier);
    }
    public static final Creator<ParcelableRegion> CREATOR = new Creator<ParcelableRegion>() {
        public ParcelableRegion createFromParcel(Parcel source) {
            return new ParcelableRegion(source);
        }

        public ParcelableRegion[] newArray(int size) {
            return new ParcelableRegion[size];
        }
    };

    private ParcelableRegion(Parcel in) {
        this.major = in.readInt();
        // Any -1 read here becomes null, so a region whose major or minor was really -1 also comes
        // back with null.
        if (this.major.intValue() == -1) {
            this.major = null;
        }
        this.minor = in.readInt();
        if (this.minor.intValue() == -1) {
            this.minor = null;
        }
        this.uuid = in.readString();
        this.identifier = in.readString();
    }

}
