/*
 * Holds one beacon sighting and builds it from a raw advertisement byte array. parseScanRecord
 * looks for one of two four-byte signatures at offsets 2 to 5. On the first signature it reads
 * major, minor, transmit power and a 16-byte UUID at fixed offsets after it; on the second it
 * returns a fixed placeholder. getAccuracy derives a distance from rssi and txPower and caches it,
 * and getProximity buckets that cached value, so both keep the figures from their first call.
 */
package com.elderex.sdk.obfuscated;

public class BeaconData {
	
    static {
        // Runs when BeaconData is initialised; the no-argument VolleyApi constructor leaves
        // VolleyApi's shared queue and context unchanged.
        new VolleyApi();
    }
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    public int major;
    public int minor;
    /**
     * Null until getAccuracy first runs, then reused even if rssi or txPower change later.
     */
    public Double accuracy;
    public Integer proximity;
    private Double accuracyOverride = null;
    private Integer proximityOverride = null;
    public int rssi;
    public String uuid;
    public int txPower;
    public int measuredPower;


    /**
     * Uses the ratio rssi/txPower: below 1 it is raised to the 10th power, otherwise
     * 0.89976·ratio^7.7095 + 0.111. With rssi -60 and txPower -55 the ratio is about 1.0909,
     * giving about 1.87; equal values give 1.01076. An rssi of 0 yields -1.
     */
    public final double getAccuracy() {
        if (accuracy == null) {
            double tx = txPower;
            double distance;

            if (rssi == 0)
                distance = -1.0;
            else if ((distance = rssi / tx) < 1.0)
                distance = Math.pow(distance, 10D);
            else
                distance = (0.89976 * Math.pow(distance, 7.7095)) + 0.111;
            accuracy = distance;
        }
        return accuracy.doubleValue();
    }

    /**
     * A negative estimate gives 0, below 0.5 gives 1, up to and including 4 gives 2, and above 4
     * gives 3; the 1.87 example lands in 2.
     */
    public final int getProximity() {
        if (proximity == null) {
            double distance = getAccuracy();
            if (distance < 0)
                proximity = 0;
            else if (distance < 0.5)
                proximity = 1;
            else if (distance <= 4)
                proximity = 2;
            else
                proximity = 3;
        }
        return proximity.intValue();
    }

    @Override
    public int hashCode() {
        // Objects that are equal share minor, so this agrees with equals even though major and
        // uuid are left out.
        return minor;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BeaconData))
            return false;

        if ((major == ((BeaconData)other).major) && (minor == ((BeaconData)other).minor)
                 && ((BeaconData)other).uuid.equalsIgnoreCase(uuid))
            return true;
        else
            return false;
    }

    /**
     * Returns null when neither signature is found, after passing a hex dump of the record to
     * method d of class N. Any exception, including ArrayIndexOutOfBoundsException from a record
     * too short for the offsets read, is rethrown unchanged.
     */
    public static BeaconData parseScanRecord(byte[] scanRecord, int rssi) {
        try {
            byte[] uuidBytes;

            boolean startByteFound = false;
            int startByte = 2;
            // At each offset the first signature is checked before the second, so the earliest
            // matching offset wins.
            for (; startByte <= 5; startByte++) {
                if (((scanRecord[startByte] & 255) == 76) &&
                        ((scanRecord[startByte+1] & 255) == 0) &&
                        ((scanRecord[startByte+2] & 255) == 2) &&
                        ((scanRecord[startByte+3] & 255) == 21)) {
                    startByteFound = true;
                    break;
                }
                if (((scanRecord[startByte] & 255) == 45) &&
                    ((scanRecord[startByte+1] & 255) == 36) &&
                    ((scanRecord[startByte+2] & 255) == 191) &&
                    ((scanRecord[startByte+3] & 255) == 22)) {
                    // rssi stays 0 here, so getAccuracy returns -1 and getProximity 0 for this
                    // object.
                    BeaconData estimoteBeacon = new BeaconData();
                    estimoteBeacon.major = 0;
                    estimoteBeacon.minor = 0;
                    estimoteBeacon.uuid = "00000000-0000-0000-0000-000000000000";
                    estimoteBeacon.txPower = -55;
                    return estimoteBeacon;
                }
            }

            if (!startByteFound) {
                try {
                    ((Integer) DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("d", new Class[] {String.class, String.class}).invoke(null, new Object[] {"elderex.IBeacon", "This is not an iBeacon advertisment (no 4c000215 seen in bytes 2-5).  The bytes I see are: "+toHex(scanRecord)})).intValue();
                    return null;
                }
                catch (Throwable throwable) {
                    // Method.invoke wraps the target's exception in InvocationTargetException;
                    // getCause unwraps it so the original reaches the outer catch.
                    throw throwable.getCause();
                }
            } else {
                BeaconData iBeacon = new BeaconData();
                // Big-endian 16-bit value: bytes 0x01 and 0x02 give 1*256+2 = 258.
                iBeacon.major = (scanRecord[startByte+20] & 0xff) * 0x100 + (scanRecord[startByte+21] & 0xff);
                iBeacon.minor = (scanRecord[startByte+22] & 0xff) * 0x100 + (scanRecord[startByte+23] & 0xff);
                // Kept as a signed byte, so 0xC5 becomes -59.
                iBeacon.txPower = scanRecord[startByte+24];
                iBeacon.rssi = rssi;

                try {
                    // Set from the int that method b of class B returns for this major and minor.
                    iBeacon.measuredPower = ((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.B").getMethod("b", new Class[]{int.class, int.class}).invoke(null, new Object[]{Integer.valueOf(iBeacon.major), Integer.valueOf(iBeacon.minor)})).intValue();
                }
                catch (Throwable throwable) {
                    throw throwable.getCause();
                }
                uuidBytes = new byte[16];
                System.arraycopy(scanRecord, startByte+4, uuidBytes, 0, 16);

                String hexString = toHex(uuidBytes);
                StringBuilder sb = new StringBuilder();
                // The 32 hex characters from the bytes after the signature are split 8-4-4-4-12.
                sb.append(hexString.substring(0,8));
                sb.append("-");
                sb.append(hexString.substring(8,12));
                sb.append("-");
                sb.append(hexString.substring(12,16));
                sb.append("-");
                sb.append(hexString.substring(16,20));
                sb.append("-");
                sb.append(hexString.substring(20,32));
                iBeacon.uuid = sb.toString();
                return iBeacon;
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cached accuracy and proximity are copied too, so the copy returns the same estimates; the
     * override fields stay null.
     */
    public BeaconData(BeaconData iBeacon) {
        this.major = iBeacon.major;
        this.minor = iBeacon.minor;
        this.accuracy = iBeacon.accuracy;
        this.proximity = iBeacon.proximity;
        this.rssi = iBeacon.rssi;
        this.uuid = iBeacon.uuid;
        this.txPower = iBeacon.txPower;
        this.measuredPower = iBeacon.measuredPower;
    }

    public BeaconData() {
    }

    @Override
    public String toString() {
        return String.format("(%s  (proximity-uuid %s) (major %s) (minor %s) (tx-power %s) (rssi %s))", this.getClass().getName(), this.uuid, this.major, this.minor, this.txPower, this.rssi);
    }

    private static String toHex(byte[] bytes) {
	char[] chars;
	
	// Two characters per byte, high nibble first, so 0xC5 becomes "c5".
	chars  = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++) {
            // Masking stops a negative byte from sign-extending into a negative array index.
            int b = bytes[i] & 0xFF;
            chars[i << 1] = HEX_DIGITS[b >>> 4 & 0x0F];
            chars[(i << 1) + 1] = HEX_DIGITS[b        & 0x0F];
        }
        return new String(chars);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates as is; returning
        // RuntimeException lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
