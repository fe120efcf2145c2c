/*
 * Holds an identifier as raw bytes parsed from a hex string with dashes removed. It prints back as
 * lowercase hex in dash-separated groups and compares by byte content. A string containing any
 * non-hex character becomes an empty value, so all such inputs equal one another.
 */
package com.elderex.sdk.obfuscated;

import java.util.Arrays;

// Implementation of BLE UUID
public final class Uuid {

    private byte[] bytes;

    /**
     * Returns true at the first character outside 0-9, A-F and a-f. An empty string returns false.
     */
    private static boolean containsNonHex(String s) {
        char[] hexChars = "0123456789ABCDEFabcdef".toCharArray();
        for (char c : s.toCharArray()) {
            boolean isHex = false;
            for (char hexChar : hexChars) {
                if (c == hexChar) {
                    isHex = true;
                    break;
                }
            }
            if (!isHex) {
                return true;
            }
        }
        return false;
    }

    public Uuid(String uuidStr) {
        uuidStr = uuidStr.replaceAll("-", "");
        if (containsNonHex(uuidStr)) {
            this.bytes = new byte[0];
            return;
        }
        // An odd length drops the last character, so "abc" gives the single byte 0xab. An empty
        // string gives zero bytes.
        int bytesNum = uuidStr.length() / 2;
        this.bytes = new byte[bytesNum];
        for (int i = 0; i < bytesNum; i++) {
            // The parsed value lies in 0 to 255, and the byte cast stores 128 and above as
            // negative, so "ff" becomes -1.
            this.bytes[i] = (byte) Integer.valueOf(uuidStr.substring(i << 1, (i << 1) + 2), 16).intValue();
        }
    }

    private final static char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        int n = this.bytes.length;
        char[] hexChars = new char[(n << 1)];
        for (int i = 0; i < n; i++) {
            // The mask undoes the byte's sign, so -1 prints as "ff" instead of indexing with a
            // negative number.
            int value = this.bytes[i] & 0xff;
            hexChars[i << 1] = HEX_DIGITS[value >>> 4];
            hexChars[(i << 1) + 1] = HEX_DIGITS[value & 15];
        }
        String result = new String(hexChars);

        int length = result.length();
        // Cuts fall at hex positions 8, 12, 16 and 20, and each later group appears only when the
        // string is longer than the previous cut. Sixteen bytes print as 8-4-4-4-12, and five
        // bytes 01..05 print as "01020304-05".
        sb.append(result.substring(0, length < 8 ? length : 8));
        if (8 < length) {
            sb.append("-");
            sb.append(result.substring(8, length < 12 ? length : 12));
            if (12 < length) {
                sb.append("-");
                sb.append(result.substring(12, length < 16 ? length : 16));
                if (16 < length) {
                    sb.append("-");
                    sb.append(result.substring(16, length < 20 ? length : 20));
                    if (20 < length) {
                        sb.append("-");
                        sb.append(result.substring(20, length));
                    }
                }
            }
        }
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        // Hashes byte content to agree with equals, so values parsed from "AB-CD" and "abcd" are
        // equal and hash alike.
        return Arrays.hashCode(this.bytes);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Uuid)) {
            return false;
        }

        Uuid otherUuid = (Uuid) other;
        int n = this.bytes.length;

        if (n != otherUuid.bytes.length) {
            return false;
        }

        for (int i = 0; i < n; i++) {
            if (this.bytes[i] != otherUuid.bytes[i]) {
                return false;
            }
        }

        return true;
    }
}
