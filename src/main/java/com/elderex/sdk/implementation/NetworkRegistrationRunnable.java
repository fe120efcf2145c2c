/*
 * Runs on the main thread after the network returns. It fetches application limits if they were
 * never stored. Then it either refreshes the advertising id, which re-registers as needed, or,
 * without advertising consent, registers the user if not yet sent. Any exception, such as from
 * getExistingInstance before the SDK exists, is printed and dropped.
 */
package com.elderex.sdk.implementation;

final class NetworkRegistrationRunnable implements Runnable {
    final NetworkAvailableListener listener;

    NetworkRegistrationRunnable(NetworkAvailableListener listener) {
        this.listener = listener;
    }

    public void run() {
        try {
            boolean isFetched =
                    ElderexSDK.getExistingInstance().prefs.getBoolean("GLOBAL_LIMITS_FETCHED", false);
            if (!isFetched) {
                this.listener.sdk.fetchApplicationLimits();
            }
            boolean consentFlag =
                    this.listener.sdk.prefs.getBoolean("advertising_tracking_mode_enabled", false);
            if (consentFlag) {
                AdvertisingIdTask task = new AdvertisingIdTask(this.listener.sdk);
                task.execute();
            } else if (!this.listener.sdk.userInfoSent) {
                this.listener.sdk.registerUser(new UserRegistrationCallback(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
