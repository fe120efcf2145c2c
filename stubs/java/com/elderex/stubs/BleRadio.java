// Stand-in for the device's Bluetooth LE radio, built on Robolectric's shadows: switches the radio on
// and hands iBeacon advertisements to the scan callbacks registered with the LE scanner.
package com.elderex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BleRadio {
    private BleRadio() {
    }

    /** Declares the BLE feature and turns the default adapter on. */
    public static void enable(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The callbacks of the scans running on the default adapter's LE scanner. */
    public static List<ScanCallback> callbacks() {
        return new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    /** Scan record: flags, then manufacturer data 4C 00 02 15, UUID, major, minor, tx power (RSSI at 1 m). */
    public static byte[] iBeaconRecord(String uuid, int major, int minor, int txPower) {
        UUID u = UUID.fromString(uuid);
        return ByteBuffer.allocate(30).put(new byte[] {2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) txPower).array();
    }

    public static ScanResult iBeacon(String uuid, int major, int minor, int txPower, int rssi) {
        String address = String.format("C0:%02X:%02X:%02X:%02X:%02X", uuid.hashCode() & 0xFF, major >> 8 & 0xFF, major & 0xFF,
                minor >> 8 & 0xFF, minor & 0xFF);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(iBeaconRecord(uuid, major, minor, txPower)), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Hands the advertisement to every registered scan callback; returns how many there were. */
    public static int advertise(String uuid, int major, int minor, int txPower, int rssi) {
        List<ScanCallback> callbacks = callbacks();
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, iBeacon(uuid, major, minor, txPower, rssi));
        }
        return callbacks.size();
    }
}
