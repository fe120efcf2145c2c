package com.elderex.sdk;

import com.elderex.sdk.obfuscated.BeaconManager;
import com.elderex.sdk.obfuscated.Uuid;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager for Bluetooth beacons.
 * 
 */
public class ElderexBeaconManager extends ElderexAreaManager {
	
	/**
	 * Same object as the superclass implementation, typed for the beacon-only settings.
	 */
	private BeaconManager beaconImplementation;
	
	private static ElderexBeaconManager instance;
	
	/*
	 * Constructors
	 */
	
	/**
	 * Default constructor.
     *
     * @param managerImplementation Interface for beacon manager.
     */
	private ElderexBeaconManager(BeaconManager managerImplementation){
		super(managerImplementation);
		beaconImplementation = managerImplementation;
	}
	
	/*
	 * Public methods
	 */
	
	/**
	 * Static accessor.
	 * @param managerImplementation Interface to beacon manager.
	 * @return thread-safe singleton instance.
	 */
	public static synchronized ElderexBeaconManager getInstance(BeaconManager managerImplementation) {
	    // The argument is used only on the first call. Later calls ignore it and return the first
	    // instance.
	    if (instance == null) {
	        synchronized (ElderexBeaconManager.class) {
	            if (instance == null) {
	                instance = new ElderexBeaconManager(managerImplementation);
	            }
	        }
	    }
	    return instance;
	}

	/**
	 * To define your key UUID beacon. (see {@link ElderexBeacon#getProximityUUID()})
     *
     * @param key beacon proximity UUID.
     */
	public void setProximityUUID(String key){
		// Null removes the proximity filter.
		if(key == null){
			beaconImplementation.proximityFilter = null;
		} else {
			// The key is passed through Uuid and that object's string form is stored, so
			// proximityUUID() returns that form, not the raw key.
			Uuid uuid = new Uuid(key);
			beaconImplementation.proximityFilter = uuid.toString();
		}
	}
	
	/**
	 * To retrieve your default Proximity UUID (see {@link ElderexBeacon#getProximityUUID()}).
     *
     * @return proximityUUID
     */
	public String proximityUUID(){
		return beaconImplementation.proximityFilter;
	}
	
	/**
	 * Returns the beacon regions.
     *
     * @return Array containing a list of iBeacons regions configured in your service, or null.
     */
	public List<ElderexBeaconRegion> beaconRegions(){
		if(beaconImplementation.regions!=null) {
			// Returns a copy, so changing the list leaves the regions untouched. Returns null when
			// no regions are set.
			return new ArrayList<ElderexBeaconRegion>(beaconImplementation.regions);
		} else {
			return null;
		}
	}
	
	/**
	 * Sets the time before suppressing an already seen iBeacon.
     *
     * @param lifetime iBeacon lifetime in milliseconds.
     */
	public void setBeaconLifeTimeMillis(long lifetime){
		// Value in milliseconds.
		beaconImplementation.lastSeenTimeoutMs = lifetime;
	}
	
	/**
	 * Defines the callback to be notified of beacons update.
     *
     * @param rangedBeaconsNotifier Interface of beacons ranged update.
     */
	public void setRangedBeaconsNotifier(ElderexRangedBeaconsNotifier rangedBeaconsNotifier){
		if(beaconImplementation.rangedBeaconsNotifiers==null){
			// The list is created on the first registration.
			beaconImplementation.rangedBeaconsNotifiers = new ArrayList<ElderexRangedBeaconsNotifier>();
		}
		// A notifier already present, by equals(), is not added twice.
		if(!beaconImplementation.rangedBeaconsNotifiers.contains(rangedBeaconsNotifier)){
			beaconImplementation.rangedBeaconsNotifiers.add(rangedBeaconsNotifier);
		}
	}
	
	/**
	 * Remove callback to be notified of beacons update.
     *
     * @param rangedBeaconsNotifier Interface of beacons ranged update.
     */
	public boolean removeRangedBeaconsNotifier(ElderexRangedBeaconsNotifier rangedBeaconsNotifier){
		// Returns false when the notifier was not registered, including when no notifier ever was.
		if(beaconImplementation.rangedBeaconsNotifiers!=null){
			if(beaconImplementation.rangedBeaconsNotifiers.remove(rangedBeaconsNotifier)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Enables or disables the activity JSON log.
     *
     * @param enabled flag.
     */
	public void setActivityJsonLogEnabled(boolean enabled){
		beaconImplementation.setDumpFileEnabled(enabled);
	}
	
	/**
	 * Sets the battery state update period of the activity JSON log.
     *
     * @param periodmillis the period in millis
     */
	public void setActivityJsonLogBatteryStateUpdatePeriod(long periodmillis){
		beaconImplementation.setDumpInterval(periodmillis);
	}

    public String managerKey() {
        // The geofence manager returns "G" here.
        return "B";
    }

    /**
     * Duration of a scan for beacons when the application is in foreground.
     *
     * @param periodMillis Scan period.
     */
    public void setForegroundScanPeriod(long periodMillis){
        // Scan timings are passed to the monitor as given, with no range check here.
        beaconImplementation.monitor.setForegroundScanPeriod(periodMillis);
    }

    /**
     * Interval between the scanning periods when the application is in foreground.
     *
     * @param periodMillis Scan period.
     */
    public void setForegroundBetweenScanPeriod(long periodMillis){
        beaconImplementation.monitor.setForegroundBetweenScanPeriod(periodMillis);
    }

    /**
     * Duration of a scan for beacons when the application is in background.
     *
     * @param periodMillis Scan period in millis.
     */
    public void setBackgroundScanPeriod(long periodMillis){
        beaconImplementation.monitor.setBackgroundScanPeriod(periodMillis);
    }

    /**
     * Interval between the scanning periods when the application is in background.
     *
     * @param periodMillis Scan period in millis.
     */
    public void setBackgroundBetweenScanPeriod(long periodMillis){
        beaconImplementation.monitor.setBackgroundBetweenScanPeriod(periodMillis);
    }
}
