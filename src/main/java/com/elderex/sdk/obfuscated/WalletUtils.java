/*
 * Singleton that, as a sync listener, reads a ticketId from a successful JSON response and
 * broadcasts a wallet check-ticket intent through the stored context, while errors are only
 * logged. The context is captured by the first getInstance call and later contexts are ignored, so
 * getInstance must run before onSuccess. isWalletInstalled works on its own, checking whether the
 * wallet package exists.
 */
package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public final class WalletUtils implements SyncListener {
	private static WalletUtils instance = null;
	private static Context appContext = null;
	
	private String ticketId = null;
	public static synchronized WalletUtils getInstance(Context context){
		if(instance == null){
			instance = new WalletUtils();
			appContext = context;
		}

		return instance;
	}

	private WalletUtils() {}

	@Override
	public final void onSuccess(JSONObject json) throws Exception {
		try {
			// A missing ticketId key makes getString throw JSONException, which the catch below
			// logs and rethrows.
			ticketId = json.getString("ticketId");

			if(ticketId == null) {
				return;
			}else{
				Intent checkTicket = new Intent();
				checkTicket.setAction("com.sec.android.wallet.action.CHECK_TICKET");
				checkTicket.putExtra("TICKET_ID", ticketId);
				// BOUNCE_ID is the current time in milliseconds turned into a string.
				checkTicket.putExtra("BOUNCE_ID", System.currentTimeMillis() + "");
				checkTicket.putExtra("RESULT_ACTION","com.elderex.wallet.action.CHECK_TICKET_RESULT");
				appContext.sendBroadcast(checkTicket);
			}

		} catch (JSONException e) {
			Logger.info("elderex.walletUtils", "Got error while parsing Wallet JSON (exception %s)", e);
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public final void onError(VolleyError e, String msg) {
		Logger.info("elderex.walletUtils", "Caught exception %s when requesting wallet%s", e, (msg == null) ? "" : String.format(" at %s", msg));
	}

    public static boolean isWalletInstalled(Context context) {
        return isPackageInstalled(context,"com.sec.android.wallet");
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // The lookup throws NameNotFoundException when the package is absent, and the catch
            // turns that into false.
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
