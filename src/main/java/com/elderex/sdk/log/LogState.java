package com.elderex.sdk.log;

/**
 * Gson writes each constant by its name under the "state" key of log data.
 */
public enum LogState
{
    granted,
    denied,
    on,
    off,
}
