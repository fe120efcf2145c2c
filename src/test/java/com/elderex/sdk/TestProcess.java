package com.elderex.sdk;

import java.lang.reflect.Field;

/**
 * Each test runs as a new app process: the SDK's process-wide singletons from an earlier test
 * (and its Application) are dropped.
 */
final class TestProcess {
    private static final String[] SINGLETONS = {
            "com.elderex.sdk.ElderexSDK#sharedInstance", "com.elderex.sdk.ElderexSDK#implementationSdk",
            "com.elderex.sdk.implementation.ElderexSDK#instance", "com.elderex.sdk.implementation.ElderexSDK#limitsFetchInProgress",
            "com.elderex.sdk.log.LogPostRequest#instance", "com.elderex.sdk.log.CollectLogData#instance",
            "com.elderex.sdk.helper.UserRegistrationMgr#instance", "com.elderex.sdk.obfuscated.WalletTicketChecker#instance",
            "com.elderex.sdk.counter.GlobalLimitsCounterPersistor#instance",
            "com.elderex.sdk.counter.EventCounterPersistor#instance",
            "com.elderex.sdk.counter.EventGroupCounterPersistor#instance",
            "com.elderex.sdk.obfuscated.BeaconManager#instance",
            "com.elderex.sdk.obfuscated.ElderexGeofenceManager2#instance",
            "com.elderex.sdk.ElderexBeaconManager#instance", "com.elderex.sdk.ElderexGeofenceManager#instance",
            "com.elderex.ubeacon.UBeaconMonitor#instance", "com.elderex.sdk.obfuscated.BatteryReporter#instance"};

    private TestProcess() {}

    static void reset() throws Exception {
        for (String s : SINGLETONS) {
            String[] p = s.split("#");
            Field f = Class.forName(p[0]).getDeclaredField(p[1]);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
    }
}
