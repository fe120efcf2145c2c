/*
 * Registers a device user with a server by POSTing JSON through a Volley request queue. On success
 * it records the registration in shared preferences and asks the beacon and geofence area monitors
 * to refetch. One process-wide instance is built from a Context and owns the queue; the
 * no-argument accessor works only after getInstance(Context) has run. registerUser reads ext_id
 * and tags from the caller's JSON, wraps them in a u_app_user envelope, and reports the outcome
 * through the optional callback.
 */
package com.elderex.sdk.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationMgr {
    /**
     * Null until getInstance(Context) creates it; shared by both accessors under the class lock.
     */
    private static UserRegistrationMgr instance;

    public static final String TAG = "UserRegistrationMgr";
    public static final String PREF_KEY = "isRegistered";
    public static final String PREFS_NAME = "userRegistration";

    private RequestQueue requestQueue;

    /**
     * Throws instead of creating, because no Context is available here.
     */
    public static synchronized UserRegistrationMgr getInstance() throws Exception {
        if (UserRegistrationMgr.instance == null) {
            throw new Exception("UserRegistrationMgr should be initialized with context first.");
        }
        return UserRegistrationMgr.instance;
    }

    /**
     * Only the Context from the first call is kept; later calls ignore their argument and return
     * the same instance.
     */
    public static synchronized UserRegistrationMgr getInstance(Context ctx) {
        if (UserRegistrationMgr.instance == null) {
            UserRegistrationMgr.instance = new UserRegistrationMgr(ctx);
        }
        return UserRegistrationMgr.instance;
    }

    Context context;

    private UserRegistrationMgr(Context ctx) {
        context = ctx;
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * If userJson has ext_id but no tags array, getJSONArray throws after extId was set, so the
     * catch resets both to null. The request is still sent, and Android's JSONObject drops a key
     * put with a null value, so ext_id is left out.
     */
    public void registerUser(String registerUrl, String udid, String applicationUid, String userJson,
            final ElderexCompletionCallback callback) {
        String extId = null;
        Set<String> tags = null;
        try {
            JSONObject userObject = new JSONObject(userJson);
            extId = userObject.getString("ext_id");
            tags = ElderexSDK.parseUserTags(userObject.getJSONArray("tags"));
        } catch (JSONException e) {
            e.printStackTrace();
            extId = null;
            tags = null;
        }
        List<String> tagList = null;
        if (tags != null) {
            tagList = new ArrayList<String>(tags);
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Mode 0 is MODE_PRIVATE; commit writes synchronously before the callback fires.
                SharedPreferences settings = context.getSharedPreferences(UserRegistrationMgr.PREFS_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(UserRegistrationMgr.PREF_KEY, true);
                editor.commit();
                // The callback is told of success before the area refetch is requested.
                if (callback != null)
                    callback.onSuccess();
                // we should tell to managers to fetch from server new areas
                try {
                    // Any failure getting the SDK or requesting a fetch is printed and swallowed,
                    // so registration still counts as done.
                    ElderexSDK sdk = ElderexSDK.getExistingInstance();
                    AreaManager mgr = sdk.beaconManager;
                    if (mgr != null)
                        mgr.getAreaMonitor().requestFetch();
                    mgr = sdk.geofenceManager;
                    if (mgr != null)
                        mgr.getAreaMonitor().requestFetch();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // networkResponse is null when no HTTP response arrived, as on a timeout. The
                    // resulting exception falls to the last catch, so the error callback is still
                    // reached.
                    String responseBody = new String(error.networkResponse.data, "utf-8");
                    JSONObject data = new JSONObject(responseBody);
                    Logger.e(TAG, "Error: "+data.toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Logger.e(TAG, "response is NOT OK "+error.getMessage());
                if (callback != null)
                    callback.onError("Could not register user: " + error.getMessage());
            }
        };

        JSONObject jsonToSend = new JSONObject();
        JSONObject dataObject = new JSONObject();
        JSONObject propertiesObject = new JSONObject();
        JSONArray tagsArray = new JSONArray();
        try {
            propertiesObject.put("ext_id", extId);
            // The tags key is added only when tags parsed; an empty set gives an empty array.
            if (tagList != null) {
                for (String tag : tagList) {
                    tagsArray.put(tag);
                }
                propertiesObject.put("tags", tagsArray);
            }
            dataObject.put("properties", propertiesObject);
            dataObject.put("u_application_uid", applicationUid);
            dataObject.put("udid", udid);
            // Body shape:
            // {"u_app_user":{"properties":{"ext_id","tags"},"u_application_uid","udid"}}.
            jsonToSend.put("u_app_user", dataObject);
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, registerUrl, jsonToSend, successListener, errorListener);
            // Sending is asynchronous; the listeners above run when Volley delivers the response.
            requestQueue.add(jsonObjReq);

        } catch (JSONException e) {
            // If building the body fails, nothing is sent and the callback is never called.
            e.printStackTrace();
        }
    }
}
