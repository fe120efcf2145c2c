package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.ubeacon.UBeacon;

/**
 * <p>Representation of a beacon, together with the proximity and distance last stored for it.</p>
 *
 * @see com.elderex.ubeacon.UBeacon#getDistance
 */
public class ElderexBeacon extends UBeacon implements Parcelable, com.elderex.sdk.ElderexBeacon {

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass fields must be written first, because the Parcel constructor reads them
        // back first, followed by the two stored values.
        super.writeToParcel(out, flags);

        out.writeInt(storedProximity);
        out.writeDouble(storedDistance);
    }

    // Parcelable
    public static final Parcelable.Creator<ElderexBeacon> CREATOR = new Parcelable.Creator<ElderexBeacon>() {
        public ElderexBeacon createFromParcel(Parcel in) {
            return new ElderexBeacon(in);
        }

        public ElderexBeacon[] newArray(int size) {
            return new ElderexBeacon[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote: superclass state, then storedProximity, then
     * storedDistance.
     */
    protected ElderexBeacon(Parcel in) {
        super(in);

        storedProximity = in.readInt();
        storedDistance = in.readDouble();
    }


    /**
     * The proximity for this beacon the last time we checked, or -1 if none is stored. Useful to know if this
     * beacon just entered or left a certain proximity region.
     **/
    public int storedProximity = -1;

    /**
     * The distance to this beacon the last time we checked it. Useful to know if this beacon just entered or left
     * a certain proximity region.
     **/
    public double storedDistance = -1;


    public ElderexBeacon(UBeacon uBeacon) {
        super(uBeacon);
        // Only the distance is copied from the source beacon; storedProximity keeps its initial
        // -1.
        storedDistance = uBeacon.getDistance();
    }
}
