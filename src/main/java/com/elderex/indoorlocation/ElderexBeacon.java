package com.elderex.indoorlocation;

/**
 * A beacon on the loaded map, with its identifiers and the latest reading.
 */
public interface ElderexBeacon {

    // Returns the position of the beacon on the map
    ElderexPoint position();

    /**
     * Major value, read together with minor() and proximityUUID().
     */
    int major();

    int minor();

    // Returns the received signal strength indicator of the beacon
    double rssi();

    // Returns the CRC16 representation of the beacon
    int crc16();

    // Returns the proximity UUID of the beacon
    String proximityUUID();

    // Returns the name of the beacon.
    String name();

    // Returns the estimated distance to the beacon
    double accuracy();
}
