package com.elderex.sdk.obfuscated;

import org.json.JSONObject;

public final class BatteryRunnable implements Runnable {

    private BatteryReporter reporter = null;

    public BatteryRunnable(BatteryReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        // builds JSON object for battery state
        JSONObject batteryState = this.reporter.buildBatteryState();

        // dump to file if we were able to encode data into JSON
        if (batteryState != null) {
            new DumpFileTask().execute(batteryState);
        }

        // Reschedules itself with the interval read at each run, so a changed interval applies
        // from the next cycle.
        this.reporter.handler.postDelayed(this, BatteryReporter.reportIntervalMs);
    }
}
