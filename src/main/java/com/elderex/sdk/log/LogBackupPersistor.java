/*
 * Saves log items to a local database table through ORMLite, then reads them back or clears them.
 * The constructor takes a database helper from the helper manager, and finalize releases it. Each
 * method first creates the log-backup DAO on the helper if it is still null, so that DAO is stored
 * on the helper and shared through it. Items are saved paired with a URL and rebuilt from their
 * stored JSON when read. SQL errors are printed, not thrown.
 */
package com.elderex.sdk.log;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.obfuscated.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LogBackupPersistor
{
    private DbHelper dbHelper;


    public LogBackupPersistor(Context aContext)
    {
        // Pairs with the releaseHelper call in finalize.
        this.dbHelper = OpenHelperManager.getHelper(aContext, DbHelper.class);
    }

    @Override
    public void finalize()
    {
        OpenHelperManager.releaseHelper();
    }

    public boolean add(LogItem aLogItem, String aUrl)
    {
        try
        {
            if (this.dbHelper.logBackupDao == null)
            {
                this.dbHelper.logBackupDao = this.dbHelper.getDao(LogBackup.class);
            }

            LogBackup data = new LogBackup(aUrl, aLogItem);
            // createOrUpdate inserts a new row or updates the one with a matching id. The result
            // is true only when a row was inserted.
            Dao.CreateOrUpdateStatus status = this.dbHelper.logBackupDao.createOrUpdate(data);
            boolean isCreated = status.isCreated();

            Logger.e("LogBackupPersistor", "in add item create entry " + isCreated);

            return isCreated;
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        // Reached only after a SQLException, so a failure and an update both report false.
        return (false);
    }

    public List<LogItem> getAll()
    {
        List<LogItem> logItems = new ArrayList<LogItem>();

        try
        {
            if (this.dbHelper.logBackupDao == null)
            {
                this.dbHelper.logBackupDao = this.dbHelper.getDao(LogBackup.class);
            }

            List<LogBackup> logBackups = this.dbHelper.logBackupDao.queryForAll();

            for (LogBackup item : logBackups)
            {
                // Turns each row's stored JSON back into a LogItem, kept in the order the query
                // returned the rows.
                logItems.add(LogItem.createFromJsonString(item.getLogJson()));
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return (logItems);
    }

    public List<LogItem> getAll(String aUrl)
    {
        List<LogItem> logItems = new ArrayList<LogItem>();

        try
        {
            if (this.dbHelper.logBackupDao == null)
            {
                this.dbHelper.logBackupDao = this.dbHelper.getDao(LogBackup.class);
            }

            QueryBuilder<LogBackup, ?> queryBuilder = this.dbHelper.logBackupDao.queryBuilder();

            // Returns only rows whose url column exactly equals aUrl. A URL with no saved items
            // gives an empty list.
            queryBuilder.where().eq("url", aUrl);

            PreparedQuery<LogBackup> preparedQuery = queryBuilder.prepare();

            List<LogBackup> logBackups = this.dbHelper.logBackupDao.query(preparedQuery);

            for (LogBackup item : logBackups)
            {
                logItems.add(LogItem.createFromJsonString(item.getLogJson()));
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return (logItems);
    }

    public void deleteAll()
    {
        try
        {
            if (this.dbHelper.logBackupDao == null)
            {
                this.dbHelper.logBackupDao = this.dbHelper.getDao(LogBackup.class);
            }

            DeleteBuilder<LogBackup, Integer> deleteBuilder = this.dbHelper.logBackupDao.deleteBuilder();

            // This condition matches every row with an id of zero or more, which is how the table
            // is cleared.
            deleteBuilder.where().ge("id", 0);

            if (this.dbHelper.logBackupDao == null)
            {
                this.dbHelper.logBackupDao = this.dbHelper.getDao(LogBackup.class);
            }

            // On a SQLException the error is printed, rows may remain, and the caller gets no
            // signal.
            this.dbHelper.logBackupDao.delete(deleteBuilder.prepare());
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }
}
