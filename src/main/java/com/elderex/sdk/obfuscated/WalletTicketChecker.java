/*
 * When a ticket response carries a ticketId, broadcasts a check-ticket intent to the wallet app,
 * naming the action on which the result should return. Request errors are only logged. One lazily
 * created instance keeps the Context from the first getInstance call for its broadcasts, and
 * isWalletInstalled checks for the wallet package through PackageManager.
 */
package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public final class WalletTicketChecker implements ResponseListener {
    private static WalletTicketChecker instance = null;
    private static Context context;
    private String ticketId;

    /**
     * Synchronized so that concurrent first calls create one instance; the context passed on later
     * calls is ignored.
     */
    public static synchronized WalletTicketChecker getInstance(Context context) {
        if (instance == null) {
            instance = new WalletTicketChecker();
            WalletTicketChecker.context = context;
        }
        return instance;
    }

    private WalletTicketChecker() {
    }

    @Override
    public final void onResponse(JSONObject ticket) throws Exception {
        try {
            // getString throws JSONException when ticketId is missing, and that exception is
            // logged and rethrown.
            ticketId = ticket.getString("ticketId");
            if (this.ticketId != null) {
                Intent intent = new Intent();
                intent.setAction("com.sec.android.wallet.action.CHECK_TICKET");
                intent.putExtra("TICKET_ID", ticketId);
                // The current time in milliseconds, as a string, gives each broadcast its own
                // value.
                intent.putExtra("BOUNCE_ID", System.currentTimeMillis() + "");
                intent.putExtra("RESULT_ACTION", "com.elderex.wallet.action.CHECK_TICKET_RESULT");

                context.sendBroadcast(intent);
            }
        } catch (JSONException e) {
            Logger.logException("elderex.WalletUtils", "Got error while parsing Wallet JSON", e);
            throw e;
        }
    }

    @Override
    public final void onError(VolleyError volleyError, String requestUrl) {
        // A URL u becomes the suffix " at u", and a null URL leaves the suffix empty.
        String url = (requestUrl == null ? "" : String.format(" at %s", requestUrl));
        Logger.logFormatted("elderex.WalletUtils", "Caught exception %s when requesting wallet%s", volleyError, url);
    }

    public static boolean isWalletInstalled(Context context) {
        return isPackageInstalled(context, "com.sec.android.wallet");
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, and that
            // exception is mapped to false.
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
