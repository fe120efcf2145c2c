package com.elderex.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Parcelable;

import java.util.Date;

/**
 * Interface for Bluetooth beacons.
 * 
 */
public interface ElderexBeacon extends Parcelable {
    /**
     * Proximity with beacon is unknown.
     **/
    static final public int PROXIMITY_UNKNOWN = 6;
    /**
     * User is in immediate vicinity of beacon.
     **/
    static final public int PROXIMITY_IMMEDIATE = 1;
    /**
     * User is close to the beacon.
     **/
    static final public int PROXIMITY_NEAR = 2;
    /**
     * User is far from the beacon.
     **/
    static final public int PROXIMITY_FAR = 3;
    /**
     * User is moderately far from the beacon.
     **/
    static final public int PROXIMITY_MEDIUM_FAR = 4;
    /**
     * User is highly far from the beacon.
     **/
    static final public int PROXIMITY_HIGH_FAR = 5;


    /**
     * iBeacon Proximity UUID (uuid string).
     *
     * @return uuid.
     */
    String getProximityUUID();
    /**
     * iBeacon Major (integer).
     *
     * @return major field.
     */
    int getMajor();
    /**
     * iBeacon Minor (integer).
     *
     * @return minor field.
     */
    int getMinor();
    /**
     * Battery level of the beacon.
     *
     * @return battery level
     */
    int getBatteryLevel();
    /**
     * The RSSI value.
     *
     * @return rssivalue.
     */
    int getRssi();
    /**
     * The RSSI value, averaged.
     *
     * @return rssi value.
     */
    double getRunningAverageRssi();

    /**
     * The distance between your mobile device and the beacon.
     *
     * @return distance.
     */
    double getDistance();
    /**
     * The proximity between your mobile device and the beacon.
     *
     * @return proximity.
     */
    int getProximity();
    /**
     * Reference to the Bluetooth device hardware of the matched beacon.
     *
     * @return Bluetooth device.
     */
    BluetoothDevice getBluetoothDevice();


    /**
     * TX power of the matched beacon.
     *
     * @return Beacon txpower value.
     */
    int getTxPower();


    /**
     * Last time beacon was seen.
     * @return Date.
     */
    Date getLastSeen();

}
