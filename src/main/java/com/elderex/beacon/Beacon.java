/*
 * Holds one sighting of a beacon and derives its distance once, at construction, from the running
 * average signal and the transmit power. The copy and Parcel constructors take distance as stored
 * instead of recomputing it. The Parcel constructor must read the fields in the order
 * writeToParcel writes them.
 */
package com.elderex.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import java.util.Date;

/**
 * One sighting of a beacon: signal, transmit power, estimated distance, time and device.
 */
public class Beacon {

    protected int rssi;
    protected double runningAverageRssi;
    protected int txPower;
    protected double distance;
    protected Date lastSeen;
    protected BluetoothDevice device;

    protected Beacon(int rssi, double runningAverageRssi, int txPower, BluetoothDevice device) {
        this.rssi = rssi;
        this.runningAverageRssi = runningAverageRssi;
        this.txPower = txPower;
        this.device = device;
        // The SDK's model on the running average; txPower is the RSSI measured at 1 m. Unknown (-1) without a signal.
        double ratio = runningAverageRssi / txPower;
        // For example, an average of -65 over a power of -59 gives ratio 1.102, so 0.89976 ×
        // 1.102^7.7095 + 0.111 ≈ 2.01 m. An average of -53 gives ratio 0.898, and 0.898^10 ≈ 0.34
        // m.
        this.distance = runningAverageRssi == 0 ? -1 : ratio < 1.0 ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
        this.lastSeen = new Date();
    }

    /**
     * lastSeen and device refer to the same objects as in other; they are not copied.
     */
    protected Beacon(Beacon other) {
        rssi = other.rssi;
        runningAverageRssi = other.runningAverageRssi;
        txPower = other.txPower;
        distance = other.distance;
        lastSeen = other.lastSeen;
        device = other.device;
    }

    /**
     * Reads int, double, int, double, long, then Parcelable: the order writeToParcel writes.
     */
    protected Beacon(Parcel in) {
        rssi = in.readInt();
        runningAverageRssi = in.readDouble();
        txPower = in.readInt();
        distance = in.readDouble();
        lastSeen = new Date(in.readLong());
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(rssi);
        out.writeDouble(runningAverageRssi);
        out.writeInt(txPower);
        out.writeDouble(distance);
        out.writeLong(lastSeen.getTime());
        out.writeParcelable(device, flags);
    }

    public int getRssi() {
        return rssi;
    }

    public double getRunningAverageRssi() {
        return runningAverageRssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public double getDistance() {
        return distance;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }
}
