/*
 * Declares no members; IBeaconManager keeps one field of this type, set to null.
 */
package com.elderex.sdk.obfuscated;

public interface ScanListener
{
}
