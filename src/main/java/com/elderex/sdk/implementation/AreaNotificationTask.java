/*
 * Builds the content of an event's notification on a background thread, then hands it to the main
 * looper for display. The rule's action may have a server notification URL template and automatic
 * server sending may be on. In that case the first run sends a request and returns. The
 * ServerNotificationListener stores the answer in serverResult and starts the task again on a new
 * thread, so the second run uses that stored answer. Otherwise the result comes from a blocking
 * notifyServer call or straight from the rule's action, and a user-notification preference decides
 * whether the manager shows it or the delegate is asked.
 */
package com.elderex.sdk.implementation;

import android.content.ActivityNotFoundException;
import android.os.Handler;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.RequestManager;
import com.elderex.sdk.obfuscated.RequestParams;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the area, event and rule it was built for. Only serverResult changes, and the listener
 * sets it between the first and second runs.
 */
final class AreaNotificationTask implements Runnable {
    final ElderexArea area;
    final ElderexEvent event;
    final ElderexRule rule;
    /**
     * Null on the first run. A non-null value makes run skip the request and use this result
     * directly.
     */
    ElderexArea.NotificationResult serverResult;

    AreaNotificationTask(ElderexArea area,
                         ElderexEvent event,
                         ElderexRule rule) {
        super();
        this.area = area;
        this.event = event;
        this.rule = rule;
    }

    @Override
    public final void run() {
        // Any exception, such as from template substitution or a malformed URL, is printed and
        // ends the run without showing anything.
        try {
            ElderexArea.NotificationResult notificationResult = null;
            final AreaManager manager = area.getManager();
            if (rule.action().hasServerNotificationUrlTemplate()) {
                // Ask the server whether the event should be shown to the user
                boolean autoEnableServerNotificationSending = manager.
                        getBooleanPreference("com.elderex.sdk.PREF_AUTO_SERVER_NOTIFICATION_SENDING_ENABLED", true);
                // Second pass: the listener set this before restarting the task, so no second
                // request is sent.
                if (serverResult != null) {
                    notificationResult = serverResult;
                } else if (autoEnableServerNotificationSending) {

                    String urlHolder = area.replaceTemplatePlaceholders(
                            rule.action().serverNotificationUrlTemplate(), event);

                    RequestManager requestManager = new RequestManager(area.getManager().getContext());
                    final ElderexArea.ServerNotificationListener listener = new ElderexArea.ServerNotificationListener(area, rule);
                    // The listener keeps the task so it can start it again once the response or
                    // error arrives.
                    listener.task = this;
                    RequestParams params = new RequestParams(urlHolder, listener);

                    Map<String,String> extraHeaders = area.getManager().customHeaders;
                    if(extraHeaders != null) {
                        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                            String key = header.getKey();
                            String value = header.getValue();
                            // Headers with a null or empty key or value are dropped. The header
                            // map is created only when the first usable header appears, so it
                            // stays null when none qualify.
                            if(key != null && !key.equals("") && value != null && !value.equals("")) {
                                if (params.headers == null) {
                                    params.headers = new HashMap<>();
                                }
                                params.headers.put(key, value);
                            }
                        }
                    }

                    requestManager.send(params);
                    // The listener runs this task again with the server's answer.
                    return;
                } else {
                    // With automatic sending off, the server is contacted synchronously. A false
                    // return gives an empty result whose skipNotification is true, so the check
                    // below stops the run.
                    URL targetURL = new URL(area.replaceTemplatePlaceholders(
                            rule.action().serverNotificationUrlTemplate(), event));
                    if (!manager.notifyServer(targetURL, area, rule)) {
                        notificationResult = new ElderexArea.NotificationResult();
                    } else {
                        notificationResult = ElderexArea.buildNotificationResult(rule);
                    }
                }
                // The listener's error and unknown-decision results, and a failed notifyServer,
                // carry skipNotification true and end here. A payload with a non-null alertBody
                // passes.
                if (notificationResult != null && notificationResult.skipNotification) {
                    return;
                }
            } else {
                // skipNotification is consulted only on the server path above; here the action's
                // result is used as it is.
                notificationResult = ElderexArea.buildNotificationResult(rule);
            }
            // Update event notification with the fetched data.
            if (notificationResult != null) {
                ElderexNotification notification = event.notification();
                notification.setTitle(
                        notificationResult.title);
                notification.setShortText(
                        notificationResult.body);
                notification.setPayload(
                        notificationResult.payload);
                notification.setBigIconUrl(
                        notificationResult.bigIconUrl);
                // The URL fields are still templates, so their placeholders are replaced against
                // this event here. A null template stays null.
                notification.setWebPageUrl(area.
                        replaceTemplatePlaceholders(notificationResult.webPageUrl, event));
                notification.setPassbookUrl(area.
                        replaceTemplatePlaceholders(notificationResult.passbookUrl, event));
                notification.setDeepLinkUrl(area.
                        replaceTemplatePlaceholders(notificationResult.deepLinkUrl, event));
            }

            // Display event notification to the application end-user.
            Handler h = new Handler(area.getManager().getContext().getMainLooper());
            // Display work is posted to the context's main looper, so it runs on the main thread.
            h.post(new Runnable() {

                @Override
                public final void run() {
                    boolean autoEnableUserNotification = manager.
                            getBooleanPreference("com.elderex.sdk.PREF_AUTO_USER_NOTIFICATION_SENDING_ENABLED", true);

                    // The preference defaults to true. When it is false, display is left to the
                    // delegate through notifyUserForEvent.
                    if (autoEnableUserNotification) {
                        // Showing the event to the end-user.
                        manager.notifyRuleFired(event, event.rule());
                        manager.showEventNotification(event);
                    } else {
                        // With no delegate yet, a background thread polls once a second for about
                        // a minute. It then calls notifyUserForEvent on the main looper whether
                        // or not a delegate appeared.
                        if (manager.delegate == null) {
                            try {
                                // Wait up to a minute for a delegate to be set
                                Thread t = new Thread(new Runnable() {

                                    @Override
                                    public final void run() {
                                        Time start = new Time();
                                        start.setToNow();

                                        Time now = new Time();

                                        // Each pass sleeps one second and then moves now back one
                                        // minute from the current time. The loop continues while
                                        // start is not before that value, and it breaks once more
                                        // than a minute has passed. An interrupt also just
                                        // continues.
                                        while (manager.delegate == null) {

                                            try {
                                                Thread.sleep(1000);

                                                now.setToNow();
                                                // Example: started at time t and checked at t+30 s,
                                                // now becomes t-30 s; start is not before it, so
                                                // polling goes on. At t+61 s, now is t+1 s, start is
                                                // before it, and the loop breaks.
                                                now.set(now.toMillis(false) - (DateUtils.MINUTE_IN_MILLIS));

                                                if (!start.before(now)) {
                                                    continue;
                                                }
                                            } catch (InterruptedException e) {
                                                continue;
                                            }
                                            break;
                                        }

                                        // Post Runnable to UI thread
                                        // Asynchronously notify user about the event
                                        try {
                                            // A new Handler on the main looper gives
                                            // notifyUserForEvent the same thread as the direct
                                            // call below. Any exception while posting is
                                            // swallowed.
                                            Handler h = new Handler(area.getManager().getContext().getMainLooper());
                                            h.post(new Runnable() {

                                                @Override
                                                public final void run() {
                                                    manager.notifyUserForEvent(
                                                            event, rule);
                                                }
                                            });
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                                t.start();
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A delegate that is already set is called directly, still on the main
                            // thread.
                            manager.notifyUserForEvent(event, rule);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
