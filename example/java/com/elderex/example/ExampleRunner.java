package com.elderex.example;

import android.app.Application;
import android.content.Intent;

import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.service.ElderexService;
import com.elderex.stubs.AndroidHost;
import com.elderex.stubs.BackendStub;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;


/**
 * Runs the example app under Robolectric and does the host's part, no more: starts the backend
 * stand-in, starts the example, delivers the intents Android would deliver, idles the main
 * looper, and prints what came back. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        BackendStub backend = BackendStub.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            AndroidHost.connectWifi(app);
            ServiceController<ElderexService> service = AndroidHost.bindElderexService(app);

            Intent start = new Intent(app, ExampleActivity.class).putExtra(ExampleActivity.EXTRA_BASE_URL, backend.baseUrl());
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
            service.create();
            AndroidHost.idleUntil(() -> !backend.users().isEmpty() && backend.requests().stream().anyMatch(r -> r.contains("limits.json")));
            for (JsonObject user : backend.users()) {
                ExampleActivity.print("server registered user: " + user);
            }
            for (GlobalLimitsCounter limits : new DbHelper(app).getDao(GlobalLimitsCounter.class).queryForAll()) {
                ExampleActivity.print("limits fetched: max " + limits.getMaximumEventCount() + " events per "
                        + limits.getMaximumEventsPeriod() + " s");
            }

            // The log loop uploads on its period; a new period restarts it with an upload at once.
            activity.sdk.setEventLogPeriod(1);
            AndroidHost.idleUntil(() -> !backend.logs("demo").isEmpty());
            for (JsonObject item : backend.logs("demo")) {
                ExampleActivity.print("server received log item: " + item);
            }
        } finally {
            backend.stop();
        }
    }
}
