/*
 * Completion callback for registrations started by AdvertisingIdTask. Success marks the task's SDK
 * as having sent user info, so later network-return runs skip registering again. Failure is only
 * logged.
 */
package com.elderex.sdk.implementation;

import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.obfuscated.Logger;

final class AdvertisingUserCallback implements ElderexCompletionCallback {
    private AdvertisingIdTask task = null;

    AdvertisingUserCallback(AdvertisingIdTask task) {
        this.task = task;
    }

    public void onSuccess() {
        this.task.sdk.userInfoSent = true;
    }

    public void onError(String description) {
        Logger.info("elderex.ElderexSDK", "Could not update user information. " + description);
    }
}
