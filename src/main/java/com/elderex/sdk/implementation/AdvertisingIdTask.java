/*
 * Fetches the Play services advertising id off the main thread. Back on the main thread, it stores
 * the id in the SDK preferences and merges it into the stored "user.data" JSON. It then
 * re-registers the user when the id changed or the user has not been sent yet. The SDK passed at
 * construction supplies the context, prefs, userInfoSent flag and registerUser, and execute()
 * starts the work. Registration reports back through AdvertisingUserCallback, which sets
 * userInfoSent on success.
 */
package com.elderex.sdk.implementation;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdvertisingIdTask extends AsyncTask<Void, Void, String> {
    /**
     * Package-private so AdvertisingUserCallback can reach the SDK's userInfoSent flag through the
     * task.
     */
    final ElderexSDK sdk;

    public AdvertisingIdTask(ElderexSDK sdk) {
        super();
        this.sdk = sdk;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return this.getAdvertisingId();
    }

    /**
     * Each Play services failure is only printed and leaves adInfo null. The null dereference in
     * the next step is then caught, so the task yields null instead of throwing.
     */
    private String getAdvertisingId() {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.sdk.context);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String advertisingId = null;
        try {
            advertisingId = adInfo.getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return advertisingId;
    }

    @Override
    protected void onPostExecute(String advertisingId) {
        boolean forceRegisterUser = false;
        String prevAdId = this.sdk.prefs.getString("advertisingId", "");
        if (advertisingId != null && !advertisingId.equals("") && !prevAdId.equals(advertisingId)) {
            this.sdk.prefs.edit().putString("advertisingId", advertisingId).commit();
            try {
                String defaultUserData = this.sdk.buildUserData();
                JSONObject userDataJSON =
                        new JSONObject(this.sdk.prefs.getString("user.data", defaultUserData));
                userDataJSON.remove("advertising_id");
                userDataJSON.put("advertising_id", advertisingId);
                String userData = userDataJSON.toString();
                // commit() writes synchronously, so registerUser, which reads "user.data" again,
                // already sees the new advertising_id.
                this.sdk.prefs.edit().putString("user.data", userData).commit();
                forceRegisterUser = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!this.sdk.userInfoSent) {
            forceRegisterUser = true;
        }
        if (forceRegisterUser) {
            this.sdk.registerUser(new AdvertisingUserCallback(this));
        }
    }
}
