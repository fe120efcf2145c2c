/*
 * Applies an incremental geofence update through a shared DbHelper. Stored geofences whose ids are
 * listed as expired are deleted with their counters and rules. Each new geofence is then created
 * or updated, and its existing event and group counters take fresh limits from its first rule's
 * antecedant. The metadata is saved last. DAOs come from the helper's public fields, filled lazily
 * with getDao since close() resets them. Nothing here opens a transaction, and any exception ends
 * the run early.
 */
package com.elderex.sdk.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.obfuscated.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class GeofencesCallable implements Callable {

    private DbHelper helper;
    private List<ElderexGeofence> newGeofences;
    /**
     * Matched with an IN clause on the stored geofences' id column; ids with no stored geofence
     * are simply not found.
     */
    private List expiredGeofenceIds;
    private Metadata metadata;


    public GeofencesCallable(DbHelper helper, ArrayList expiredGeofenceIds,
                             ArrayList<ElderexGeofence> newGeofences,
                             Metadata metadata) {

        this.helper = helper;
        this.expiredGeofenceIds = expiredGeofenceIds;
        this.newGeofences = newGeofences;
        this.metadata = metadata;
    }


    @Override
    public Void call() throws Exception {

        //delete expired geofences
        List<ElderexGeofence> expiredGeofences = helper.findGeofencesByIds(expiredGeofenceIds);
        // Deletion precedes saving, so a geofence that is both expired and new loses its counters
        // before being saved again, and the limit update below finds none.
        for (ElderexGeofence geofence : expiredGeofences) {
            helper.deleteGeofence(geofence);
        }
        Logger.info(DbHelper.TAG, "Deleted: " + expiredGeofences.size() + " expired geofences");

        //add/update new geofences
        for (ElderexGeofence newGeofence : newGeofences) {

            //save/update
            helper.saveGeofence(newGeofence);

            //update event counter antecedant limits
            // A geofence without rules has no limits to copy.
            if (newGeofence.mRules.isEmpty()) {
                // This also skips the group counter update below.
                continue;
            }
            ElderexRule rule = new ArrayList<ElderexRule>(newGeofence.mRules).get(0);
            if (helper.eventCounterDao == null) {
                helper.eventCounterDao = helper.getDao(EventCounter.class);
            }
            // For geofence "g1" whose first rule is "k1", a counter matches only with the same
            // area type, areaId "g1" and ruleId "k1".
            PreparedQuery<EventCounter> eventCounterPreparedQuery = helper.eventCounterDao
                    .queryBuilder()
                    .where().eq("areaKey", newGeofence.getAreaType())
                    .and().eq("areaId", newGeofence.id())
                    .and().eq("ruleId", new ArrayList<ElderexRule>(newGeofence.mRules).get(0).id())
                    .prepare();

            if (helper.eventCounterDao == null) {
                helper.eventCounterDao = helper.getDao(EventCounter.class);
            }
            List<EventCounter> eventCounters = helper.eventCounterDao.query(eventCounterPreparedQuery);
            // Only the first matching counter gets the four limits, and none is created when
            // nothing matches.
            if (eventCounters != null && eventCounters.size() > 0) {
                EventCounter eventCounter = eventCounters.get(0);
                eventCounter.setMaximumEventCount(rule.getAntecedant().maximumEventCount());
                eventCounter.setMaximumEventsPeriod(rule.getAntecedant().maximumEventsPeriod());
                eventCounter.setMinimumEventCount(rule.getAntecedant().minimumEventCount());
                eventCounter.setMinimumEventsPeriod(rule.getAntecedant().minimumEventsPeriod());

                helper.saveEventCounter(eventCounter);
            }

            //update event group counter antecedant limits
            if (newGeofence.groupId() != null) {
                // Group counters are found by area type and group id alone, so geofences sharing a
                // group id update one counter and the last one processed sets its limits.
                if (helper.eventGroupCounterDao == null) {
                    helper.eventGroupCounterDao = helper.getDao(EventGroupCounter.class);
                }
                PreparedQuery<EventGroupCounter> eventGroupCounterPreparedQuery = helper.eventGroupCounterDao
                        .queryBuilder()
                        .where().eq("areaKey", newGeofence.getAreaType())
                        .and().eq("groupId", newGeofence.groupId())
                        .prepare();

                if (helper.eventGroupCounterDao == null) {
                    helper.eventGroupCounterDao = helper.getDao(EventGroupCounter.class);
                }
                List<EventGroupCounter> eventGroupCounters = helper.eventGroupCounterDao.query(eventGroupCounterPreparedQuery);
                if (eventGroupCounters != null && eventGroupCounters.size() > 0) {
                    EventGroupCounter eventGroupCounter = eventGroupCounters.get(0);
                    eventGroupCounter.setMaximumGroupEventCount(rule.getAntecedant().maximumGroupEventCount());
                    eventGroupCounter.setMaximumGroupEventsPeriod(rule.getAntecedant().maximumGroupEventsPeriod());
                    eventGroupCounter.setMinimumGroupEventCount(rule.getAntecedant().minimumGroupEventCount());
                    eventGroupCounter.setMinimumGroupEventsPeriod(rule.getAntecedant().minimumGroupEventsPeriod());

                    helper.saveEventGroupCounter(eventGroupCounter);
                }
            }
        }

        // Saved only once every expired geofence is deleted and every new one saved without an
        // exception.
        helper.saveMetadata(metadata);
        return null;
    }
}
