package com.elderex.sdk;

import android.app.Application;
import android.content.Context;

import com.elderex.sdk.service.ElderexService;
import com.elderex.stubs.AndroidHost;
import com.elderex.stubs.BackendStub;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Each test runs as a new app process: the SDK's process-wide singletons from an earlier test
 * (and its Application) are dropped. Also what the tests share: waiting on the host, the backend
 * stand-in on other data, and the SDK's log file.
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
            "com.elderex.sdk.obfuscated.GeofenceManager#instance",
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

    /** Runs the host (AndroidHost.run, service may be null) for up to wallMillis of real time, until done holds. */
    static boolean waitFor(Application app, ElderexService service, long wallMillis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + wallMillis;
        do {
            if (AndroidHost.run(app, service, done, 200)) return true;
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The backend stand-in serving its data with patch applied to the demo namespace. */
    static BackendStub backend(Consumer<JsonObject> patch) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(BackendStub.defaultData().toPath())).getAsJsonObject();
        patch.accept(data.getAsJsonObject("namespaces").getAsJsonObject("demo"));
        File file = File.createTempFile("backend", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data.toString());
        return BackendStub.start(file);
    }

    /** The rule, or with area true the area, of the rule id in the demo namespace's data. */
    static JsonObject rule(JsonObject demo, String id, boolean area) {
        for (String kind : new String[]{"u_beacons", "u_geofences"}) {
            for (JsonElement a : demo.getAsJsonArray(kind)) {
                for (JsonElement ra : a.getAsJsonObject().getAsJsonArray("rules_actions")) {
                    if (ra.getAsJsonObject().get("id").getAsString().equals(id)) {
                        return area ? a.getAsJsonObject() : ra.getAsJsonObject().getAsJsonObject("rule");
                    }
                }
            }
        }
        throw new AssertionError("no rule " + id);
    }

    /** The log items the SDK has not uploaded yet. */
    static String logFile(Context app) {
        try {
            File f = new File(app.getFilesDir(), "logItems.json");
            return f.exists() ? Files.readString(f.toPath()) : "";
        } catch (IOException e) {
            return "";
        }
    }
}
