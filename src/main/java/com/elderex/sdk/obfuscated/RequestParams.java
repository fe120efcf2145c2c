/*
 * Carries what one request needs (base URL, listener, optional namespace, location, radius, device
 * id and extra headers) and turns it into the query URL that RequestManager.send uses. It also
 * holds unrelated static helpers: a beacon payload packer returning a CRC-16, a reflective check
 * of the post-notification app-op, and a word capitaliser.
 */
package com.elderex.sdk.obfuscated;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Parameters bag for asynchronous request. Contains basic information needed to perform request. Used by RequestManager
 */
public final class RequestParams {
    public String namespace = null;
    public HashMap headers;

    ResponseListener callback = null;

    private String baseUrl = null;

    Location location = null;
    double radius = 0;
    String udid = null;
    boolean enabled;

    public RequestParams(String url, ResponseListener callback) {
        baseUrl = url;
        this.callback = callback;
        this.enabled = false;
    }

    /**
     * Parameters follow a fixed order, api_version first, and UrlBuilder encodes each key and
     * value. For example, base b with namespace "n" and nothing else gives
     * b?api_version=3&namespace=n.
     */
    public final String buildUrl() {
        RequestManager.UrlBuilder builder = new RequestManager.UrlBuilder(baseUrl);
        builder.appendParam("api_version", "3");

        if (namespace != null) {
            builder.appendParam("namespace", namespace);
        }

        if (location != null) {
            double lat = location.getLatitude();
            builder.appendParam("lat", Double.toString(lat));

            double lng = location.getLongitude();
            builder.appendParam("lng", Double.toString(lng));

            // Radius is sent only together with a location, and a radius of 0 is left out.
            if (radius != 0) {
                builder.appendParam("radius", Double.toString(radius));
            }
        }

        // A null or empty udid adds no parameter.
        if (udid != null && !udid.isEmpty()) {
            builder.appendParam("udid", udid);
        }

        return builder.toString();
    }

    /**
     * Packs the values into an 18 byte payload (6 bytes parsed from the hex string uuid,
     * 6 ASCII bytes of name, three two-digit BCD values and a 16 bit sequence) and returns its CRC-16.
     */
    public static int encodeBeaconPayload(int major, int minor, int txPower, int sequence, String name, String uuid) {
        // pos walks all 18 bytes: 0 to 5 come from uuid, 6 to 11 from name, 12 to 14 hold BCD
        // values, 15 and 16 hold the sequence, and 17 stays zero.
        int pos = 0;
        byte[] result = new byte[18];

        byte[] uuidBytes = uuid.getBytes(Charset.forName("US-ASCII"));
        // Each pair of hex characters makes one byte, taking at most 6 bytes. A trailing odd
        // character is dropped, so "a1b2c" gives 0xA1, 0xB2 and then zero padding.
        for (int i = 0; i < uuidBytes.length - 1 && pos < 6; pos++, i += 2) {
            result[pos] = (byte) ((Character.digit(uuidBytes[i], 16) << 4)
                                  | Character.digit(uuidBytes[i + 1], 16));
        }
        while (pos < 6) {
            result[pos++] = 0;
        }

        byte[] nameBytes = name.getBytes(Charset.forName("US-ASCII"));
        // The name is cut to 6 bytes or zero-padded up to 6.
        for (int i = 0; i < nameBytes.length && pos < 12; pos++, i++) {
            result[pos] = nameBytes[i];
        }
        while (pos < 12) {
            result[pos++] = 0;
        }

        // Only the last two decimal digits survive, one per nibble. Major 1234 becomes 0x34 and
        // txPower 7 becomes 0x07.
        result[pos++] = (byte) ((((major / 10) % 10) << 4) | (major % 10));
        result[pos++] = (byte) ((((minor / 10) % 10) << 4) | (minor % 10));
        result[pos++] = (byte) ((((txPower / 10) % 10) << 4) | (txPower % 10));
        // Sequence is stored big-endian from its low 16 bits, so 0x1234 gives 0x12 then 0x34.
        result[pos++] = (byte) (sequence >> 8);
        result[pos++] = (byte) sequence;

        while (pos < 18) {
            result[pos++] = 0;
        }

        return Crc16.crc16(result);
    }

    /**
     * Returns true only when checkOpNoThrow, reached by reflection, reports MODE_ALLOWED for this
     * app's uid and package. Any other mode, and any of the caught reflection failures, gives
     * false.
     */
    public static boolean isPostNotificationAllowed(Context context) {
        try {
            String appOpsClassName = AppOpsManager.class.getName();
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();

            int uid = appInfo.uid;

            Class<?> appOpsClass = Class.forName(appOpsClassName);
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationField = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // OP_POST_NOTIFICATION is read as a static field, so the object passed to get is not
            // used.
            int opPostNotification = (int) opPostNotificationField.get(Integer.class);

            int mode = (int) checkOpNoThrowMethod.invoke(appOps, opPostNotification, uid, pkg);

            if (mode == AppOpsManager.MODE_ALLOWED) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError e){
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Uppercases the first letter after the start or after any whitespace and leaves every other
     * character as it is. "hello  big-world" becomes "Hello  Big-world", and "1st" becomes "1St"
     * because a digit does not end the wait for a letter. Null or empty input comes back
     * unchanged.
     */
    public static String capitalizeWords(String str){
        if (TextUtils.isEmpty(str)) return str;

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }
}
