/*
 * Keeps a single shared manager that links consumers to a ranging service and sends it range
 * requests. The serviceConnection callback stores the service Messenger, then sets up each
 * ElderexBeaconManager held in consumerStates whose ConsumerState is not yet marked connected.
 * sendRangingRequest depends on that Messenger and fails until the callback has run.
 */
package com.elderex.sdk.obfuscated;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.elderex.network.ibeacon.IBeaconIntentProcessor;
import com.elderex.sdk.implementation.ElderexBeaconManager;

import java.util.HashMap;
import java.util.Set;

public final class IBeaconManager {
    public Context context;
    private static IBeaconManager instance;
    /**
     * Raw map from ManagerHolder to ConsumerState; ManagerHolder does not override equals or
     * hashCode, so holders match by identity.
     */
    public HashMap consumerStates;
    public Messenger serviceMessenger;
    public RangeNotifier notifier;
    private ScanListener listener;
    private ObjectRegistry scanQueue;
    private boolean bound;
    /**
     * Both periods are read when each request is built, so changes affect only later requests.
     */
    public long scanPeriod;
    public long betweenScanPeriod;
    private long bindTimeout;
    private long maxBackgroundPeriod;
    private final IBeaconIntentProcessor intentProcessor;

    private IBeaconManager(Context context)
    {
        consumerStates = new HashMap();
        serviceMessenger = null;
        this.notifier = null;
        this.listener = null;
        this.scanQueue = new ObjectRegistry();
        this.bound = false;
        this.scanPeriod = 1100L;
        this.betweenScanPeriod = 1100L;
        this.bindTimeout = 10000L;
        this.maxBackgroundPeriod = 300000L;
        this.intentProcessor = new IBeaconIntentProcessor();
        this.context = context;
    }

    /**
     * Only the first caller's Context is kept; later calls return the existing instance and ignore
     * their argument. Creation follows a call to method d of class N, whose exceptions are
     * rethrown unchanged.
     */
    public static synchronized IBeaconManager getInstance(Context context)
    {
    	try {
		if (instance == null)
        	{
	    		try {
	      			((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("d", new Class[] { String.class, String.class }).invoke(null, new Object[] { "elderex.IBeaconManager", "IBeaconManager instance creation" })).intValue();
	   		}
	   		catch (Throwable throwable) {
	      			throw throwable.getCause();
	    		}
			instance = new IBeaconManager(context);
        	}
		return instance;
    	} catch (Throwable throwable) {
		throw rethrow(throwable);
	}
    }

    public final boolean isBluetoothAvailable()
    {
        // Below API level 18 this returns false without checking; from 18 on, a device without the
        // Bluetooth LE feature throws ElderexRuntimeException instead of returning false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (!this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                throw new ElderexRuntimeException("Bluetooth LE not supported by this device");
            }
            BluetoothManager bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            return bluetoothManager.getAdapter().isEnabled();
        }
        return false;
    }

    public final void sendRangingRequest(Region region)
      throws RemoteException {

      // serviceMessenger is only assigned in onServiceConnected.
      if (this.serviceMessenger == null) {
            throw new RemoteException("The IBeaconManager is not bound to the service.  Call iBeaconManager.bind(IBeaconConsumer consumer) and wait for a callback to onIBeaconServiceConnect()");
        }
      // Message code 3 with both arguments 0; the payload carries the region, an Intent aimed at
      // IBeaconIntentProcessor and the current scan periods.
      Message message = Message.obtain(null, 3, 0, 0);
      message.obj = new PendingEvent(new ParcelableRegion(region),
    				      new Intent(this.context, IBeaconIntentProcessor.class),
                                      this.scanPeriod, this.betweenScanPeriod);
      this.serviceMessenger.send(message);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    public ServiceConnection serviceConnection   = new ServiceConnection() {
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
	  try {
		try {
			((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("d", new Class[] { String.class, String.class }).invoke(null, new Object[] { "elderex.IBeaconManager", "we have a connection to the service now" })).intValue();
		}
		catch (Throwable throwable) {
			throw throwable.getCause();
		}
		// Assigned before the per-manager setup, so sendRangingRequest stops failing from here on.
		IBeaconManager.this.serviceMessenger = new Messenger(service);
		for (ManagerHolder ref : (Set<ManagerHolder>) IBeaconManager.this.consumerStates.keySet())
		{
			// Holders already marked connected are skipped, so a later reconnection does not
			// repeat their setup.
			if (!((ConsumerState)IBeaconManager.this.consumerStates.get(ref)).connected) {
				ElderexBeaconManager.onServiceConnected(ref.manager);

				// The hub's notifier is replaced by the manager's region fetcher before
				// registerRegions runs.
				ElderexBeaconManager.getBeaconManagerHub(ref.manager).notifier = ElderexBeaconManager.getRegionFetcher(ref.manager);
				ElderexBeaconManager.getBeaconManagerHub(ref.manager);
				String message = String.format("(onIBeaconServiceConnect (monitorNotifier %s) (rangeNotifier %s))", new Object[] { null, ElderexBeaconManager.getBeaconManagerHub(ref.manager).notifier });

				try {
					((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("d", new Class[] { String.class, String.class }).invoke(null, new Object[] { "ElderexBeaconManager", message })).intValue();
				}
				catch (Throwable throwable) {
					throw throwable.getCause();
				}
				ref.manager.registerRegions();

				ConsumerState consumerState = (ConsumerState)IBeaconManager.this.consumerStates.get(ref);
				consumerState.connected = true;
				// Replacing the value of an existing key is not a structural change, so the keySet
				// loop does not hit ConcurrentModificationException.
				IBeaconManager.this.consumerStates.put(ref, consumerState);
			}
		}
	  }
	  catch (Throwable throwable) {
		throw rethrow(throwable);
	  }
      }


      // Only calls method a of class N; serviceMessenger and the connected flags keep their
      // values.
      public final void onServiceDisconnected(ComponentName name)
      {
        try {
		try {
			((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("a", new Class[] { String.class, String.class }).invoke(null, new Object[] { "elderex.IBeaconManager", "onServiceDisconnected" })).intValue();
		}
		catch (Throwable throwable) {
			throw throwable.getCause();
		}
	}
	catch (Throwable throwable) {
	  throw rethrow(throwable);
	}
      }
  };

    public final class ConsumerState
    {
        private IBeaconManager owner;
        public boolean connected;

        private ConsumerState()
        {
	  this.owner = IBeaconManager.this;
	  this.connected = false;
        }

        /**
         * The argument is ignored; the result is a fresh, unconnected state.
         */
        public ConsumerState(ConsumerState other) {
	  this(); }
    }
}
