/*
 * Reads and updates EventCounter rows and their EventTime history through one DbHelper. Each
 * counting operation first looks up the stored counter that matches the caller's area key, area
 * id, rule id and event type, and falls back to the caller's object when none exists. It then
 * changes the count and history and saves through saveEventCounter. The DAOs on DbHelper are
 * created on first use by whichever method needs them, and getInstance returns the same instance
 * every time, so all callers share one helper.
 */
package com.elderex.sdk.counter;

import android.content.Context;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elderex.sdk.dao.DbHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class EventCounterPersistor {

    /**
     * Built once by getInstance; the Context passed to later calls is ignored.
     */
    private static EventCounterPersistor instance;
    private DbHelper dbHelper;

    /**
     * Synchronized so two threads cannot each create their own instance and helper.
     */
    public static synchronized EventCounterPersistor getInstance(Context ctx) {
        if (instance == null) {
            instance = new EventCounterPersistor(ctx);
        }
        return instance;
    }

    private EventCounterPersistor(Context ctx) {
        this.dbHelper = new DbHelper(ctx);
    }

    public boolean increment(EventCounter eventCounter) throws SQLException {
        // When a stored row matches, it replaces the argument, so the cap and history come from
        // the database copy and not from the caller.
        EventCounter currentEventCounter = findEventCounter(eventCounter);
        if (currentEventCounter == null) {
            currentEventCounter = eventCounter;
        }

        int newCounterValue = currentEventCounter.getCounter() + 1;
        // A cap of 0 means unlimited. With cap 3 and a stored count of 3, the new value 4 is over
        // the cap, so the method returns false before anything is saved.
        if (currentEventCounter.getMaximumEventCount() > 0 && newCounterValue > currentEventCounter.getMaximumEventCount()) {
            return false;
        }
        currentEventCounter.setCounter(newCounterValue);

        // A counter built in code has no history collection, and one must be attached before
        // addHistoryEntry can be called.
        if (currentEventCounter.getHistory() == null) {
            // DAOs are created lazily on first use
            if (dbHelper.eventCounterDao == null) {
                dbHelper.eventCounterDao = dbHelper.getDao(EventCounter.class);
            }
            dbHelper.eventCounterDao.assignEmptyForeignCollection(currentEventCounter, "history");
        }
        // Uses the current time in milliseconds, the same unit the trim methods compare against.
        EventTime eventTime = new EventTime(currentEventCounter, new Date().getTime());
        currentEventCounter.addHistoryEntry(eventTime);
        dbHelper.saveEventCounter(currentEventCounter);
        return true;
    }

    /**
     * All four key columns must match. If several rows match, the first result is used, and null
     * means no stored row, which callers treat as a new counter.
     */
    public EventCounter findEventCounter(EventCounter eventCounter) throws SQLException {
        if (dbHelper.eventCounterDao == null) {
            dbHelper.eventCounterDao = dbHelper.getDao(EventCounter.class);
        }
        QueryBuilder<EventCounter, ?> queryBuilder = dbHelper.eventCounterDao.queryBuilder();
        Where<EventCounter, ?> where = queryBuilder.where();
        where.eq("areaKey", eventCounter.getAreaKey()).and().eq("areaId", eventCounter.getAreaId()).and()
                .eq("ruleId", eventCounter.getRuleId()).and().eq("eventType", eventCounter.getEventType());

        PreparedQuery<EventCounter> preparedQuery = queryBuilder.prepare();

        List<EventCounter> oldEventCounters = dbHelper.eventCounterDao.query(preparedQuery);

        if (oldEventCounters.isEmpty()) {
            return null;
        } else {
            return oldEventCounters.get(0);
        }
    }

    /**
     * Runs the same lookup as findEventCounter but returns only the count, or 0 when no row
     * exists.
     */
    public int getCurrentCounter(EventCounter searchingCounter) throws SQLException {
        if (dbHelper.eventCounterDao == null) {
            dbHelper.eventCounterDao = dbHelper.getDao(EventCounter.class);
        }
        QueryBuilder<EventCounter, ?> queryBuilder = dbHelper.eventCounterDao.queryBuilder();
        Where<EventCounter, ?> where = queryBuilder.where();
        where.eq("areaKey", searchingCounter.getAreaKey()).and()
                .eq("areaId", searchingCounter.getAreaId()).and()
                .eq("ruleId", searchingCounter.getRuleId()).and()
                .eq("eventType", searchingCounter.getEventType());
        PreparedQuery<EventCounter> preparedQuery = queryBuilder.prepare();
        List<EventCounter> oldEventCounters = dbHelper.eventCounterDao.query(preparedQuery);
        return oldEventCounters.isEmpty() ? 0 : oldEventCounters.get(0).getCounter();
    }

    public void removeAllRows() throws SQLException{
        if (dbHelper.eventCounterDao == null) {
            dbHelper.eventCounterDao = dbHelper.getDao(EventCounter.class);
        }
        DeleteBuilder<EventCounter, ?> deleteBuilder = dbHelper.eventCounterDao.deleteBuilder();
        Where<EventCounter, ?> where = deleteBuilder.where();
        where.ge("id", 0);
        // The condition id >= 0 matches every generated id, so this clears the whole EventCounter
        // table; the EventTime rows are not deleted here.
        dbHelper.eventCounterDao.delete(deleteBuilder.prepare());
    }

    /**
     * Returns the count held before the reset, or -1 without writing when it already exceeds a
     * nonzero cap. A count of 4 with cap 5 returns 4 and stores 0.
     */
    public int reset(EventCounter eventCounter) throws SQLException {
        EventCounter currentEventCounter = findEventCounter(eventCounter);
        if (currentEventCounter == null) {
            currentEventCounter = eventCounter;
        }

        int counter = currentEventCounter.getCounter();
        if (currentEventCounter.getMaximumEventCount() > 0 && counter > currentEventCounter.getMaximumEventCount()) {
            return -1;
        }
        currentEventCounter.setCounter(0);
        if (currentEventCounter.getHistory() == null) {
            if (dbHelper.eventCounterDao == null) {
                dbHelper.eventCounterDao = dbHelper.getDao(EventCounter.class);
            }
            dbHelper.eventCounterDao.assignEmptyForeignCollection(currentEventCounter, "history");
        }
        // Each history row is deleted through the EventTime DAO before the in-memory collection is
        // cleared and the counter is saved.
        for (EventTime eventTime : currentEventCounter.getHistory()) {
            if (dbHelper.eventTimeDao == null) {
                dbHelper.eventTimeDao = dbHelper.getDao(EventTime.class);
            }
            dbHelper.eventTimeDao.delete(eventTime);
        }
        currentEventCounter.getHistory().clear();
        dbHelper.saveEventCounter(currentEventCounter);
        return counter;
    }

    /**
     * Lowers the counter by one and drops the newest history entry. Returns -1 without writing if
     * the count exceeds a nonzero cap, otherwise 1. The count stops at 0.
     */
    public int decrement(EventCounter eventCounter) throws SQLException {
        EventCounter currentEventCounter = findEventCounter(eventCounter);
        if (currentEventCounter == null) {
            currentEventCounter = eventCounter;
        }

        int counter = currentEventCounter.getCounter();
        if (currentEventCounter.getMaximumEventCount() > 0 && counter > currentEventCounter.getMaximumEventCount()) {
            return -1;
        }
        currentEventCounter.setCounter(Math.max(0, counter - 1));
        if (currentEventCounter.getHistory() == null) {
            if (dbHelper.eventCounterDao == null) {
                dbHelper.eventCounterDao = dbHelper.getDao(EventCounter.class);
            }
            dbHelper.eventCounterDao.assignEmptyForeignCollection(currentEventCounter, "history");
        }
        // the last history entry is the one to drop
        EventTime eventTime = null;
        // The collection is walked to its end because it offers no direct access to its last item.
        // With entries at 10, 20 and 30 ms in iteration order, the 30 ms entry is dropped.
        for (EventTime time : currentEventCounter.getHistory()) {
            eventTime = time;
        }
        if (eventTime != null) {
            currentEventCounter.getHistory().remove(eventTime);
            if (dbHelper.eventTimeDao == null) {
                dbHelper.eventTimeDao = dbHelper.getDao(EventTime.class);
            }
            dbHelper.eventTimeDao.delete(eventTime);
        }
        dbHelper.saveEventCounter(currentEventCounter);
        return 1;
    }

    /**
     * Picks a window in seconds. It starts with the minimum period and switches to the maximum
     * period when a maximum is set and the minimum is unset, smaller, or paired with a zero
     * minimum count. Entries older than now minus the window are deleted, and the count drops by
     * the number removed. With minimum 60 and maximum 300 the window is 300 s. A window of 0 wipes
     * the whole history and sets the count to 0.
     */
    public void trimOutdatedHistoryElementsOfEventCounter(EventCounter eventCounter) throws SQLException {
        int seconds = eventCounter.getMinimumEventsPeriod();
        if (eventCounter.getMaximumEventsPeriod() != 0) {
            if (seconds == 0 || ((eventCounter.getMaximumEventsPeriod() > seconds) || eventCounter.getMinimumEventCount() == 0)) {
                seconds = eventCounter.getMaximumEventsPeriod();
            }
        }
        if (seconds != 0) {
            // Casting to long before multiplying stops periods above about 24.8 days from
            // overflowing int milliseconds.
            Date border = new Date(new Date().getTime() - ((long)seconds * 1000));
            if (eventCounter.getHistory() != null) {
                int removed = 0;
                Iterator<EventTime> it = eventCounter.getHistory().iterator();
                while (it.hasNext()) {
                    EventTime historyEntry = it.next();
                    if (historyEntry.timestamp < border.getTime()) {
                        if (dbHelper.eventTimeDao == null) {
                            dbHelper.eventTimeDao = dbHelper.getDao(EventTime.class);
                        }
                        dbHelper.eventTimeDao.delete(historyEntry);
                        // Removing through the iterator keeps the loop valid while the collection
                        // shrinks.
                        it.remove();
                        removed++;
                    }
                }
                eventCounter.setCounter(eventCounter.getCounter() - removed);
                dbHelper.saveEventCounter(eventCounter);
            }
        } else {
            for (EventTime eventTime : eventCounter.getHistory()) {
                if (dbHelper.eventTimeDao == null) {
                    dbHelper.eventTimeDao = dbHelper.getDao(EventTime.class);
                }
                dbHelper.eventTimeDao.delete(eventTime);
            }
            eventCounter.getHistory().clear();
            eventCounter.setCounter(0);
            dbHelper.saveEventCounter(eventCounter);
        }
    }
}
