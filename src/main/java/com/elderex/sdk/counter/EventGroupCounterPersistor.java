/*
 * Handles EventGroupCounter rows, keyed by area key, event type and group id. Increment and
 * decrement load the stored row when one exists and copy the caller's maximum group count onto it,
 * so the cap always comes from the caller. They then adjust the count and the EventTime history
 * and save through saveEventGroupCounter. Trimming uses the group period bounds to drop old
 * history. DAOs on the shared DbHelper are created on first use, and getInstance returns one
 * shared instance.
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

public class EventGroupCounterPersistor {

    /**
     * Created once; the Context passed to later getInstance calls is ignored.
     */
    private static EventGroupCounterPersistor instance;
	private DbHelper dbHelper;

	public static synchronized EventGroupCounterPersistor getInstance(Context ctx) {
	    if (instance == null) {
            instance = new EventGroupCounterPersistor(ctx);
        }
	    return instance;
    }

    private EventGroupCounterPersistor(Context ctx) {
        this.dbHelper = new DbHelper(ctx);
	}

	public boolean increment(EventGroupCounter eventCounter) throws SQLException {
        EventGroupCounter currentEventCounter = findEventGroupCounter(eventCounter);
        if (currentEventCounter == null) {
            currentEventCounter = eventCounter;
        } else {
            // Only the maximum group count is refreshed from the argument; the other bounds keep
            // their stored values.
            currentEventCounter.setMaximumGroupEventCount(eventCounter.getMaximumGroupEventCount());
        }

		int newCounterValue = currentEventCounter.getCounter() + 1;
        // With cap 2 and a stored count of 2, the new value 3 is over the cap, so false is
        // returned and nothing is saved. A cap of 0 never blocks.
        if (currentEventCounter.getMaximumGroupEventCount() > 0
                && newCounterValue > currentEventCounter.getMaximumGroupEventCount()) {
            return false;
        }
        currentEventCounter.setCounter(newCounterValue);
		// Objects built in code have no history collection, so an empty one is attached through
		// the DAO before an entry is added.
		if (currentEventCounter.getHistory() == null){
            // DAOs are created lazily on first use
            if (dbHelper.eventGroupCounterDao == null) {
                dbHelper.eventGroupCounterDao = dbHelper.getDao(EventGroupCounter.class);
            }
            dbHelper.eventGroupCounterDao.assignEmptyForeignCollection(currentEventCounter, "history");
        }
		// Uses the EventGroupCounter constructor, so the entry links through the groupId column
		// rather than counterId.
		EventTime eventTime = new EventTime(currentEventCounter, new Date().getTime());
		currentEventCounter.addHistoryEntry(eventTime);
        dbHelper.saveEventGroupCounter(currentEventCounter);
        return true;
    }

    /**
     * If several rows share the key, the first result is used, and null means no stored row.
     */
    public EventGroupCounter findEventGroupCounter(EventGroupCounter eventCounter) throws SQLException {
        if (dbHelper.eventGroupCounterDao == null) {
            dbHelper.eventGroupCounterDao = dbHelper.getDao(EventGroupCounter.class);
        }
        QueryBuilder<EventGroupCounter, ?> queryBuilder = dbHelper.eventGroupCounterDao.queryBuilder();
        Where<EventGroupCounter, ?> where = queryBuilder.where();
        where.eq("areaKey", eventCounter.getAreaKey()).and().eq("eventType", eventCounter.getEventType()).and().eq("groupId", eventCounter.groupId);
        PreparedQuery<EventGroupCounter> preparedQuery = queryBuilder.prepare();
        List<EventGroupCounter> oldEventCounters = dbHelper.eventGroupCounterDao.query(preparedQuery);
        if (oldEventCounters.isEmpty()) {
            return null;
        } else {
            return oldEventCounters.get(0);
        }
    }

    /**
     * Returns 0 when no row matches the three key columns.
     */
    public int getCurrentCounter(EventGroupCounter searchingCounter) throws SQLException {
        if (dbHelper.eventGroupCounterDao == null) {
            dbHelper.eventGroupCounterDao = dbHelper.getDao(EventGroupCounter.class);
        }
        QueryBuilder<EventGroupCounter, ?> queryBuilder = dbHelper.eventGroupCounterDao.queryBuilder();
        Where<EventGroupCounter, ?> where = queryBuilder.where();
        where.eq("areaKey", searchingCounter.getAreaKey())
                .and().eq("eventType", searchingCounter.getEventType()).and().eq("groupId", searchingCounter.groupId);
        PreparedQuery<EventGroupCounter> preparedQuery = queryBuilder.prepare();
        List<EventGroupCounter> oldEventCounters = dbHelper.eventGroupCounterDao.query(preparedQuery);
        return oldEventCounters.isEmpty() ? 0 : oldEventCounters.get(0).getCounter();
    }

    public void removeAllRows() throws SQLException {
        if (dbHelper.eventGroupCounterDao == null) {
            dbHelper.eventGroupCounterDao = dbHelper.getDao(EventGroupCounter.class);
        }
        DeleteBuilder<EventGroupCounter, ?> deleteBuilder = dbHelper.eventGroupCounterDao.deleteBuilder();
        Where<EventGroupCounter, ?> where = deleteBuilder.where();
        where.ge("id", 0);
        // The condition id >= 0 matches every generated id, so this clears the whole group table.
        dbHelper.eventGroupCounterDao.delete(deleteBuilder.prepare());
    }

	/**
	 * Subtracts eventCounterReset but drops only the newest history entry, whatever the amount.
	 * The cap check can fail only if the counter already exceeds the cap or eventCounterReset is
	 * negative. Counter 5 with reset 2 gives 3. The count stops at 0.
	 */
	public boolean decrement(EventGroupCounter eventCounter, int eventCounterReset) throws SQLException {
        EventGroupCounter currentEventCounter = findEventGroupCounter(eventCounter);
        if (currentEventCounter == null) {
            currentEventCounter = eventCounter;
        } else {
            currentEventCounter.setMaximumGroupEventCount(eventCounter.getMaximumGroupEventCount());
        }

		int newCounterValue = Math.max(0, currentEventCounter.getCounter() - eventCounterReset);
        if (currentEventCounter.getMaximumGroupEventCount() > 0
                && newCounterValue > currentEventCounter.getMaximumGroupEventCount()) {
            return false;
        }
        currentEventCounter.setCounter(newCounterValue);
		if (currentEventCounter.getHistory() == null){
            if (dbHelper.eventGroupCounterDao == null) {
                dbHelper.eventGroupCounterDao = dbHelper.getDao(EventGroupCounter.class);
            }
            dbHelper.eventGroupCounterDao.assignEmptyForeignCollection(currentEventCounter, "history");
        }
		// the last history entry is the one to drop
		EventTime eventTime = null;
        // Walks to the end because the collection has no direct way to fetch its last item.
        for (Iterator<EventTime> iterator = currentEventCounter.getHistory().iterator(); iterator.hasNext(); ) {
            eventTime = iterator.next();
        }
		if (eventTime != null){
            if (dbHelper.eventTimeDao == null) {
                dbHelper.eventTimeDao = dbHelper.getDao(EventTime.class);
            }
            dbHelper.eventTimeDao.delete(eventTime);
            currentEventCounter.removeHistoryEntry(eventTime);
        }
        dbHelper.saveEventGroupCounter(currentEventCounter);
        return true;
    }

    /**
     * Chooses its window the same way as the per-rule trim, but from the group periods and the
     * group minimum count. With minimum 0 and maximum 120 the window is 120 s, so entries older
     * than two minutes are deleted and the count falls by that many. A window of 0 deletes all
     * history and sets the count to zero.
     */
    public void trimOutdatedHistoryElementsOfEventCounter(EventGroupCounter eventCounter) throws SQLException {
        int intervalSeconds = eventCounter.getMinimumGroupEventsPeriod();
        if (eventCounter.getMaximumGroupEventsPeriod() != 0){
            if (intervalSeconds == 0 || ((eventCounter.getMaximumGroupEventsPeriod() > intervalSeconds) || eventCounter.getMinimumGroupEventCount() == 0)) {
                intervalSeconds = eventCounter.getMaximumGroupEventsPeriod();
            }
        }
        if (intervalSeconds != 0){
            // Casting to long before multiplying keeps periods above about 24.8 days from
            // overflowing.
            Date border = new Date(new Date().getTime() - ((long)intervalSeconds * 1000));
            if (eventCounter.getHistory() != null){
                int deletedRecordCount = 0;
                Iterator<EventTime> eventTimeIterator = eventCounter.getHistory().iterator();
                while(eventTimeIterator.hasNext()){
                    EventTime time = eventTimeIterator.next();
                    if (time.timestamp < border.getTime()){
                        if (dbHelper.eventTimeDao == null) {
                            dbHelper.eventTimeDao = dbHelper.getDao(EventTime.class);
                        }
                        dbHelper.eventTimeDao.delete(time);
                        // Removing through the iterator avoids a concurrent modification error
                        // while the loop runs.
                        eventTimeIterator.remove();
                        deletedRecordCount++;
                    }
                }
                eventCounter.setCounter(eventCounter.getCounter() - deletedRecordCount);
                dbHelper.saveEventGroupCounter(eventCounter);
            }
        }else{
            for (EventTime eventTime : eventCounter.getHistory()){
                if (dbHelper.eventTimeDao == null) {
                    dbHelper.eventTimeDao = dbHelper.getDao(EventTime.class);
                }
                dbHelper.eventTimeDao.delete(eventTime);
            }
            eventCounter.getHistory().clear();
            eventCounter.setCounter(0);
            dbHelper.saveEventGroupCounter(eventCounter);
        }
    }
}
