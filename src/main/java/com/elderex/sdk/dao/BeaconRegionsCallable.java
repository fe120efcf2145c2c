/*
 * Applies an incremental beacon-region update through a shared DbHelper. Stored regions listed as
 * expired are deleted with their counters and rules. Each new region is then created or updated,
 * and its existing event and group counters take fresh limits from its first rule's antecedant.
 * The metadata is saved last. DAOs are the helper's public cached fields, fetched lazily with
 * getDao because close() sets them to null. No transaction is opened here, and an exception stops
 * all later steps.
 */
package com.elderex.sdk.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.obfuscated.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class BeaconRegionsCallable implements Callable {

    private DbHelper helper;
    private ArrayList<ElderexBeaconRegion> newBeaconRegions;
    private ArrayList expiredBeaconIds;
    private Metadata metadata;


    public BeaconRegionsCallable(DbHelper helper, ArrayList expiredBeaconIds,
                                 ArrayList<ElderexBeaconRegion> newBeaconRegions,
                                 Metadata metadata) {

        this.helper = helper;
        this.expiredBeaconIds = expiredBeaconIds;
        this.newBeaconRegions = newBeaconRegions;
        this.metadata = metadata;
    }


    @Override
    public Void call() throws Exception {

        //delete expired beacon regions
        List<ElderexBeaconRegion> beaconRegions = helper.findBeaconRegionsByIds(expiredBeaconIds);
        // Deletes run before saves, so an id that is both expired and new is removed with its
        // counters and then saved again, leaving no counter for the limit update below to change.
        for (ElderexBeaconRegion beaconRegionToBeUpdated : beaconRegions) {
            helper.deleteBeaconRegion(beaconRegionToBeUpdated);
        }
        Logger.info(DbHelper.TAG, "Deleted: " + beaconRegions.size() + " expired beacons");

        //add/update new beacon regions
        for (ElderexBeaconRegion newBeaconRegion : newBeaconRegions) {

            //save/update
            helper.saveBeaconRegion(newBeaconRegion);

            //update event counter antecedant limits
            // Limits are copied from the first rule's antecedant only; a region without rules
            // has none to copy.
            if (newBeaconRegion.mRules.isEmpty()) {
                // Skipping here also skips the group counter update further down.
                continue;
            }
            // This is the first element of a copy of mRules, so which rule supplies the limits
            // follows that collection's iteration order.
            ElderexRule rule = new ArrayList<ElderexRule>(newBeaconRegion.mRules).get(0);
            if (helper.eventCounterDao == null) {
                helper.eventCounterDao = helper.getDao(EventCounter.class);
            }
            // For a region with id "r1" whose first rule has id "k1", only counters stored under
            // the same area type with areaId "r1" and ruleId "k1" match.
            PreparedQuery<EventCounter> eventCounterPreparedQuery = helper.eventCounterDao
                    .queryBuilder()
                    .where().eq("areaKey", newBeaconRegion.getAreaType())
                    .and().eq("areaId", newBeaconRegion.id())
                    .and().eq("ruleId", new ArrayList<ElderexRule>(newBeaconRegion.mRules).get(0).id())
                    .prepare();

            if (helper.eventCounterDao == null) {
                helper.eventCounterDao = helper.getDao(EventCounter.class);
            }
            List<EventCounter> eventCounters = helper.eventCounterDao.query(eventCounterPreparedQuery);
            // Only the first match is changed and no counter is created; saveEventCounter then
            // rewrites it, keeping its event history.
            if (eventCounters != null && eventCounters.size() > 0) {
                EventCounter eventCounter = eventCounters.get(0);
                eventCounter.setMaximumEventCount(rule.getAntecedant().maximumEventCount());
                eventCounter.setMaximumEventsPeriod(rule.getAntecedant().maximumEventsPeriod());
                eventCounter.setMinimumEventCount(rule.getAntecedant().minimumEventCount());
                eventCounter.setMinimumEventsPeriod(rule.getAntecedant().minimumEventsPeriod());

                helper.saveEventCounter(eventCounter);
            }

            //update event group counter antecedant limits
            if (newBeaconRegion.groupId() != null) {
                if (helper.eventGroupCounterDao == null) {
                    helper.eventGroupCounterDao = helper.getDao(EventGroupCounter.class);
                }
                PreparedQuery<EventGroupCounter> eventGroupCounterPreparedQuery = helper.eventGroupCounterDao
                        .queryBuilder()
                        .where().eq("areaKey", newBeaconRegion.getAreaType())
                        .and().eq("groupId", newBeaconRegion.groupId())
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

        // Reached only if every delete and save above returned without throwing.
        helper.saveMetadata(metadata);
        return null;
    }
}
