// Stand-in for what a phone's Android does around the SDK, on Robolectric's shadows: the type names
// of its networks, the app's process leaving the foreground, the binder of the bound ElderexService,
// the intents started for it, and a main looper that runs while answers arrive.
package com.elderex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elderex.sdk.service.ElderexService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class AndroidHost {
    private static int startId;

    private AndroidHost() {}

    /** Robolectric's networks (a connected mobile one among them) get the type names a phone gives them. */
    public static void nameNetworks(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** The user left the app: its process is no longer in the foreground. */
    public static void appInBackground(Application app) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(java.util.Collections.singletonList(process));
    }

    /** Hands the SDK the service's binder when it binds ElderexService; returns the service. */
    public static ServiceController<ElderexService> bindElderexService(Application app) {
        ServiceController<ElderexService> service = Robolectric.buildService(ElderexService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ElderexService.class), service.get().onBind(null));
        return service;
    }

    /**
     * Runs the main looper, its clock moving on in steps of 200 ms, and hands each intent the app
     * started for a service to ElderexService (when one is given), as Android would, until done
     * holds or the clock has moved clockMillis on.
     */
    public static boolean run(Application app, ElderexService service, BooleanSupplier done, long clockMillis) throws InterruptedException {
        for (long ran = 0; !done.getAsBoolean() && ran < clockMillis; ran += 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Intent intent; service != null && (intent = shadowOf(app).getNextStartedService()) != null; ) {
                service.onStartCommand(intent, 0, ++startId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }
}
