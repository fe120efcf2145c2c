package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches for battery change and sends collected data to dump file
 */
public class BatteryReporter {
    public Handler handler;
    private Context context;
    public BatteryRunnable batteryRunnable;
    /**
     * Static and shared by every instance. It starts at 30 min (1,800,000 ms) and only
     * setReportIntervalMs changes it.
     */
    public static long reportIntervalMs = 30 * 60 * 1000; // starting value
    public boolean enabled = false;

    // Instance and constructor
    private static BatteryReporter instance = null;

    private BatteryReporter(Context context) {
        this.context = context;
    }

    /**
     * Initialize singleton instance
     */
    public static synchronized BatteryReporter getInstance(Context context) {
        // Only the first call's context is kept. Later context arguments are ignored.
        if (instance == null) {
            synchronized (BatteryReporter.class) {
                if (instance == null) {
                    instance = new BatteryReporter(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns singleton instance
     *
     * @return singleton instance
     */
    public static BatteryReporter peekInstance() {
        // Returns null until getInstance has been called.
        return instance;
    }

    /**
     * Gets battery extra data from system and puts it in to JSON object
     *
     * @return JSON object with system battery stats data
     */

    final JSONObject buildBatteryState() {
        // Gather battery state from system
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level as a fraction of scale: 45 of 100 gives 0.45.
        float battLevel = level / (float) scale;
        Intent batteryTemperatureIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int temp = batteryTemperatureIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // The extra is in tenths of a degree: 312 gives "31.2C".
        float levelTemperatureC = (float) temp / 10;
        String battTemp = String.valueOf(levelTemperatureC) + "C";

        // collect data into a JSON object
        JSONObject json = new JSONObject();
        try {
            json.put("type", "DEVICE_BATTERY_STATE");
            // Adds to the same object and returns it.
            json = addTimestamps(json);
            json.put("level", battLevel);
            json.put("temperature", battTemp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Attach to JSON object timestamp and date string from the current time
     *
     * @param json
     *
     * @return JSONObject
     */
    public static JSONObject addTimestamps(JSONObject json) {
        try {
            json.put("timestamp", System.currentTimeMillis());
            json.put("timestamp_string", new Date().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public final void sendEvent(String type) {
        // Does nothing unless enabled. Each event is written by its own DumpFileTask.
        if (enabled) {
            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
                json = addTimestamps(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new DumpFileTask().execute(json);
        }
    }

    public static void setReportIntervalMs(long interval) {
        // Non-positive intervals are ignored. A new value applies from the next BatteryRunnable
        // repost.
        if (interval > 0) {
            reportIntervalMs = interval;
        }
    }

}
