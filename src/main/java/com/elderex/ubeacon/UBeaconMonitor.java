/*
 * Runs a repeating BLE scan for iBeacon advertisements and turns each scan period into ranging,
 * entry and exit events for the regions registered with startMonitoring. startCycle starts or
 * keeps a filtered scan and schedules endCycle after the scan period. handleResult parses each
 * result into a UBeacon keyed by UUID/major/minor and keeps a 20 s running RSSI average. endCycle
 * matches that cycle's beacons against every region, updates entry state, and schedules the next
 * startCycle after the pause. The region and beacon maps are shared between the scan callback and
 * the main-looper cycle, so they are used under the monitor's lock, while listeners are called
 * after it is released.
 */
package com.elderex.ubeacon;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.elderex.beacon.Beacon;
import com.elderex.beacon.Identifier;
import com.elderex.beacon.Region;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scans for iBeacon advertisements in cycles driven from the main looper. At the end of each scan
 * period every monitored region is ranged, and entered or exited when its presence changed: a
 * region is inside while a matching beacon was seen within REGION_EXIT_PERIOD.
 */
public class UBeaconMonitor {

    private static final String TAG = "UBeaconMonitor";
    /**
     * Example: with a last match stamped at 0 ms, a cycle ending at 10 000 ms keeps the region
     * inside, while one ending at 10 001 ms exits it.
     */
    private static final long REGION_EXIT_PERIOD = 10000L;
    /**
     * Sightings older than 20 s drop out of a beacon's average. A beacon whose newest sample is
     * older than that loses its whole sample queue at the end of a cycle.
     */
    private static final long RSSI_AVERAGE_PERIOD = 20000L;
    private static final int APPLE_COMPANY_ID = 0x004C;
    /**
     * This is the standard Bluetooth Battery Service UUID; the first byte of its service data is
     * taken as the battery level.
     */
    private static final ParcelUuid BATTERY_SERVICE = ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    private static UBeaconMonitor instance;

    /**
     * Starts as the context given to the first getInstance call and is replaced by each init call.
     */
    private Context context;
    private BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    // Guarded by this
    private final Map<String, Region> regions = new LinkedHashMap<String, Region>();
    /**
     * Per region unique id, this holds the elapsedRealtime of the last cycle end at which a beacon
     * matched. It is kept across cycles and dropped only by stopMonitoring.
     */
    private final Map<String, Long> lastMatchTimes = new HashMap<String, Long>();
    /**
     * Holds the beacon behind that last match, used to fill in the major and minor of event
     * regions; it is always put together with lastMatchTimes.
     */
    private final Map<String, UBeacon> lastMatchBeacons = new HashMap<String, UBeacon>();
    /**
     * Holds the ids reported as entered and not yet exited. The add and remove results decide
     * whether an event fires.
     */
    private final Set<String> insideRegions = new HashSet<String>();
    /**
     * Holds the beacons seen in the current scan period. A later sighting of the same key replaces
     * the earlier one but keeps its first-seen position. The map is cleared at each cycle end.
     */
    private final Map<String, UBeacon> cycleBeacons = new LinkedHashMap<String, UBeacon>();
    /**
     * Per beacon key, this holds [elapsedRealtime, rssi] pairs, oldest first. A queue is never
     * empty while present, because the sample just added is never trimmed.
     */
    private final Map<String, ArrayDeque<long[]>> rssiSamples = new HashMap<String, ArrayDeque<long[]>>();
    /**
     * Non-null while a scan started here is running; startCycle only starts a scan when it is
     * null.
     */
    private BluetoothLeScanner scanner;
    private boolean cycling;
    /**
     * Set by startCycle and read by the following endCycle, so both halves of a cycle use the same
     * pair of periods.
     */
    private boolean foreground;

    /**
     * By default the foreground uses a 1.1 s scan with no pause, and the background a 10 s scan
     * followed by a 5 min pause. A setter takes effect when the next startCycle or endCycle reads
     * the value.
     */
    private long foregroundScanPeriod = 1100L;
    private long foregroundBetweenScanPeriod = 0L;
    private long backgroundScanPeriod = 10000L;
    private long backgroundBetweenScanPeriod = 300000L;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // A batch goes through the same parsing path, one result at a time.
            for (ScanResult result : results) {
                handleResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "Scan failed: " + errorCode);
            synchronized (UBeaconMonitor.this) {
                // The next cycle starts a new scan
                scanner = null;
            }
        }
    };

    /**
     * Kept as fields so that removeCallbacks in stopMonitoring can cancel the exact Runnables that
     * were posted.
     */
    private final Runnable cycleStart = new Runnable() {
        @Override
        public void run() {
            startCycle();
        }
    };

    private final Runnable cycleEnd = new Runnable() {
        @Override
        public void run() {
            endCycle();
        }
    };

    private UBeaconMonitor(Context context) {
        this.context = context;
    }

    /**
     * The context of the first call is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized UBeaconMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new UBeaconMonitor(context);
        }
        return instance;
    }

    /**
     * Looks up the Bluetooth adapter and tells the listeners the monitor is ready when there is one.
     */
    public void init(Context context) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Falls back to the default adapter when the system service is unavailable. With no
        // adapter at all, no listener is told the monitor is ready. Calling init again tells every
        // listener again.
        adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (EventListener listener : listeners) {
                listener.onMonitorReady();
            }
        }
    }

    public void addEventListener(EventListener listener) {
        // addIfAbsent keeps a listener from being registered twice. A listener added after init
        // found an adapter is told at once, because init's own loop has already run.
        if (listeners.addIfAbsent(listener) && adapter != null) {
            listener.onMonitorReady();
        }
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Monitors and ranges the region, replacing a region with the same unique id.
     */
    public synchronized void startMonitoring(Region region) {
        // A replaced region keeps its last-match time and inside state, because those maps are
        // keyed by unique id and are not touched here. Only the region that starts cycling posts
        // cycleStart; later regions join the running cycle.
        regions.put(region.getUniqueId(), region);
        if (!cycling) {
            cycling = true;
            handler.post(cycleStart);
        }
    }

    public synchronized void stopMonitoring(Region region) {
        String id = region.getUniqueId();
        // The region's state is dropped without an exitedRegion event.
        regions.remove(id);
        lastMatchTimes.remove(id);
        lastMatchBeacons.remove(id);
        insideRegions.remove(id);
        // Removing the last region cancels both pending halves of the cycle, stops the scan and
        // drops the beacons of the unfinished cycle. The rssiSamples are kept.
        if (regions.isEmpty() && cycling) {
            cycling = false;
            handler.removeCallbacks(cycleStart);
            handler.removeCallbacks(cycleEnd);
            stopScan();
            cycleBeacons.clear();
        }
    }

    public void setForegroundScanPeriod(long periodMillis) {
        foregroundScanPeriod = periodMillis;
    }

    public void setForegroundBetweenScanPeriod(long periodMillis) {
        foregroundBetweenScanPeriod = periodMillis;
    }

    public void setBackgroundScanPeriod(long periodMillis) {
        backgroundScanPeriod = periodMillis;
    }

    public void setBackgroundBetweenScanPeriod(long periodMillis) {
        backgroundBetweenScanPeriod = periodMillis;
    }

    private synchronized void startCycle() {
        // Skips a start that is no longer wanted because stopMonitoring ended cycling.
        if (!cycling) {
            return;
        }
        // getMyMemoryState fills in this process's importance. Only IMPORTANCE_FOREGROUND counts
        // as foreground, which picks the foreground periods and the low-latency scan mode.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        foreground = info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // With no pause between scans the scan of the previous cycle keeps running.
        if (scanner == null && adapter != null) {
            BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
            if (leScanner != null) {
                // The filter passes only manufacturer data of company 0x004C that begins 02 15;
                // handleResult checks the same prefix again.
                ScanFilter filter = new ScanFilter.Builder().setManufacturerData(APPLE_COMPANY_ID,
                        new byte[] {0x02, 0x15}, new byte[] {(byte) 0xFF, (byte) 0xFF}).build();
                ScanSettings settings = new ScanSettings.Builder().setScanMode(foreground
                        ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER).build();
                try {
                    leScanner.startScan(Collections.singletonList(filter), settings, scanCallback);
                    // Set only after startScan returns, so a start that throws leaves scanner null
                    // and the next cycle tries again.
                    scanner = leScanner;
                } catch (RuntimeException e) {
                    // Bluetooth turned off or scan permission missing: the next cycle tries again
                    Log.w(TAG, "Couldn't start the scan", e);
                }
            }
        }
        // Posted whether or not a scan started, so the cycle keeps running while there is no
        // adapter or no scanner.
        handler.postDelayed(cycleEnd, foreground ? foregroundScanPeriod : backgroundScanPeriod);
    }

    /**
     * Callers hold the lock. scanner is cleared even when stopScan throws, so the next cycle
     * starts a fresh scan.
     */
    private void stopScan() {
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                Log.w(TAG, "Couldn't stop the scan", e);
            }
            scanner = null;
        }
    }

    /**
     * Builds the events under the lock and delivers them afterwards. Each listener hears entries
     * first, then exits, then one rangedBeacons call per region in registration order. Regions
     * with an empty list are included.
     */
    private void endCycle() {
        Map<Region, Collection<Beacon>> ranged = new LinkedHashMap<Region, Collection<Beacon>>();
        List<Region> entered = new ArrayList<Region>();
        List<Region> exited = new ArrayList<Region>();
        synchronized (this) {
            if (!cycling) {
                return;
            }
            long between = foreground ? foregroundBetweenScanPeriod : backgroundBetweenScanPeriod;
            // A zero or negative pause leaves the scan running.
            if (between > 0) {
                stopScan();
            }
            // Each match is stamped with this cycle-end time, not the sighting time, so the exit
            // period counts from the last cycle end that saw a matching beacon.
            long now = SystemClock.elapsedRealtime();
            for (Region region : regions.values()) {
                String id = region.getUniqueId();
                ArrayList<Beacon> matching = new ArrayList<Beacon>();
                // One beacon can match several regions. When several beacons match one region, the
                // last in first-seen order becomes its lastMatchBeacons entry.
                for (UBeacon beacon : cycleBeacons.values()) {
                    if (matches(region, beacon)) {
                        matching.add(beacon);
                        lastMatchTimes.put(id, now);
                        lastMatchBeacons.put(id, beacon);
                    }
                }
                Long lastMatch = lastMatchTimes.get(id);
                // Example: no match this cycle but a last match 8 s ago keeps the region inside
                // with no event. A last match 12 s ago makes it exit.
                boolean inside = lastMatch != null && now - lastMatch <= REGION_EXIT_PERIOD;
                // Set add and remove return true only on a change, so entry and exit each fire
                // once per transition. The beacon is present because it was stored together with
                // the match time.
                if (inside && insideRegions.add(id)) {
                    entered.add(eventRegion(region, lastMatchBeacons.get(id)));
                } else if (!inside && insideRegions.remove(id)) {
                    exited.add(eventRegion(region, lastMatchBeacons.get(id)));
                }
                ranged.put(region, matching);
            }
            cycleBeacons.clear();
            // Drops a beacon's queue once even its newest sample is older than 20 s, so beacons no
            // longer seen stop being tracked.
            for (Iterator<ArrayDeque<long[]>> it = rssiSamples.values().iterator(); it.hasNext(); ) {
                if (now - it.next().peekLast()[0] > RSSI_AVERAGE_PERIOD) {
                    it.remove();
                }
            }
            // Scheduled inside the lock while cycling is true, so stopMonitoring's removeCallbacks
            // can cancel it.
            handler.postDelayed(cycleStart, between);
        }
        // Told outside the lock, so listeners may start or stop monitoring
        for (EventListener listener : listeners) {
            for (Region region : entered) {
                listener.enteredRegion(region);
            }
            for (Region region : exited) {
                listener.exitedRegion(region);
            }
            for (Map.Entry<Region, Collection<Beacon>> entry : ranged.entrySet()) {
                listener.rangedBeacons(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A null id in the region matches any value. The UUID is compared ignoring case, and major and
     * minor are compared as ints. Example: a UUID-only region matches beacons 100/1 and 200/7
     * alike.
     */
    private static boolean matches(Region region, UBeacon beacon) {
        return (region.getId1() == null || region.getId1().toString().equalsIgnoreCase(beacon.getProximityUUID()))
                && (region.getId2() == null || region.getId2().toInt() == beacon.getMajor())
                && (region.getId3() == null || region.getId3().toInt() == beacon.getMinor());
    }

    /**
     * The region given to listeners: the registered one, with a missing major or minor taken from
     * the beacon that last matched it.
     */
    private static Region eventRegion(Region region, UBeacon beacon) {
        // Example: a region with UUID and major 200 but no minor, last matched by beacon 200/7, is
        // reported as 200/7 under its registered unique id.
        return new Region(region.getUniqueId(), region.getId1(),
                region.getId2() != null ? region.getId2() : Identifier.fromInt(beacon.getMajor()),
                region.getId3() != null ? region.getId3() : Identifier.fromInt(beacon.getMinor()));
    }

    /**
     * Reads an iBeacon frame: manufacturer data of company 0x004C starting 02 15, then the 16-byte
     * proximity UUID, big-endian major and minor, and the signed tx power (RSSI at 1 m).
     */
    private void handleResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return;
        }
        byte[] data = record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        // The minimum is 23 bytes: 2 prefix, 16 UUID, 2 major, 2 minor and 1 tx power; any further
        // bytes are ignored.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return;
        }
        // The wrap sets position 2, so the two big-endian getLong calls read bytes 2 to 17 as the
        // UUID's high and low halves. UUID.toString then gives lower case.
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 16);
        String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString();
        int major = (data[18] & 0xFF) << 8 | (data[19] & 0xFF);
        int minor = (data[20] & 0xFF) << 8 | (data[21] & 0xFF);
        // The byte is sign-extended, so 0xC5 becomes -59.
        int txPower = data[22];
        byte[] battery = record.getServiceData(BATTERY_SERVICE);
        // The mask reads the byte unsigned, so 0x64 is 100 and 0xFF is 255.
        int batteryLevel = battery != null && battery.length > 0 ? battery[0] & 0xFF : -1;
        // This key links a sighting to its RSSI history and to its entry in cycleBeacons;
        // UUID/100/1 and UUID/100/2 are separate beacons.
        String key = uuid + "/" + major + "/" + minor;
        synchronized (this) {
            // A result arriving after the last region was removed is dropped, so no beacons
            // collect while idle.
            if (!cycling) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            ArrayDeque<long[]> samples = rssiSamples.get(key);
            if (samples == null) {
                samples = new ArrayDeque<long[]>();
                rssiSamples.put(key, samples);
            }
            samples.add(new long[] {now, result.getRssi()});
            // Trims the oldest samples; the one just added has age 0, so the queue never empties.
            // Example: -60 at 0 s and -70 at 5 s average -65; at 25 s the -60 sample is gone.
            while (now - samples.peekFirst()[0] > RSSI_AVERAGE_PERIOD) {
                samples.removeFirst();
            }
            double sum = 0;
            for (long[] sample : samples) {
                sum += sample[1];
            }
            // The beacon gets both the current RSSI and the running average over the kept samples.
            cycleBeacons.put(key, new UBeacon(uuid, major, minor, result.getRssi(), sum / samples.size(),
                    txPower, batteryLevel, result.getDevice()));
        }
    }
}
