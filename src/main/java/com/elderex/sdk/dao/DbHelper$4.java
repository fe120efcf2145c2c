package com.elderex.sdk.dao;

import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.implementation.ElderexGeofence;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
* Deletes all stored geofences, then saves the given geofences and the metadata.
*/
public final class DbHelper$4 implements Callable {
private final List geofencesToSave;
private DbHelper helper;
private final Metadata metadata;
public DbHelper$4 (DbHelper helper,ArrayList geofencesToSave,Metadata metadata) {
this.helper = helper;
this.geofencesToSave = geofencesToSave;
this.metadata = metadata;
}
 private Void replaceAllGeofences() throws Exception {
// Every stored geofence is removed before the new list is saved; an empty list clears them all.
List assignedGeofences = helper.listGeofences();
ElderexGeofence geofence;
for (Object assignedItem : assignedGeofences) {{
geofence = (ElderexGeofence) assignedItem;
helper.deleteGeofence(geofence);
}};
ElderexGeofence geofence2;
for (Object itemToSave : geofencesToSave) {{
geofence2 = (ElderexGeofence) itemToSave;
helper.saveGeofence(geofence2);
}};
// Metadata is written only after all geofences are saved.
helper.saveMetadata(metadata);
return null;
}
@Override
public final Object call() throws Exception {

		return replaceAllGeofences();
		
}
}
