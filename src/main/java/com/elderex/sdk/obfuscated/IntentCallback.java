/*
 * Delivers a BeaconScanResult by adding it to a stored Intent as an extra and starting that
 * service from the beacon service.
 */
package com.elderex.sdk.obfuscated;

import android.content.Intent;
import android.os.Messenger;

import com.elderex.network.ibeacon.service.IBeaconService;

public final class IntentCallback {
    private String tag = "elderex.Callback";
    private Messenger replyTo;
    private Intent intent;

    public IntentCallback(Messenger replyTo, Intent intent) {
        N.d(this.tag, String.format("(new Callback (replyTo %s) (intent %s))", replyTo, intent));
        this.replyTo = replyTo;
        this.intent = intent;
    }

    /**
     * Returns true once the service start has been requested and false when there is no intent;
     * the result travels under the extra key dataName.
     */
    public final boolean dispatch(IBeaconService context, String dataName, BeaconScanResult data) {
        N.d(this.tag, String.format("(call (context %s) (dataName %s) (data %s) / (messenger %s) (intent %s))", context, dataName, data, replyTo, intent));
        if (intent != null) {
            N.d(this.tag, "attempting callback via intent: "+intent.getComponent());
            intent.putExtra(dataName, data);
            context.startService(intent);
            N.d(this.tag, "service started");
            return true;
        }
        return false;
    }
}
