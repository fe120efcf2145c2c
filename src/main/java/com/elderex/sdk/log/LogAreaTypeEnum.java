package com.elderex.sdk.log;

/**
 * Gson writes each constant by its name under the "area_type" key of log data.
 */
public enum LogAreaTypeEnum
{
    beacon,
    geofence,
}
