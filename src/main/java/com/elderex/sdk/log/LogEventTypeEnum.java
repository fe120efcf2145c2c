package com.elderex.sdk.log;

/**
 * Gson writes each constant by its name under the "event" key of a log item.
 */
public enum LogEventTypeEnum
{
    log,
}
