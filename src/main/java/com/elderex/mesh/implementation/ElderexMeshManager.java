/*
 * Finds the nearest visible mesh beacon from ranging broadcasts and delivers one framed message to
 * it over Bluetooth LE GATT, then reports the outcome to an ElderexMeshDelegate. start() registers
 * a broadcast receiver that refreshes beaconList and makes sure the beacon service is running and
 * ranging the mesh region. sendMeshMessage builds pendingMessage and expectedAck, then connects to
 * the chosen device. GattCallback then discovers the service, enables indications and writes,
 * retrying until the acknowledgement matches. The send state (pendingMessage, expectedAck,
 * attemptCount, state, gatt and the timeout timer) lives on the manager and is shared by the
 * callbacks, timer task and AsyncTasks, which clear it through ResetBluetoothTask.
 */
package com.elderex.mesh.implementation;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;

import com.elderex.network.ibeacon.service.IBeaconData;
import com.elderex.network.ibeacon.service.IBeaconService;
import com.elderex.notifier.BeaconRangeNotifier;
import com.elderex.sdk.ElderexMeshDelegate;
import com.elderex.sdk.obfuscated.BeaconServiceConnection;
import com.elderex.sdk.obfuscated.BeaconServiceManager;
import com.elderex.sdk.obfuscated.ChecksumUtil;
import com.elderex.sdk.obfuscated.MeshBeacon;
import com.elderex.sdk.obfuscated.RegionDescriptor;
import com.elderex.sdk.obfuscated.ReflectionUtil;
import com.elderex.sdk.obfuscated.ServiceCallbacks;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ElderexMeshManager implements com.elderex.sdk.ElderexMeshManager {
    /**
     * GATT service and characteristic that onServicesDiscovered and onDescriptorWrite look up to
     * carry the message and its acknowledgement.
     */
    private static final UUID serviceUuid = UUID.fromString("1fcbe2cf-34c4-418b-9b76-34f289dce899");
    private static final UUID characteristicUuid = UUID.fromString("e51cafd7-43bb-48ef-a7fc-8ebfb8e43952");
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, written to switch
     * indications on for the mesh characteristic.
     */
    private static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Its name matches the RegionName check in the receiver; ServiceBinder.onBound starts ranging
     * it and stop() stops ranging it.
     */
    private static final RegionDescriptor meshRegion = new RegionDescriptor("MeshRegion", null, null, null);
    Context context;
    /**
     * Stays null until the first mesh-region broadcast arrives, and sendMeshMessage returns
     * without doing anything while it is null.
     */
    ArrayList<IBeaconData> beaconList = null;
    protected ElderexMeshDelegate delegate;
    /**
     * 1 is the value every finished send path restores. While a send is ending it briefly holds a
     * MESH_MESSAGE_STATUS_* code for the delegate.
     */
    int state = 1;
    private boolean serviceBound = false;
    private boolean started = false;
    /**
     * Gates the two-byte campaign suffix in sendMeshMessage, together with a non-null
     * campaignUuid.
     */
    private boolean useUuid = true;
    private BroadcastReceiver beaconReceiver;
    private BeaconServiceManager beaconServiceManager;
    private BeaconRangeNotifier rangeNotifier;
    private ServiceBinder serviceBinder = new ServiceBinder();
    /**
     * Created on the first send that has a device, then reused for later connections.
     */
    private GattCallback gattCallback = null;
    /**
     * The exact bytes written on each attempt; expectedAck is compared with the checksum in an
     * indication, and attemptCount limits the writes.
     */
    private byte[] pendingMessage = null;
    private byte[] expectedAck = null;
    private int attemptCount = 0;
    Timer timeoutTimer;
    TimerTask timeoutTask;
    BluetoothGatt gatt;

    public ElderexMeshManager(Context context) {
        this.context = context;
    }

    @Override
    public ElderexMeshDelegate meshDelegate() {
        return this.delegate;
    }

    @Override
    public void setMeshDelegate(ElderexMeshDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void start() {
        // The started guard keeps repeated calls from registering the receiver or binding again
        // once setup has finished.
        if (!this.started) {
            final ElderexMeshManager manager = this;

            beaconReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String region = intent.getStringExtra("RegionName");

                    if (region.equalsIgnoreCase("MeshRegion")) {
                        ArrayList<Parcelable> ibeacons = intent.getParcelableArrayListExtra("ibeaconCollection");
                        // A new list replaces the old one on each broadcast, so sends always
                        // choose from the latest snapshot only.
                        manager.beaconList = new ArrayList<IBeaconData>();
                        Iterator ibeaconIterator = ibeacons.iterator();

                        while (ibeaconIterator.hasNext()) {
                            MeshBeacon beacon = (MeshBeacon) ibeaconIterator.next();

                            // Only beacons flagged both visible and mesh are kept, so every entry
                            // can be cast to MeshBeacon in sendMeshMessage.
                            if (beacon.visible && beacon.isMesh) {
                                manager.beaconList.add((IBeaconData) beacon);
                            }
                        }
                    }
                }
            };

            this.context.getApplicationContext().registerReceiver(this.beaconReceiver, new IntentFilter("elderex.beaconscollection"));
            // If the service is not running, the async task first turns Bluetooth on and then
            // starts the service on the main thread.
            this.serviceBound = this.isServiceRunning(IBeaconService.class);
            if (!this.serviceBound) {
                new EnableBluetoothTask().execute(new Context[]{this.context.getApplicationContext()});
            } else {
                this.beaconServiceManager = BeaconServiceManager.getInstance(this.context.getApplicationContext());
                // started becomes true here only when the manager is already bound; if it is not,
                // ServiceBinder.onBound does the setup later.
                if (this.beaconServiceManager.isBound()) {
                    this.beaconServiceManager.addCallbacks(this.serviceBinder);
                    this.started = true;
                }
            }
        }
    }

    @Override
    public void stop() {
        if (this.started) {
            this.context.getApplicationContext().unregisterReceiver(this.beaconReceiver);

            // If stopRanging or removeCallbacks throws, the exception is logged and both flags
            // stay set, so the manager still counts as started.
            try {
                this.beaconServiceManager.stopRanging(meshRegion);
                this.beaconServiceManager.removeCallbacks(this.serviceBinder);
                this.serviceBound = false;
                this.started = false;
            } catch (RemoteException e) {
                log("a", "message", e);
            }
        }
    }

    @Override
    public void sendMeshMessage(String message, Integer messageId) {
        // With no campaign UUID, the message is sent without the two-byte suffix.
        this.sendMeshMessage(message, messageId, null);
    }

    @Override
    public void sendMeshMessage(String message, Integer messageId, String campaignUuid) {
        if (this.beaconList == null) {
            return;
        }

        // The closest beacon is chosen by distance when an estimate exists, otherwise by negated
        // rssi. For example, rssi values -60 and -75 give 60 and 75, and the first beacon wins.
        MeshBeacon closestBeacon = null;
        Iterator i = this.beaconList.iterator();

        MeshBeacon beacon;
        while (i.hasNext()) {
            beacon = (MeshBeacon) i.next();
            if (closestBeacon == null) {
                closestBeacon = beacon;
            } else {
                // A stronger (higher) rssi means nearer, so it is negated to order like a distance.
                double closestDistance = closestBeacon.estimate != null? MeshBeacon.parseDistance(closestBeacon.estimate) : (double) -closestBeacon.rssi;
                double distance = beacon.estimate != null? MeshBeacon.parseDistance(beacon.estimate) : (double) -beacon.rssi;
                // A strict less-than keeps the earlier beacon on ties.
                closestBeacon = (distance < closestDistance)? beacon : closestBeacon;
            }
        }

        if (closestBeacon == null) {
            return;
        }

        byte[] separator;

        try {
            separator = new byte[2];
            // The message id becomes a two-byte big-endian header. For example, 258 gives 0x01
            // 0x02; bits above 16 are dropped.
            separator[0] = ((byte) (messageId >> 8));
            separator[1] = ((byte) (messageId >> 0));
            byte[] messageBytes = message.getBytes("UTF-8");

            // The suffix is added only when useUuid is set and a campaign UUID is given.
            int suffixLength = 0;
            if ((this.useUuid) && (campaignUuid != null)) {
                suffixLength = 2;
            }

            // Layout is header, UTF-8 text, then the optional suffix. For example, "hi" with a
            // campaign gives 2+2+2 = 6 bytes.
            this.pendingMessage = new byte[2 + messageBytes.length + suffixLength];
            System.arraycopy(separator, 0, this.pendingMessage, 0, 2);
            System.arraycopy(messageBytes, 0, this.pendingMessage, 2, messageBytes.length);

            if (suffixLength == 2) {
                // The campaign UUID is packed into 16 big-endian bytes: the most significant long
                // first, then the least significant long.
                UUID uuid = UUID.fromString(campaignUuid);
                ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
                buffer.putLong(uuid.getMostSignificantBits());
                buffer.putLong(uuid.getLeastSignificantBits());
                byte[] uuidBytes = buffer.array();

                byte[] merged = new byte[messageBytes.length];

                // Each message byte is XORed with header byte index%2 and UUID byte index%16, so
                // the mix is as long as the text; empty text gives an empty array.
                for (int index = 0; index < messageBytes.length; index++) {
                    merged[index] = ((byte) (separator[(index % separator.length)] ^ uuidBytes[(index % uuidBytes.length)] ^ messageBytes[(index % messageBytes.length)]));
                }

                // The checksum of the mixed bytes fills the last two bytes of pendingMessage, high
                // byte first.
                int suffixChecksum = ChecksumUtil.checksum(merged);

                byte[] suffixAckBytes = new byte[2];
                suffixAckBytes[0] = ((byte) (suffixChecksum >> 8));
                suffixAckBytes[1] = ((byte) (suffixChecksum >> 0));

                this.expectedAck = suffixAckBytes;
                System.arraycopy(this.expectedAck, 0, this.pendingMessage, this.pendingMessage.length - 2, 2);
            }

            // After this, expectedAck holds the checksum of the message text alone, low byte
            // first. It replaces the suffix value set above, whether or not a suffix was added.
            int checksum = ChecksumUtil.checksum(messageBytes);
            this.expectedAck = new byte[2];
            this.expectedAck[0] = ((byte) checksum);
            this.expectedAck[1] = ((byte) (checksum >> 8));

        } catch (UnsupportedEncodingException e) {
            log("a", "message", e);
            return;
        }

        // Without a native device nothing is sent, the send state is cleared right away and the
        // delegate is not told.
        BluetoothDevice device = closestBeacon.device;

        if (device != null) {
            log("c", "will connect to the closest mesh uBeacon");

            if (this.gattCallback == null) {
                this.gattCallback = new GattCallback();
            }

            // autoConnect is false, so this is a direct connection attempt; the callbacks continue
            // the send from here.
            this.gatt = device.connectGatt(this.context, false, this.gattCallback);
            // Android reports no connecting state, so the connection timeout is started here.
            this.gattCallback.onConnectionStateChange(this.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTING);
        } else {
            log("c", "No native BLE device attached to ElderexBeacon object");

            this.expectedAck = null;
            this.pendingMessage = null;
            this.attemptCount = 0;
            this.state = 1;
        }
    }

    /**
     * Scans all running services and compares each class name with the given class; an empty list
     * gives false.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        Iterator iterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();
        ActivityManager.RunningServiceInfo service;
        do {
            if (!iterator.hasNext()) {
                return false;
            }
            service = (ActivityManager.RunningServiceInfo) iterator.next();
        } while (!serviceClass.getName().equals(service.service.getClassName()));
        return true;
    }

    /**
     * Every overload passes the fixed tag first and calls the named method of the logger class
     * through reflection.
     */
    private static void log(String methodName, String message) {
        invokeLogger(methodName, new Class<?>[]{String.class, String.class},
                new Object[]{"elderex.ElderexMeshManager", message});
    }

    private static void log(String methodName, String message, Throwable throwable) {
        invokeLogger(methodName, new Class<?>[]{String.class, String.class, Throwable.class},
                new Object[]{"elderex.ElderexMeshManager", message, throwable});
    }

    private static void log(String methodName, String format, Object[] args) {
        invokeLogger(methodName, new Class<?>[]{String.class, String.class, Object[].class},
                new Object[]{"elderex.ElderexMeshManager", format, args});
    }

    // The SDK logger is looked up by its class name at run time; failures surface as the invoked method's cause.
    private static void invokeLogger(String methodName, Class<?>[] parameterTypes, Object[] arguments) {
        // The logger class and method are resolved on every call, so a wrong method name or
        // signature shows up only at run time.
        try {
            ReflectionUtil.classForName("com.elderex.sdk.obfuscated.O")
                    .getMethod(methodName, parameterTypes).invoke(null, arguments);
        } catch (Throwable e) {
            throw ElderexMeshManager.<RuntimeException>rethrow(e.getCause());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Ends a send: it power-cycles the adapter off the main thread, then closes the connection and
     * clears the send state on the main thread.
     */
    final class ResetBluetoothTask extends AsyncTask<Void, Void, Error> {
        ResetBluetoothTask() {
        }

        /**
         * The adapter is cycled only when it is already enabled. The loops block this worker
         * thread until each target state is reported.
         */
        protected Error doInBackground(Void[] params) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isEnabled()) {
                adapter.disable();

                while(adapter.getState() != BluetoothAdapter.STATE_OFF) {
                }

                adapter.enable();

                while(adapter.getState() != BluetoothAdapter.STATE_ON) {
                }

            }
            return null;
        }

        protected void onProgressUpdate(Void... values) {
        }

        /**
         * The connection is disconnected and closed before it is nulled, so a later send opens a
         * fresh one.
         */
        protected void onPostExecute(Error result) {
            if (ElderexMeshManager.this.gatt != null) {
                ElderexMeshManager.this.gatt.disconnect();
                ElderexMeshManager.this.gatt.close();
                ElderexMeshManager.this.gatt = null;
            }
            // Every send ends here, so its timeout goes too, whichever way the send ended.
            if (ElderexMeshManager.this.timeoutTimer != null) {
                ElderexMeshManager.this.timeoutTimer.cancel();
            }
            ElderexMeshManager.this.expectedAck = null;
            ElderexMeshManager.this.pendingMessage = null;
            ElderexMeshManager.this.attemptCount = 0;
            ElderexMeshManager.this.state = 1;
        }
    }

    /**
     * Makes sure Bluetooth is on before the beacon service starts, because onPostExecute runs only
     * after doInBackground returns.
     */
    final class EnableBluetoothTask extends AsyncTask<Context, Void, Error> {
        private Context context;

        private EnableBluetoothTask() {
        }

        protected Error doInBackground(Context[] params) {
            this.context = params[0];
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // enable() is skipped while the adapter is already turning on, and the loop then
                // just waits for STATE_ON.
                if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_TURNING_ON) {
                    BluetoothAdapter.getDefaultAdapter().enable();
                }

                while(BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) {
                }
            }

            return null;
        }

        protected void onProgressUpdate(Void... values) {
        }

        /**
         * Runs on the main thread. It starts IBeaconService and registers callbacks only if the
         * manager is already bound; otherwise ServiceBinder.onBound finishes the setup.
         */
        protected void onPostExecute(Error result) {
            Intent service = new Intent(this.context, IBeaconService.class);
            this.context.startService(service);
            ElderexMeshManager.this.beaconServiceManager = BeaconServiceManager.getInstance(this.context.getApplicationContext());
            if (ElderexMeshManager.this.beaconServiceManager.isBound()) {
                ElderexMeshManager.this.beaconServiceManager.addCallbacks(ElderexMeshManager.this.serviceBinder);
            }

            // started is set even when callbacks were not added yet.
            ElderexMeshManager.this.started = true;
        }
    }

    /**
     * Drives one send: connecting starts the timeout, connecting leads to discovery, discovery to
     * the descriptor write, then the first write. Each indication ends the send or starts another
     * try.
     */
    final class GattCallback extends BluetoothGattCallback {

        private ElderexMeshManager manager;

        private GattCallback() {
            this.manager = ElderexMeshManager.this;
        }

        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Non-success statuses are ignored here; the 30 s timeout then ends the send.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_DISCONNECTED:
                        log("c", "Connection state: Disconnected from beacon!");
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        log("c", "Connection state: Connecting...");
                        // A new Timer is made for each connection attempt. Only this timeout
                        // reports MESH_MESSAGE_STATUS_FAIL_TIMEOUT, on the main looper, and only
                        // if a delegate is set.
                        this.manager.timeoutTimer = new Timer();
                        this.manager.timeoutTask =  new TimerTask() {
                            public void run() {
                                (new ElderexMeshManager.ResetBluetoothTask()).execute(new Void[]{});
                                if (manager.delegate != null) {
                                    manager.state = MESH_MESSAGE_STATUS_FAIL_TIMEOUT;
                                    (new Handler(manager.context.getMainLooper())).post(new Runnable() {
                                        public void run() {
                                            GattCallback.this.manager.delegate.onSendMeshMessage(GattCallback.this.manager.state);
                                        }
                                    });
                                }
                            }
                        };
                        // 30000 ms, which is 30 seconds from the synthetic connecting call in
                        // sendMeshMessage.
                        this.manager.timeoutTimer.schedule(this.manager.timeoutTask, 30000L);
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        log("c", "Connection state: Connected to mesh beacon!");
                        // onServicesDiscovered runs next and sets up indications before anything
                        // is written.
                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        log("c", "Connection state: Disconnecting...");
                        break;
                    default:
                        log("c", "Connection state: Unknown state");
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(ElderexMeshManager.serviceUuid);

            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(ElderexMeshManager.characteristicUuid);

                if (characteristic != null) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ElderexMeshManager.descriptorUuid);

                    // If the characteristic has no configuration descriptor, one is added locally
                    // so the write below has an object to use.
                    if (descriptor == null) {
                        descriptor = new BluetoothGattDescriptor(ElderexMeshManager.descriptorUuid, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                        characteristic.addDescriptor(descriptor);
                    }

                    // Indications are enabled both locally and on the remote side. Writing is
                    // delayed until onDescriptorWrite confirms the descriptor write.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    gatt.setCharacteristicNotification(characteristic, true);
                    gatt.writeDescriptor(descriptor);
                } else {
                    // A missing characteristic resets the link without notifying the delegate; the
                    // timeout is cancelled in ResetBluetoothTask.onPostExecute.
                    log("b", "Mesh data characteristic not found. Disconecting...");

                    new ResetBluetoothTask().execute();
                }
            } else {
                log("b", "Mesh Service not found. Disconnecting...");

                // A missing service is reported as MESH_MESSAGE_STATUS_FAIL_NO_MESH before the
                // reset.
                if (this.manager.delegate != null) {
                    this.manager.state = MESH_MESSAGE_STATUS_FAIL_NO_MESH;
                    (new Handler(this.manager.context.getMainLooper())).post(new Runnable() {
                        public void run() {
                            manager.delegate.onSendMeshMessage(manager.state);
                        }
                    });
                }

                new ResetBluetoothTask().execute();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(ElderexMeshManager.characteristicUuid)) {
                StringBuilder buffer = new StringBuilder();
                buffer.append("0x");

                for (byte aData : characteristic.getValue()) {
                    buffer.append(String.format("%2x", aData));
                }

                // Parses the indication into status, a success flag and a two-byte checksum.
                AckResponse response = new AckResponse(characteristic.getValue());

                // Responses whose status is not 1, including short ones, are ignored; only the
                // timeout then ends the send.
                if (response.status == 1) {
                    boolean ack = false;

                    // An acknowledgement counts only when the success flag is set and its checksum
                    // bytes equal expectedAck in the same order.
                    if ((response.success) && (Arrays.equals(response.checksum, this.manager.expectedAck))) {
                        ack = true;
                        log("c", "Mesh message successfully sent");
                    }

                    if (ack) {
                        if (this.manager.delegate != null) {
                            this.manager.state = MESH_MESSAGE_STATUS_OK;
                            // The state is reset right below, so the posted callback gets the value set here.
                            final int sentState = this.manager.state;
                            (new Handler(this.manager.context.getMainLooper())).post(new Runnable() {
                                public void run() {
                                    GattCallback.this.manager.delegate.onSendMeshMessage(sentState);
                                }
                            });
                        }

                        // The send state is cleared before the reset task and the timer cancel, so
                        // nothing later still sees the finished message.
                        manager.expectedAck = null;
                        manager.pendingMessage = null;
                        manager.attemptCount = 0;

                        new ResetBluetoothTask().execute();

                        if (manager.timeoutTimer != null) {
                            manager.timeoutTimer.cancel();
                        }

                        if (manager.timeoutTask != null) {
                            manager.timeoutTask.cancel();
                        }

                        manager.state = 1;
                    } else {
                        // A status-1 response without a matching acknowledgement starts another
                        // write, until writeMessage's limit is reached.
                        writeMessage(gatt, characteristic);
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The first write happens only after indications are enabled, so the acknowledgement
            // to it can arrive.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(ElderexMeshManager.serviceUuid);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(ElderexMeshManager.characteristicUuid);
                    if (characteristic != null) {
                        writeMessage(gatt, characteristic);
                    }
                }
            } else {
                log("b", "Set for notification failed");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        /**
         * Writes pendingMessage again, or gives up with MESH_MESSAGE_STATUS_FAIL once the attempt
         * limit is passed.
         */
        private void writeMessage(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // attemptCount goes from 1 to 10 across the writes. A rejection after the tenth write,
            // when the count is 10, ends the send.
            if (this.manager.attemptCount > 9) {
                if (this.manager.delegate != null) {
                    this.manager.state = MESH_MESSAGE_STATUS_FAIL;
                    (new Handler(this.manager.context.getMainLooper())).post(new Runnable() {
                        public void run() {
                            manager.delegate.onSendMeshMessage(manager.state);
                        }
                    });
                }

                manager.expectedAck = null;
                manager.pendingMessage = null;
                manager.attemptCount = 0;

                new ResetBluetoothTask().execute();

                if (manager.timeoutTimer != null) {
                    manager.timeoutTimer.cancel();
                }

                if (manager.timeoutTask != null) {
                    manager.timeoutTask.cancel();
                }

                manager.state = 1;
            } else {
                manager.attemptCount += 1;

                log("c", "Sending mesh message... Atempt: %d", new Object[]{this.manager.attemptCount});
                // The same bytes are rewritten on each attempt; a null pendingMessage would be
                // passed through unchanged.
                characteristic.setValue(this.manager.pendingMessage);
                gatt.writeCharacteristic(characteristic);
            }
        }

        /**
         * Reads an acknowledgement of at least 5 bytes: byte 2 as status, byte 4 as success, and
         * the last two bytes as the checksum.
         */
        final class AckResponse {
            int status;
            boolean success;
            byte[] checksum;

            protected AckResponse(byte[] responseData) {
                this.checksum = new byte[2];
                // Null or shorter data gives status 4, which onCharacteristicChanged ignores.
                if (responseData == null || responseData.length < 5) {
                    this.status = 4;
                    this.success = false;
                    return;
                }
                // Any status byte other than 1 is folded into 4.
                this.status = (responseData[2] & 0xFF) == 1 ? 1 : 4;
                this.success = (responseData[4] & 0xFF) == 1;
                // The last byte goes first, so a reply ending in high byte then low byte matches
                // expectedAck's low-high order.
                this.checksum[0] = responseData[(responseData.length - 1)];
                this.checksum[1] = responseData[(responseData.length - 2)];
            }
        }
    }

    /**
     * Connects the beacon service manager to this manager's application context and starts ranging
     * the mesh region once binding completes.
     */
    public final class ServiceBinder implements ServiceCallbacks {
        private ElderexMeshManager manager;

        protected ServiceBinder() {
            this.manager = ElderexMeshManager.this;
        }

        @Override
        public void onBound() {
            // The shared notifier instance is handed to the service manager before ranging starts,
            // so range results have somewhere to go.
            this.manager.serviceBound = true;
            this.manager.rangeNotifier = BeaconRangeNotifier.getInstance(this.manager.context.getApplicationContext());
            this.manager.beaconServiceManager.rangeNotifier = this.manager.rangeNotifier;

            try {
                this.manager.beaconServiceManager.startRanging(ElderexMeshManager.meshRegion);
            } catch (RemoteException e) {
            }
        }

        @Override
        public Context getContext() {
            return this.manager.context.getApplicationContext();
        }

        @Override
        public boolean bindService(Intent intent, BeaconServiceConnection connection) {
            // BIND_AUTO_CREATE creates the service if it is not already running when binding.
            return this.manager.context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void unbindService(BeaconServiceConnection connection) {this.manager.context.getApplicationContext().unbindService(connection);
        }
    }
}
