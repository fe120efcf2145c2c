/*
 * Forwards ranging results to an ElderexBeaconManager. didRangeBeacons passes the beacons and
 * region to method e of class N, returns early on an empty collection, and otherwise converts each
 * BeaconData to a ParcelableBeacon before handing the list to the manager.
 */
package com.elderex.sdk.obfuscated;

import com.elderex.sdk.implementation.ElderexBeaconManager;

import java.util.AbstractCollection;
import java.util.ArrayList;

public final class RangeNotifier {
  private ElderexBeaconManager manager;

  public final void didRangeBeacons(AbstractCollection iBeacons, Region region)
  {
    try {
      Object[] rangeArgs = { iBeacons, region };
      String TAG = "ElderexBeaconManager";

      try {
        ((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("e", new Class[] { String.class, String.class, Object[].class }).invoke(null, new Object[] { TAG, "(didRangeBeaconsInRegion (iBeacons %s) (region %s))", rangeArgs })).intValue();
      }
      catch (Throwable throwable) {
        throw throwable.getCause();
      }

      // An empty collection never reaches the manager; only method a of class N is called.
      if (iBeacons.size() == 0) {
        Object[] emptyArgs = new Object[] {};
        try {
          ((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("a", new Class[] { String.class, String.class, Object[].class }).invoke(null, new Object[] { TAG, "(didRangeBeaconsInRegion called with an empty iBeacons collection)", emptyArgs })).intValue();
          return;
        }
        catch (Throwable throwable) {
          throw throwable.getCause();
        }
      }

      ArrayList parcelableBeacons = new ArrayList(iBeacons.size());
      // Unchecked cast: an element that is not a BeaconData throws ClassCastException here,
      // rethrown unchanged.
      for (BeaconData iBeacon : (AbstractCollection<BeaconData>) iBeacons) {
        ParcelableBeacon parcelableBeacon = new ParcelableBeacon(iBeacon);
        parcelableBeacons.add(parcelableBeacon);
      }

      try
      {
        // Exceptions, though not Errors, from the manager are caught and passed to method a of
        // class N, so they do not reach the caller.
        this.manager.didRangeBeacons(parcelableBeacons);
      } catch (Exception ex) {
        Object[] errorArgs = new Object[] {ex};
        try {
          ((Integer)DexClassBridge.getRef("com.elderex.sdk.obfuscated.N").getMethod("a", new Class[] { String.class, String.class, Object[].class }).invoke(null, new Object[] { TAG, "(didRangeBeaconsInRegion caught exception %s)", errorArgs })).intValue();
        }
        catch (Throwable throwable) {
          throw throwable.getCause();
        }
      }
    }
    catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

	/**
	 * manager must be non-null before didRangeBeacons receives a non-empty collection.
	 */
	public RangeNotifier(ElderexBeaconManager manager) {
    this.manager = manager;
	}

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
