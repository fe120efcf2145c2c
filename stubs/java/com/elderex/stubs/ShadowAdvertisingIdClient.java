// Stand-in for Play services' advertising-id service: a Robolectric shadow of AdvertisingIdClient
// that answers with the id a test sets. Not the real service.
package com.elderex.stubs;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
    public static volatile String id;

    @Implementation
    public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        return new AdvertisingIdClient.Info(id, false);
    }
}
