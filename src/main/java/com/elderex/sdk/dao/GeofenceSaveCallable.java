/*
 * Replaces every stored geofence with the given list through the shared DbHelper. Each stored
 * geofence is deleted with its counters and rules, each new one is created or updated, and the
 * metadata is saved last.
 */
package com.elderex.sdk.dao;

import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.implementation.ElderexGeofence;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class GeofenceSaveCallable implements Callable {

    private DbHelper helper;
    private List<ElderexGeofence> newGeofences;
    private Metadata metadata;


    public GeofenceSaveCallable(DbHelper helper, ArrayList<ElderexGeofence> newGeofences,
                                Metadata metadata) {

        this.helper = helper;
        this.newGeofences = newGeofences;
        this.metadata = metadata;
    }


    @Override
    public Void call() throws Exception {

        //delete all old geofences
        List<ElderexGeofence> geofences = helper.listGeofences();
        // An empty new list leaves no geofences stored, yet the metadata is still saved.
        for (ElderexGeofence geofenceToBeUpdated : geofences) {
            helper.deleteGeofence(geofenceToBeUpdated);
        }

        //add/update new geofences
        for (ElderexGeofence newGeofence : newGeofences) {
            helper.saveGeofence(newGeofence);
        }

        helper.saveMetadata(metadata);
        return null;
    }
}
