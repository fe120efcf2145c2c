/*
 * Holds one iBeacon sighting that UBeaconMonitor builds from a scan result. The constructor reads
 * UUID, major, minor and battery level from the advertisement, and derives a proximity class and a
 * CRC value from them. Signal fields come from the Beacon superclass, which every constructor and
 * the parcel writer call first. Identity rests only on UUID, major and minor, so two sightings of
 * the same beacon with different RSSI compare equal and hash alike.
 */
package com.elderex.ubeacon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.beacon.Beacon;
import com.elderex.sdk.ElderexBeacon;

/**
 * An iBeacon sighting. Equal beacons share proximity UUID, major and minor.
 */
public class UBeacon extends Beacon implements Parcelable {

    /**
     * Kept as UBeaconMonitor formats it with UUID.toString, in lower case; equals compares it
     * case-sensitively.
     */
    private String proximityUUID;
    private int major;
    private int minor;
    private int batteryLevel;
    private int proximity;
    private int crc16;

    /**
     * Example for crc16: major 0x12AB and minor 0xCD34 give 0xABCD.
     */
    UBeacon(String proximityUUID, int major, int minor, int rssi, double runningAverageRssi, int txPower, int batteryLevel, BluetoothDevice device) {
        super(rssi, runningAverageRssi, txPower, device);
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.batteryLevel = batteryLevel;
        // Reads the inherited distance after super() has run, so proximity follows whatever
        // distance the superclass holds. Below 0 is unknown, under 0.5 m immediate, up to and
        // including 4 m near, and beyond that far. So 0.412 m gives immediate, 2.0 m near and
        // 15.129 m far.
        this.proximity = distance < 0 ? ElderexBeacon.PROXIMITY_UNKNOWN : distance < 0.5 ? ElderexBeacon.PROXIMITY_IMMEDIATE
                : distance <= 4 ? ElderexBeacon.PROXIMITY_NEAR : ElderexBeacon.PROXIMITY_FAR;
        // A rotating advertisement carries its CRC in the middle bytes: the low byte of major and the high byte of minor.
        this.crc16 = ((major & 0xFF) << 8) | ((minor >> 8) & 0xFF);
    }

    public UBeacon(UBeacon other) {
        super(other);
        proximityUUID = other.proximityUUID;
        major = other.major;
        minor = other.minor;
        batteryLevel = other.batteryLevel;
        proximity = other.proximity;
        crc16 = other.crc16;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, after the superclass part;
     * the two methods must change together.
     */
    protected UBeacon(Parcel in) {
        super(in);
        proximityUUID = in.readString();
        major = in.readInt();
        minor = in.readInt();
        batteryLevel = in.readInt();
        proximity = in.readInt();
        crc16 = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(proximityUUID);
        out.writeInt(major);
        out.writeInt(minor);
        out.writeInt(batteryLevel);
        out.writeInt(proximity);
        out.writeInt(crc16);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UBeacon> CREATOR = new Parcelable.Creator<UBeacon>() {
        public UBeacon createFromParcel(Parcel in) {
            return new UBeacon(in);
        }

        public UBeacon[] newArray(int size) {
            return new UBeacon[size];
        }
    };

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * Level from the Battery Service data of the advertisement, or -1 when the beacon sends none.
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    public int getProximity() {
        return proximity;
    }

    public int getCrc16() {
        return crc16;
    }

    /**
     * RSSI, distance, battery and proximity are ignored, so a fresh and an older sighting of one
     * beacon are equal. hashCode combines the same three fields, which keeps it consistent with
     * equals.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UBeacon)) {
            return false;
        }
        UBeacon other = (UBeacon) o;
        return major == other.major && minor == other.minor && proximityUUID.equals(other.proximityUUID);
    }

    @Override
    public int hashCode() {
        return (proximityUUID.hashCode() * 31 + major) * 31 + minor;
    }
}
