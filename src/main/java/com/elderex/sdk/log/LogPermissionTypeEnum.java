package com.elderex.sdk.log;

/**
 * Gson writes each constant by its name under the "permission_type" key of log data.
 */
public enum LogPermissionTypeEnum
{
    permission_location,
    permission_notifications,
}
