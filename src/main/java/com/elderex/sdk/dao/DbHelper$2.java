package com.elderex.sdk.dao;

import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.implementation.ElderexBeaconRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
* Deletes all stored beacon regions, then saves the given beacon regions and the metadata.
*/
public final class DbHelper$2 implements Callable {
private final List beaconsToSave;
private DbHelper helper;
private final Metadata metadata;
public DbHelper$2 (DbHelper helper,ArrayList beaconsToSave,Metadata metadata) {
this.helper = helper;
this.beaconsToSave = beaconsToSave;
this.metadata = metadata;
}
 private Void replaceAllBeacons() throws Exception {
// Every stored region is deleted, including those about to be saved again; an empty save list
// leaves the table empty.
List assignedBeacons = helper.listBeaconRegions();
ElderexBeaconRegion beacon;
for (Object assignedItem : assignedBeacons) {{
beacon = (ElderexBeaconRegion) assignedItem;
helper.deleteBeaconRegion(beacon);
}};
ElderexBeaconRegion beacon2;
for (Object itemToSave : beaconsToSave) {{
beacon2 = (ElderexBeaconRegion) itemToSave;
helper.saveBeaconRegion(beacon2);
}};
// Metadata is written only after all regions are saved.
helper.saveMetadata(metadata);
return null;
}
@Override
public final Object call() throws Exception {

		return replaceAllBeacons();
		
}
}
