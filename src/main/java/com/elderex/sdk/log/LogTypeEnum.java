/*
 * Enumerates the categories of logged events, from triggers to Bluetooth state.
 */
package com.elderex.sdk.log;

public enum LogTypeEnum
{
    trigger,
    action,
    region,
    view,
    open_notif,
    permission,
    bluetooth_state,
}
