package com.elderex.sdk.log;

/**
 * Gson writes each constant by its name under the "trigger" key of log data.
 */
public enum LogTriggerEventEnum
{
    on_entry,
    on_exit,
}
