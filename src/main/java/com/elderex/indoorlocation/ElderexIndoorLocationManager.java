package com.elderex.indoorlocation;

/**
 * Scan periods and between-scan periods are each set as a min/max range. The documented rule for
 * the scan periods is min <= max. A ranged-beacons notifier is removed with
 * removeRangedBeaconsNotifier, which returns a boolean.
 */
public interface ElderexIndoorLocationManager
{
    // Returns the last position of the indoor location manager.
    ElderexPoint lastPosition();

    // Returns the current delegate of the indoor location manager.
    ElderexIndoorLocationDelegate delegate();

    // Returns the map used by the indoor location manager.
    ElderexMap map();

    // Loads the map from a map key.
    void loadMapWithKey(String mapKey);

    // Loads a map from a local file path.
    void loadMapFromFile(String path);

    // Loads a map from a map URL.
    void loadMapFromUrl(String url);

    /**
     * Loads a map from an assets file with the given name, as a fourth source beside a key, a
     * local path and a URL.
     */
    void loadMapFromAssetsFile(String fileName);

    // Starts the indoor location manager.
    void start();

    // Stops the indoor location manager.
    void stop();

    // Returns if the indoor location manager is currently running.
    boolean isRunning();

    // Sets a new delegate to the indoor location manager.
    void setIndoorLocationDelegate(ElderexIndoorLocationDelegate delegate);

    // Converts a map position into geographical coordinates latitude/longitude.
    ElderexCoordinates2D geoCoordinates(ElderexPoint position);

    // Converts a distance expressed in pixel to a distance expressed in meters.
    Double convertPixelDistanceToMeters(Double pixelLength);

    // Set a listener for ranged beacons
    void setRangedBeaconsNotifier(ElderexRangedBeaconsNotifier ranged);

    // Remove a listener for ranged beacons
    boolean removeRangedBeaconsNotifier(ElderexRangedBeaconsNotifier ranged);

    // Get a map json object from a map key.
    void getMapJsonObjectFromKey(String mapKey, MapFetchRequestListener listener);

    // Sets the time inside which the sdk will not scan for monitoring beacons.
    void setMonitoringBetweenScanPeriods(long min, long max);

    // Sets the time inside which the sdk will not scan for ranging beacons.
    void setRangingBetweenScanPeriods(long min, long max);

    /**
     * Sets the time to scan for beacons during monitoring.
     *
     * @param min and min <= max 
     * @param max and max >= min 
     */
    void setMonitoringScanPeriods(long min, long max);

    /**
     * Sets the time to scan for beacons during ranging.
     *
     * @param min and min <= max 
     * @param max and max >= min 
     */
    void setRangingScanPeriods(long min, long max);
}
