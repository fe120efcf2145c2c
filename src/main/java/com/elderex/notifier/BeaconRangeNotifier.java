package com.elderex.notifier;

import android.content.Context;
import android.content.Intent;

import com.elderex.ibeacon.Region;
import com.elderex.ibeacon.service.IBeaconData;
import com.elderex.ibeacon.service.RegionData;
import com.elderex.sdk.obfuscated.IBeacon;
import com.elderex.sdk.obfuscated.RangeNotifier;
import com.elderex.sdk.obfuscated.MonitorNotifier;

import java.util.ArrayList;
import java.util.Collection;

/**
 * BeaconRangeNotifier is a singleton class which is responsible for sending broadcasts with the results of ranging and monitoring
 * - BeaconRangeNotifier gets information about ranged beacons inside the region by 'didRangeBeaconsInRegion' method
 * - BeaconRangeNotifier gets information about the region state (inside / outside) by 'didDetermineStateForRegion' method
 * - BeaconRangeNotifier gets information about enter to region by 'didEnterRegion' method
 * - BeaconRangeNotifier gets information about exiting region by 'didExitRegion' method
 */
public class BeaconRangeNotifier implements RangeNotifier, MonitorNotifier {
	public static final String TAG =  "elderex." + BeaconRangeNotifier.class.getSimpleName();

	/**
	 * Reference for singleton instance
	 */
	private static BeaconRangeNotifier instance = null;

	/**
	 * Context of application
	 */
	private Context context;

	/**
	 * Singleton of Range Notifier using Context
	 * @param context Application context
	 * @return object of BeaconRangeNotifier
	 */
	public static synchronized BeaconRangeNotifier getInstanceForApplication(Context context) {
		// Only the context from the first call is kept; contexts passed on later calls are
		// ignored.
		if (instance == null) {
			instance = new BeaconRangeNotifier(context);
		}
		return instance;
	}

	/**
	 * Private constructor
	 * @param context Application context
	 */
	private BeaconRangeNotifier(Context context) {
		this.context = context;
	}


	/**
	 * Method of the interface RangeNotifier
	 * Used to pass ranged beacons by broadcast
	 * @param iBeacons Collection of ranged beacons
	 * @param region Region in which the results have been received
	 */
	@Override
	public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region) {

		// An empty collection sends no broadcast. A null collection throws here, outside the try
		// block.
		if (iBeacons.size() > 0) {

			// One IBeaconData per ranged beacon, in the collection's iteration order, so the list
			// is sized to match.
			ArrayList<IBeaconData> iBeaconDatas = new ArrayList<IBeaconData>(iBeacons.size());
			for (IBeacon iBeacon : iBeacons) {
				IBeaconData iBeaconData = new IBeaconData(iBeacon);
				iBeaconDatas.add(iBeaconData);
			}


			// Any exception while building or sending is swallowed, so a failed broadcast is
			// silent.
			try {

				// All three callbacks share this action. Receivers tell them apart by which extra
				// is present: "ibeaconCollection", "eneredRegionData" or "exitedRegionData".
				Intent intent = new Intent("elderex.beaconscollection");
				intent.putExtra("RegionName", region.name);
				intent.putParcelableArrayListExtra("ibeaconCollection", iBeaconDatas);
				// Limits delivery to receivers in this application's own package.
				intent.setPackage(context.getApplicationContext().getPackageName());
                // Start the broadcast
				context.getApplicationContext().sendBroadcast(intent);

			} catch (Exception ignored) {

			}

		}
	}

	/**
	 * Method of the interface MonitorNotifier
	 * Called when the state of the device relating to the region changes - inside / outside
	 * This method is not used for SDK purposes
	 * @param state The current state of the region
	 * @param region The region to which the state relates
	 */
	@Override
	public void didDetermineStateForRegion(int state, Region region) {

	}

	/**
	 * Method of the interface MonitorNotifier
	 * Called when the device enters the specified region
	 * Passes the entered region by broadcast
	 * @param region Region to which the device enters
	 */
	@Override
	public void didEnterRegion(Region region) {

		try {
			Intent intent = new Intent("elderex.beaconscollection");
			intent.putExtra("RegionName", region.name);
			// The cast throws if the region is not a RegionData; the catch then drops the event
			// and nothing is sent.
			intent.putExtra("eneredRegionData", (RegionData)region);
			intent.setPackage(context.getApplicationContext().getPackageName());
            // Start the broadcast
			context.getApplicationContext().sendBroadcast(intent);

		} catch (Exception ignored) {

		}

	}

	/**
	 * Method of the interface MonitorNotifier
	 * Called when the device exits the specified region
	 * Passes the exited region by broadcast
	 * @param region Region from which the device exits
	 */

	@Override
	public void didExitRegion(Region region) {

		try {

			Intent intent = new Intent("elderex.beaconscollection");
			intent.putExtra("RegionName", region.name);
			// Same cast rule as on enter: a non-RegionData region means no exit broadcast.
			intent.putExtra("exitedRegionData", (RegionData)region);
			intent.setPackage(context.getApplicationContext().getPackageName());
            // Start the broadcast
            context.getApplicationContext().sendBroadcast(intent);

		} catch (Exception ignored) {

		}

	}

}
