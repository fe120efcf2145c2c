package com.elderex.sdk.obfuscated;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.PreparedQuery;
import com.elderex.sdk.dao.DbHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Keeps the global limits counter in the database and records events for it
 */
public final class LimitsManager {
    private static LimitsManager instance = null;
    public DbHelper dbHelper;


    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized LimitsManager getInstance(Context context) {
            if (instance == null) {
                instance = new LimitsManager(context);
            }

        return instance;
    }

    private LimitsManager(Context context) {
        // This class never releases the helper, so it stays open as long as the instance exists.
        dbHelper = OpenHelperManager.getHelper(context, DbHelper.class);
    }
    /**
     * Increments the stored counter, records the event time in its "history" collection
     * and saves the counter
     *
     * @return always true
     */
    public final boolean recordEvent(GlobalLimitsCounter globalCounter) throws SQLException {
        GlobalLimitsCounter globalCounterResult = getOrCreateCounter(globalCounter);

        // Falls back to the passed counter if the lookup returns null.
        if(globalCounterResult == null) globalCounterResult = globalCounter;

        globalCounterResult.counter++;

        // The DAO is created on first use and cached on the shared helper for later calls.
        if(dbHelper.counterRecordDao == null) {
            dbHelper.counterRecordDao = dbHelper.getDao(GlobalLimitsCounter.class);
        }

        ForeignCollection<EventTime> eventTimes = dbHelper.counterRecordDao.getEmptyForeignCollection("history");

        eventTimes.add(new EventTime(globalCounterResult, (new Date()).getTime()));

        dbHelper.saveCounterRecord(globalCounterResult);

        return true;
    }
    
    /**
     * Returns the stored counter with the same global id, or saves and returns the passed one if none is stored
     */
    public final GlobalLimitsCounter getOrCreateCounter(GlobalLimitsCounter globalCounter) throws SQLException {
        if(dbHelper.counterRecordDao == null) {
            dbHelper.counterRecordDao = dbHelper.getDao(GlobalLimitsCounter.class);
        }

        // Matches on globalId only; if several rows match, the first returned is used.
        PreparedQuery<GlobalLimitsCounter> preparedQuery =
                dbHelper.counterRecordDao
                    .queryBuilder()
                    .where()
                    .eq("globalId", globalCounter.globalId)
                    .prepare();

        if(dbHelper.counterRecordDao == null) {
            dbHelper.counterRecordDao = dbHelper.getDao(GlobalLimitsCounter.class);
        }

        List<GlobalLimitsCounter> recordsList = dbHelper.counterRecordDao.query(preparedQuery);

        // With no stored row, the passed object itself is saved and returned.
        if(recordsList.isEmpty()){
            dbHelper.saveCounterRecord(globalCounter);
        }else{
            globalCounter = recordsList.get(0);
        }

        return globalCounter;
    }
}
