/*
 * Completion callback for registrations started by NetworkRegistrationRunnable. Success sets
 * userInfoSent on the SDK, reached through the runnable's listener, so later network returns don't
 * register again. Failure is only logged.
 */
package com.elderex.sdk.implementation;

import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.obfuscated.Logger;

final class UserRegistrationCallback implements ElderexCompletionCallback {
    private NetworkRegistrationRunnable runnable = null;

    UserRegistrationCallback(NetworkRegistrationRunnable runnable) {
        this.runnable = runnable;
    }

    public void onSuccess() {
        this.runnable.listener.sdk.userInfoSent = true;
    }

    public void onError(String description) {
        Logger.info("elderex.ElderexSDK", "Could not update user information. " + description);
    }
}
