/*
 * Fetches a wallet ticket id as JSON and asks the wallet app to check it by broadcast.
 * checkWalletTicket sends an ApiRequest with this singleton as listener; handleJSONResponse reads
 * ticketId and broadcasts a CHECK_TICKET intent through the stored Context. isWalletAppAvailable
 * lets callers test for the wallet package first.
 */
package com.elderex.sdk.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elderex.network.ibeacon.client.IBeaconDataFactory;
import com.elderex.sdk.api.ApiRequest;
import com.elderex.sdk.api.ResponseListener;
import com.elderex.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletUtils implements ResponseListener{

    /**
     * Shared singleton; the Context kept is the one from the first getInstance call, and later ctx
     * arguments are ignored.
     */
    private static WalletUtils mInstance = null;
    private static Context mContext = null;
    private String mTicketId;

    public static synchronized WalletUtils getInstance(Context ctx) {
      if (null == mInstance) {
        mInstance = new WalletUtils();
        mContext = ctx;
      }

      return mInstance;
    }

    private WalletUtils() { }

    @Override
    public void handleJSONResponse(JSONObject response) throws Exception {
        try {
            // With org.json a missing ticketId makes getString throw JSONException, which is
            // logged and rethrown below.
            mTicketId = response.getString("ticketId");
            if(mTicketId == null){
                return;
            }
            Intent intent = new Intent();
            intent.setAction("com.sec.android.wallet.action.CHECK_TICKET");
            intent.putExtra("TICKET_ID", mTicketId);
            // The current time in milliseconds, as text, gives each check request its own value.
            intent.putExtra("BOUNCE_ID", Long.toString(System.currentTimeMillis()));
            intent.putExtra("RESULT_ACTION", "com.elderex.wallet.action.CHECK_TICKET_RESULT");
            mContext.sendBroadcast(intent);
        }
        catch (JSONException e) {
            Log.errorf("elderex.walletUtils", "Got error while parsing Wallet JSON (exception %s)", e);
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void handleError(Exception exception, String URL) {
        Log.errorf("elderex.walletUtils", "Caught exception %s when requesting wallet%s",
                exception, URL == null ? "" : String.format(" at %s", URL));
    }

    public boolean isWalletAppAvailable(Context ctx){
        return isPackageInstalled(ctx, "com.sec.android.wallet");
    }

    public void checkWalletTicket(Context ctx, String URL){
        // A new factory is made per call; the reply comes back to this object through
        // handleJSONResponse or handleError.
        IBeaconDataFactory factory = new IBeaconDataFactory(ctx);
        factory.performJsonRequest(new ApiRequest(URL, this));
    }

    private static boolean isPackageInstalled(Context ctx, String packagename) {
        PackageManager pm = ctx.getPackageManager();
        try {
            // Only presence is tested; NameNotFoundException means the package is not installed.
            pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


}
