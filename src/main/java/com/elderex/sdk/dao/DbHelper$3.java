package com.elderex.sdk.dao;

import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.obfuscated.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
* Deletes the geofences with the given ids, then saves the given geofences and the metadata.
*/
public final class DbHelper$3 implements Callable {
private final List geofencesToSave;
private final List geofenceIds;
private DbHelper helper;
private final Metadata metadata;
public DbHelper$3 (DbHelper helper,ArrayList geofenceIds,ArrayList geofencesToSave,Metadata metadata) {
this.helper = helper;
this.geofenceIds = geofenceIds;
this.geofencesToSave = geofencesToSave;
this.metadata = metadata;
}
 private Void cleanUpExpiredGeofences() throws Exception {
// Geofences are looked up by id before deletion, so unknown ids are skipped, and the logged count
// reflects the geofences found.
List expiredGeofences = helper.findGeofencesByIds(geofenceIds);
ElderexGeofence geofence;
for (Object expiredItem : expiredGeofences) {{
geofence = (ElderexGeofence) expiredItem;
helper.deleteGeofence(geofence);
}};
String deletedMessage = new StringBuilder ("Deleted: ").append(expiredGeofences.size()).append(" expired geofences").toString();
Logger.d("elderex.DbHelper", deletedMessage);
ElderexGeofence geofence2;
for (Object itemToSave : geofencesToSave) {{
geofence2 = (ElderexGeofence) itemToSave;
helper.saveGeofence(geofence2);
}};
// Metadata is saved last and is skipped if any delete or save throws.
helper.saveMetadata(metadata);
return null;
}
@Override
public final Object call() throws Exception {

		return cleanUpExpiredGeofences();
		
}
}
