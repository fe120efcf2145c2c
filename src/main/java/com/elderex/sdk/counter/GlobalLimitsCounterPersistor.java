/*
 * Keeps global event counters in the database through one shared DbHelper, so an event is allowed
 * only while its count stays within the counter's maximum. Callers get the single instance from
 * getInstance. Each operation looks up the stored counter by its global id, inserting the given
 * object when no row matches, then changes the count and its history of EventTime rows and saves
 * the counter back. The DAO fields on DbHelper are created lazily on first use and shared by all
 * methods. Trimming removes history older than the counter's period and lowers the count by the
 * same amount.
 */
package com.elderex.sdk.counter;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.elderex.sdk.dao.DbHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GlobalLimitsCounterPersistor {

    /**
     * The only route to the database; it is created once with the singleton, so every caller
     * shares it.
     */
    private DbHelper dbHelper;
    private static GlobalLimitsCounterPersistor instance;

    /**
     * Synchronized so that concurrent first calls build only one instance and one DbHelper; the
     * Context passed on later calls is ignored.
     */
    public synchronized static GlobalLimitsCounterPersistor getInstance(Context ctx) {
        if (instance == null) {
            instance = new GlobalLimitsCounterPersistor(ctx);
        }
        return instance;
    }

    private GlobalLimitsCounterPersistor(Context ctx) {
        dbHelper = new DbHelper(ctx);
    }

    /**
     * Check given global counter's limits and increment it if the limit is not reached.
     *
     * @param globalLimitsCounter Checked GlobalLimitsCounter object
     * @return true, if limits are not reached; false, otherwise
     * @throws SQLException
     */

    public boolean increment(GlobalLimitsCounter globalLimitsCounter) throws SQLException {
        // This lookup also inserts the given counter when no row has its global id, so the first
        // increment of a new counter creates its row.
        GlobalLimitsCounter gCounter = findGlobalLimitsCounter(globalLimitsCounter);
        if (gCounter == null){
            gCounter = globalLimitsCounter;
        }

        // A maximum of 0 or less means no limit; with a maximum of 5 and a stored count of 5,
        // newValue is 6, which is over the limit, so false is returned.
        int newValue = gCounter.getCounter() + 1;
        if (gCounter.getMaximumEventCount() > 0 && newValue > gCounter.getMaximumEventCount()){
            // On refusal the counter is saved unchanged: the count is not raised and no history
            // entry is added.
            dbHelper.saveGlobalLimitsCounter(gCounter);
            return false;
        }

        gCounter.setCounter(newValue);
        // A counter built in memory has no foreign collection, so one is assigned before the new
        // history entry is added to it.
        if (gCounter.getHistory() == null) {
            if (dbHelper.globalLimitsCounterDao == null) {
                dbHelper.globalLimitsCounterDao = dbHelper.getDao(GlobalLimitsCounter.class);
            }
            dbHelper.globalLimitsCounterDao.assignEmptyForeignCollection(gCounter, "history");
        }
        // Each accepted event is recorded with the current wall-clock time in milliseconds, which
        // the trimming method later compares against the period.
        EventTime eventTime = new EventTime(gCounter, new Date().getTime());
        gCounter.getHistory().add(eventTime);
        dbHelper.saveGlobalLimitsCounter(gCounter);
        return true;
    }

    /**
     * Find given GlobalLimitsCounter instance in database, saving it if it is not there yet.
     *
     * @param globalLimitsCounter Searched GlobalLimitsCounter object
     * @return Found GlobalLimitsCounter object if any, input object otherwise
     * @throws SQLException
     */

    public GlobalLimitsCounter findGlobalLimitsCounter(GlobalLimitsCounter globalLimitsCounter) throws SQLException {
        if (dbHelper.globalLimitsCounterDao == null) {
            dbHelper.globalLimitsCounterDao = dbHelper.getDao(GlobalLimitsCounter.class);
        }
        PreparedQuery<GlobalLimitsCounter> query = dbHelper.globalLimitsCounterDao.queryBuilder().where()
                .eq("globalId", globalLimitsCounter.getGlobalId()).prepare();
        List<GlobalLimitsCounter> eventCountersList = dbHelper.globalLimitsCounterDao.query(query);
        // Saving here inserts the input, so even a read through this method leaves a stored row
        // behind.
        if (eventCountersList.isEmpty()) {
            dbHelper.saveGlobalLimitsCounter(globalLimitsCounter);
        } else {
            // If several rows share the global id, the first one the query returns is used and the
            // others are ignored.
            globalLimitsCounter = eventCountersList.get(0);
        }
        return globalLimitsCounter;
    }

    /**
     * Return the stored event count of the counter with the given counter's global id.
     *
     * @return The stored event count, or 0 if no such counter is stored
     * @throws SQLException
     */
    public int getCurrentCounter(GlobalLimitsCounter globalLimitsCounter) throws SQLException {
        if (dbHelper.globalLimitsCounterDao == null) {
            dbHelper.globalLimitsCounterDao = dbHelper.getDao(GlobalLimitsCounter.class);
        }
        PreparedQuery<GlobalLimitsCounter> preparedQuery = dbHelper.globalLimitsCounterDao.queryBuilder().where()
                .eq("globalId", globalLimitsCounter.getGlobalId()).prepare();
        List<GlobalLimitsCounter> countersList = dbHelper.globalLimitsCounterDao.query(preparedQuery);
        // Unlike findGlobalLimitsCounter, a missing counter is not inserted here.
        if (countersList.isEmpty()) {
            return 0;
        } else {
            return countersList.get(0).getCounter();
        }
    }

    /**
     * Find only the counter with global id 1 and reset the counter and history for it
     *
     * @throws SQLException
     */

    public void resetGlobalCounter() throws SQLException {
        if (dbHelper.globalLimitsCounterDao == null) {
            dbHelper.globalLimitsCounterDao = dbHelper.getDao(GlobalLimitsCounter.class);
        }
        // The global id is fixed at 1 and does not depend on any argument.
        PreparedQuery<GlobalLimitsCounter> query = dbHelper.globalLimitsCounterDao.queryBuilder().where().eq("globalId", 1).prepare();
        List<GlobalLimitsCounter> gCounter = dbHelper.globalLimitsCounterDao.query(query);
        // When no counter with id 1 is stored, nothing is changed.
        if (!gCounter.isEmpty()) {
            GlobalLimitsCounter globalLimitsCounter = gCounter.get(0);
            globalLimitsCounter.setCounter(0);
            // Each history row is deleted from its own table before the in-memory collection is
            // cleared and the counter saved.
            for (EventTime eventTime : globalLimitsCounter.getHistory()) {
                if (dbHelper.eventTimeDao == null) {
                    dbHelper.eventTimeDao = dbHelper.getDao(EventTime.class);
                }
                dbHelper.eventTimeDao.delete(eventTime);
            }
            globalLimitsCounter.getHistory().clear();
            dbHelper.saveGlobalLimitsCounter(globalLimitsCounter);
        }
    }

    /**
     * Remove all stored event counters
     *
     * @throws SQLException
     */
    public void removeGlobalCounter() throws SQLException {
        if (dbHelper.eventCounterDao == null) {
            dbHelper.eventCounterDao = dbHelper.getDao(EventCounter.class);
        }
        // Works on the EventCounter table; GlobalLimitsCounter rows and their history are left
        // untouched.
        DeleteBuilder<EventCounter, Integer> deleteBuilder = dbHelper.eventCounterDao.deleteBuilder();
        deleteBuilder.where().ge("id", 0);// everything
        dbHelper.eventCounterDao.delete(deleteBuilder.prepare());
    }

    /**
     * Decrement the given counter by given eventCounterReset value and drop its last history entry.
     *
     * @param globalLimitsCounter Decremented GlobalLimitsCounter object
     * @param eventCounterReset decrement value
     * @return result of decrement action
     * @throws SQLException
     */

    public boolean decrement(GlobalLimitsCounter globalLimitsCounter, int eventCounterReset) throws SQLException {
        // As with increment, a counter with no stored row is inserted first.
        GlobalLimitsCounter gCounter = findGlobalLimitsCounter(globalLimitsCounter);
        if (gCounter == null){
            gCounter = globalLimitsCounter;
        }

        // For example, a stored count of 4 with eventCounterReset 1 becomes 3; the count stops at
        // 0. Only one history entry is dropped, whatever eventCounterReset is.
        int newValue = Math.max(0, gCounter.getCounter() - eventCounterReset);
        // When this check refuses the change, the counter is saved unchanged and false is
        // returned.
        if (gCounter.getMaximumEventCount() > 0 && newValue > gCounter.getMaximumEventCount()){
            dbHelper.saveGlobalLimitsCounter(gCounter);
            return false;
        }

        gCounter.setCounter(newValue);
        if (gCounter.getHistory() == null) {
            if (dbHelper.globalLimitsCounterDao == null) {
                dbHelper.globalLimitsCounterDao = dbHelper.getDao(GlobalLimitsCounter.class);
            }
            dbHelper.globalLimitsCounterDao.assignEmptyForeignCollection(gCounter, "history");
        }
        EventTime eventTime = null;
        // The iterator is walked to the end so that eventTime holds the last entry in iteration
        // order, or stays null for an empty history.
        Iterator<EventTime> timesIterator = gCounter.getHistory().iterator();
        while (timesIterator.hasNext()){
            eventTime = timesIterator.next();
        }
        if (eventTime != null) {
            // The entry is removed from the in-memory collection and its row deleted, so the saved
            // counter and the history table stay consistent.
            gCounter.getHistory().remove(eventTime);
            if (dbHelper.eventTimeDao == null) {
                dbHelper.eventTimeDao = dbHelper.getDao(EventTime.class);
            }
            dbHelper.eventTimeDao.delete(eventTime);
        }
        dbHelper.saveGlobalLimitsCounter(gCounter);
        return true;
    }

    /**
     * Database errors are printed and not rethrown, so the caller cannot tell whether the
     * timestamp was stored.
     */
    public void setLastEventTimeMillis(GlobalLimitsCounter globalLimitsCounter, long eventTimeMillis) {
        try {
            GlobalLimitsCounter gCounter = findGlobalLimitsCounter(globalLimitsCounter);
            if (gCounter == null) {
                gCounter = globalLimitsCounter;
            }
            gCounter.setLastEventTimestamp(eventTimeMillis);
            dbHelper.saveGlobalLimitsCounter(gCounter);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public long getLastEventTimeMillis(GlobalLimitsCounter globalLimitsCounter) throws SQLException {
        // Reading the timestamp inserts the counter when it is not stored yet.
        GlobalLimitsCounter gCounter = findGlobalLimitsCounter(globalLimitsCounter);
        if (gCounter == null) {
            gCounter = globalLimitsCounter;
        }
        return gCounter.getLastEventTimestamp();
    }

    public void trimOutdatedHistoryElementsOfEventCounter() {

        try {
            // Looks up the counter with the global id of a freshly constructed
            // GlobalLimitsCounter, inserting it if absent.
            GlobalLimitsCounter globalLimitsCounter = findGlobalLimitsCounter(new GlobalLimitsCounter());

            if(globalLimitsCounter != null) {
                // A counter just created in memory has no history collection yet.
                if (globalLimitsCounter.getHistory() == null) {
                    // The DAO field is safe to use directly because findGlobalLimitsCounter above
                    // has already created it.
                    dbHelper.globalLimitsCounterDao.assignEmptyForeignCollection(globalLimitsCounter, "history");
                }
                if (globalLimitsCounter.getMaximumEventsPeriod() != 0 && globalLimitsCounter.getMaximumEventsPeriod() > 0) {
                    // The period is in seconds; with a period of 60 and a current time of
                    // 1,000,000 ms, the cutoff is 940,000 ms, and earlier entries are dropped.
                    Date currentDate = new Date(new Date().getTime() - globalLimitsCounter.getMaximumEventsPeriod() * 1000L);
                    int eventsDeleted = 0;

                    Iterator<EventTime> timesIterator = globalLimitsCounter.getHistory().iterator();
                    EventTime eventTime = null;

                    while (timesIterator.hasNext()) {
                        eventTime = timesIterator.next();
                        if (eventTime.timestamp < currentDate.getTime()) {
                            if (dbHelper.eventTimeDao == null) {
                                dbHelper.eventTimeDao = dbHelper.getDao(EventTime.class);
                            }
                            dbHelper.eventTimeDao.delete(eventTime);
                            // Removing through the iterator lets the loop continue over the same
                            // collection after each deletion.
                            timesIterator.remove();
                            eventsDeleted++;
                        }
                    }
                    // The count falls by exactly the number of entries removed, so three expired
                    // entries turn a count of 7 into 4.
                    globalLimitsCounter.setCounter(globalLimitsCounter.getCounter() - eventsDeleted);
                } else {
                    //if no period is provided, whole counter history is cleared
                    for (EventTime eventTime : globalLimitsCounter.getHistory()) {
                        if (dbHelper.eventTimeDao == null) {
                            dbHelper.eventTimeDao = dbHelper.getDao(EventTime.class);
                        }
                        dbHelper.eventTimeDao.delete(eventTime);
                    }
                    globalLimitsCounter.getHistory().clear();
                    // With no period, the count returns to 0 along with the emptied history.
                    globalLimitsCounter.setCounter(0);
                }
                dbHelper.saveGlobalLimitsCounter(globalLimitsCounter);
            }
        } catch (SQLException e) {
            // Errors are printed and swallowed, so a failed trim leaves the stored counter as it
            // was before the failing step.
            e.printStackTrace();
        }
    }

}
