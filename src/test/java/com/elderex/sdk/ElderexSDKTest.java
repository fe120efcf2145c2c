package com.elderex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElderexSDKTest {

    @Test
    public void sharedInstanceKeepsBaseUrl() throws Exception {
        TestProcess.reset();
        Context context = RuntimeEnvironment.getApplication();
        ElderexSDK sdk = ElderexSDK.getSharedInstance(context, "http://127.0.0.1:8089");
        assertSame(sdk, ElderexSDK.getSharedInstance(context));
        assertEquals("http://127.0.0.1:8089", context.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", 0)
                .getString("elderexApiBaseUrl", null));
    }
}
