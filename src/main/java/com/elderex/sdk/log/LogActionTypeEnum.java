/*
 * Enumerates the action kinds a log entry can record.
 */
package com.elderex.sdk.log;

public enum LogActionTypeEnum
{
    notify_user,
    notify_server,
    open_url,
    open_pbk,
    open_deeplink,
}
