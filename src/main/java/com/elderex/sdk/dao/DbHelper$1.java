package com.elderex.sdk.dao;

import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.obfuscated.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
* Deletes the beacon regions with the given ids, then saves the given beacon regions and the metadata.
*/
public final class DbHelper$1 implements Callable {
private final List beaconsToSave;
private final List beaconIds;
private DbHelper helper;
private final Metadata metadata;
public DbHelper$1 (DbHelper helper,ArrayList beaconIds,ArrayList beaconsToSave,Metadata metadata) {
this.helper = helper;
this.beaconIds = beaconIds;
this.beaconsToSave = beaconsToSave;
this.metadata = metadata;
}
 private Void cleanUpExpiredBeacons() throws Exception {
// The expired regions are looked up by id first, so ids that match no stored region are skipped,
// and the logged count is the number actually found.
List expiredBeacons = helper.findBeaconRegionsByIds(beaconIds);
ElderexBeaconRegion beacon;
for (Object expiredItem : expiredBeacons) {{
beacon = (ElderexBeaconRegion) expiredItem;
helper.deleteBeaconRegion(beacon);
}};
String deletedMessage = new StringBuilder ("Deleted: ").append(expiredBeacons.size()).append(" expired beacons").toString();
Logger.d("elderex.DbHelper", deletedMessage);
ElderexBeaconRegion beacon2;
for (Object itemToSave : beaconsToSave) {{
beacon2 = (ElderexBeaconRegion) itemToSave;
helper.saveBeaconRegion(beacon2);
}};
// Metadata is saved last, and only if every delete and save before it succeeded, since any
// exception ends the call.
helper.saveMetadata(metadata);
return null;
}
@Override
public final Object call() throws Exception {

		return cleanUpExpiredBeacons();
		
}
}
