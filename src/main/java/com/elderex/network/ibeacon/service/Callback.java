/*
 * Pairs a Messenger with an Intent; the intent is visible to its package, while the messenger is
 * private.
 */
package com.elderex.network.ibeacon.service;

import android.content.Intent;
import android.os.Messenger;

public final class Callback {

    private String TAG = "elderex.Callback";
    private Messenger messenger;

    Intent intent;

    public Callback(final Messenger messenger, final Intent intent) {
        this.messenger = messenger;
        this.intent = intent;
    }
}
