/*
 * Holds a region with start and end times plus an Intent, and can be written to and rebuilt from a
 * Parcel.
 */
package com.elderex.sdk.obfuscated;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class PendingEvent implements Parcelable{

    private String name;
    public ParcelableRegion region;
    public long startTime;
    public long endTime;

    public Intent intent;

    // Pending event
    public PendingEvent(ParcelableRegion region, Intent intent, long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.region = region;
        this.intent = intent;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only region, name, startTime and endTime are written, in that order; the intent is not, so
     * an instance read back has a null intent, and name, never set by the public constructor, is
     * written as null.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(this.region, flags);
        out.writeString(this.name);
        out.writeLong(this.startTime);
        out.writeLong(this.endTime);
    }
    public static final Creator<PendingEvent> CREATOR = new Creator<PendingEvent>() {
        public PendingEvent createFromParcel(Parcel source) {
            return new PendingEvent(source);
        }

        public PendingEvent[] newArray(int size) {
            return new PendingEvent[size];
        }
    };

    private PendingEvent(Parcel in) {
        this.region = in.readParcelable(this.getClass().getClassLoader());
        this.name = in.readString();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
    }
}
