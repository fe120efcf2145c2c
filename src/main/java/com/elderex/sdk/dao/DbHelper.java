package com.elderex.sdk.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.area.Namespace;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.EventTime;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.ElderexNotificationsCounter;
import com.elderex.sdk.implementation.ElderexArea;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.log.LogBackup;
import com.elderex.sdk.obfuscated.BatteryReporter;
import com.elderex.sdk.obfuscated.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Class which creates and updates the sqlite DB
 *
 */
public class DbHelper extends OrmLiteSqliteOpenHelper {

	public static final String TAG = "elderex.DbHelper";

	/**
	 * Current db version
	 */
	public static final int DB_VERSION = 23;
	
	
	/**
	 * Create Helper
	 *
	 * @param context context
	 */
	public DbHelper(Context context) {
		// The file name and DB_VERSION are passed to the platform open helper. Raising DB_VERSION
		// makes onUpgrade run on existing installs, and onUpgrade drops every table, so all stored
		// areas, rules, counters and metadata are lost.
		super(context, "elderex.db", null, DB_VERSION);
	}

	//dao classes
	public Dao<ElderexGeofence, String> geofenceDao = null;
	public Dao<ElderexBeaconRegion, String> beaconRegionDao = null;
	public Dao<ElderexRule, String> ruleDao = null;
	public Dao<ElderexRule.Antecedant, Integer> antecedantDao = null;
	public Dao<ElderexRule.Action, Integer> actionDao = null;
	
	/**
	 * These DAO fields are public so the callables in this package can fill and reuse them
	 * directly. Each is fetched lazily with getDao on first use and reset to null by close().
	 */
	public Dao<ElderexNotificationsCounter, Integer> notificationsCounterDao = null;
	public Dao<EventCounter, Integer> eventCounterDao = null;
	public Dao<GlobalLimitsCounter, Integer> globalLimitsCounterDao = null;
	public Dao<EventTime, Integer> eventTimeDao = null;
	public Dao<EventGroupCounter, Integer> eventGroupCounterDao = null;
	
	public Dao<Namespace, String> namespaceDao = null;
	
	private Dao<Metadata, String> metadataDao = null;
	
	public Dao<LogBackup, Integer> logBackupDao = null;

    // Runtime interface, wraps exceptions to RuntimeException
    private RuntimeExceptionDao<ElderexGeofence, Integer> geofenceRuntimeDao = null;
	
	
	
	/**
	 * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
	 * the various data to match the new version number.
	 * <p/>
	 * All tables are dropped and created again.
	 *
	 * @param database       database
	 * @param connectionSource connectionSource
	 * @param oldVersion     oldVersion
	 * @param newVersion     newVersion
	 * @see OrmLiteSqliteOpenHelper
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// No data is migrated. Every table is dropped and then recreated by onCreate in the
		// finally block, whatever oldVersion is.
		try {
			Logger.debug(TAG, "Database onUpgrade");
			// The ignoreErrors flag is true, so a table that does not exist yet is skipped instead
			// of aborting the upgrade.
			TableUtils.dropTable(connectionSource, EventCounter.class, true);
			TableUtils.dropTable(connectionSource, EventTime.class, true);
			TableUtils.dropTable(connectionSource, EventGroupCounter.class, true);
			TableUtils.dropTable(connectionSource, GlobalLimitsCounter.class, true);
			TableUtils.dropTable(connectionSource, LogBackup.class, true);
			TableUtils.dropTable(connectionSource, Metadata.class, true);
			TableUtils.dropTable(connectionSource, Namespace.class, true);
			TableUtils.dropTable(connectionSource, ElderexBeaconRegion.class, true);
			TableUtils.dropTable(connectionSource, ElderexGeofence.class, true);
			TableUtils.dropTable(connectionSource, ElderexNotificationsCounter.class, true);
			TableUtils.dropTable(connectionSource, ElderexRule.Action.class, true);
			TableUtils.dropTable(connectionSource, ElderexRule.Antecedant.class, true);
			TableUtils.dropTable(connectionSource, ElderexRule.class, true);
			// These tables are not dropped through TableUtils above. They are removed only when
			// upgrading from a version below 18. Plain DROP TABLE throws if a table is absent.
			if (oldVersion < 18 || oldVersion == 17) {
				database.execSQL("DROP TABLE OpenInterval");
				database.execSQL("DROP TABLE WeekDay");
				database.execSQL("DROP TABLE Timezone");
			}
			
		} catch (SQLException e) {
			// The RuntimeException is thrown only after the finally block has run onCreate. If
			// onCreate also throws, its exception replaces this one.
			Logger.error(TAG, "Can't drop databases", e);
			throw new RuntimeException(e);
		} finally {
			// This runs on success and on failure alike, so the tables are recreated even if a
			// drop step threw.
			onCreate(database, connectionSource);
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
            Logger.debug(TAG, "Database onCreate");
			TableUtils.createTable(connectionSource, EventCounter.class);
			TableUtils.createTable(connectionSource, EventTime.class);
			TableUtils.createTable(connectionSource, EventGroupCounter.class);
			TableUtils.createTable(connectionSource, GlobalLimitsCounter.class);
			TableUtils.createTable(connectionSource, LogBackup.class);
			TableUtils.createTable(connectionSource, Metadata.class);
			TableUtils.createTable(connectionSource, Namespace.class);
			TableUtils.createTable(connectionSource, ElderexBeaconRegion.class);
			TableUtils.createTable(connectionSource, ElderexGeofence.class);
			TableUtils.createTable(connectionSource, ElderexNotificationsCounter.class);
			TableUtils.createTable(connectionSource, ElderexRule.Action.class);
			TableUtils.createTable(connectionSource, ElderexRule.Antecedant.class);
			TableUtils.createTable(connectionSource, ElderexRule.class);
		} catch (SQLException e) {
			Logger.error(TAG, "Couldn't create database", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Close the database connections and clear any cached DAOs.
	 */
	@Override
	public void close() {
		// The DAOs are nulled after the connections close, so the next save or query fetches fresh
		// DAOs through getDao.
		super.close();
		geofenceDao = null;
		ruleDao = null;
		antecedantDao = null;
		actionDao = null;
		beaconRegionDao = null;
		
		notificationsCounterDao = null;
		eventCounterDao = null;
		eventTimeDao = null;
		eventGroupCounterDao = null;
		globalLimitsCounterDao = null;
		
		namespaceDao = null;
		
		metadataDao = null;
		logBackupDao = null;
	}

	
	
	/**
	 * Save list of {@link com.elderex.sdk.implementation.ElderexRule ElderexRule} objects into the database
	 * @param elderexArea ElderexArea - {@link com.elderex.sdk.implementation.ElderexGeofence ElderexGeofence}
	 * or {@link com.elderex.sdk.implementation.ElderexBeaconRegion ElderexBeaconRegion}
	 * @throws java.sql.SQLException
	 */
	private void saveRules(final ElderexArea elderexArea) throws SQLException {
		// This iterates over a copy of mRules, so the area's own collection is never walked by
		// this loop. With no rules, nothing is written.
		List<ElderexRule> rules = new ArrayList<ElderexRule>(elderexArea.mRules);
		for (ElderexRule rule : rules) {
			try {
                if (ruleDao == null) {
                    ruleDao = getDao(ElderexRule.class);
                }
                // The rule row is written before its action and antecedant. A failure is logged
                // and rethrown, and rules saved earlier in the loop stay saved unless the caller
                // rolls back a surrounding transaction.
                ruleDao.createOrUpdate(rule);

				if (actionDao == null) {
					actionDao = getDao(ElderexRule.Action.class);
				}
				actionDao.createOrUpdate(rule.getAction());
				
				if (antecedantDao == null) {
					antecedantDao = getDao(ElderexRule.Antecedant.class);
				}
				antecedantDao.createOrUpdate(rule.getAntecedant());
				
			} catch (SQLException e) {
				Logger.error(TAG, String.format("Couldn't create or update ElderexRule (%s)", rule), e);
				throw e;
			}
		}
	}

	/**
	 * Save one {@link com.elderex.sdk.implementation.ElderexBeaconRegion ElderexBeaconRegion} object into the DB
	 *
	 * @param beaconRegion {@link com.elderex.sdk.implementation.ElderexBeaconRegion ElderexBeaconRegion} object
	 * @throws java.sql.SQLException
	 */
	public final void saveBeaconRegion(final ElderexBeaconRegion beaconRegion) throws SQLException {
		try {
            if (beaconRegionDao == null) {
                beaconRegionDao = getDao(ElderexBeaconRegion.class);
            }
            // The region row is written first, and then each rule gets its back-reference set
            // before saveRules stores it. If setBeacon ran after saveRules, the rule rows would be
            // stored without the link.
            beaconRegionDao.createOrUpdate(beaconRegion);

			List<ElderexRule> rules = new ArrayList<ElderexRule>(beaconRegion.mRules);
			for (ElderexRule rule : rules) {
				rule.setBeacon(beaconRegion);
			}

			saveRules(beaconRegion);
			
		} catch (SQLException e) {
			Logger.error(TAG, String.format("Couldn't create or update ElderexBeaconRegion (%s)", beaconRegion), e);
			throw e;
		}
	}
	
	/**
	 * Save one {@link com.elderex.sdk.implementation.ElderexGeofence ElderexGeofence} object into the DB
	 *
	 * @param geofence {@link com.elderex.sdk.implementation.ElderexGeofence ElderexGeofence} object
	 * @throws java.sql.SQLException
	 */
	public final void saveGeofence(final ElderexGeofence geofence) throws SQLException{
		try {
			if (geofenceDao == null) {
				geofenceDao = getDao(ElderexGeofence.class);
			}
			// This follows the same order as saveBeaconRegion: the geofence row, then the rule
			// back-references, then the rules themselves.
			geofenceDao.createOrUpdate(geofence);

			List<ElderexRule> rules = new ArrayList<ElderexRule>(geofence.mRules);
			for (ElderexRule rule : rules) {
				rule.setElderexGeofence(geofence);
			}

			saveRules(geofence);
			
		} catch (SQLException e) {
			Logger.error(TAG, String.format("Couldn't create or update ElderexGeofence (%s)", geofence), e);
			throw e;
		}
	}
	
	/**
	 * Saves an {@link com.elderex.sdk.counter.EventCounter EventCounter} object into the database
	 * It also saves a list of {@link com.elderex.sdk.counter.EventTime EventTime} objects related
	 * to it
	 *
	 * @param eventCounter
	 *            an EventCounter object
	 */
	public final void saveEventCounter(EventCounter eventCounter) throws SQLException {
		try {
			if (eventCounterDao == null) {
				eventCounterDao = getDao(EventCounter.class);
			}
			eventCounterDao.createOrUpdate(eventCounter);
		
			// A null history saves only the counter row. The EventTime DAO is fetched only when
			// there is at least one entry to write.
			if (eventCounter.getHistory() != null) {
				for (EventTime eventTime : eventCounter.getHistory()) {
					if (eventTimeDao == null) {
						eventTimeDao = getDao(EventTime.class);
					}
					eventTimeDao.createOrUpdate(eventTime);
				}
			}
			
		} catch (SQLException e) {
			Logger.error(TAG, String.format("Couldn't create or update EventCounter (%s)", eventCounter), e);
			throw e;
		}
	}
	
	/**
	 * Saves the {@link com.elderex.sdk.counter.EventGroupCounter EventGroupCounter} object into the
	 * database. It also saves the relates {@link com.elderex.sdk.counter.EventTime EventTime} objects as well
	 *
	 * @param eventGroupCounter
	 *            an EventGroupCounter object
	 */
	public final void saveEventGroupCounter(EventGroupCounter eventGroupCounter) throws SQLException {
		try {
			if (eventGroupCounterDao == null) {
				eventGroupCounterDao = getDao(EventGroupCounter.class);
			}
			eventGroupCounterDao.createOrUpdate(eventGroupCounter);
		
			if (eventGroupCounter.getHistory() != null) {
				for (EventTime eventTime : eventGroupCounter.getHistory()) {
					if (eventTimeDao == null) {
						eventTimeDao = getDao(EventTime.class);
					}
					eventTimeDao.createOrUpdate(eventTime);
				}
			}
			
		} catch (SQLException e) {
			Logger.error(TAG, String.format("Couldn't create or update EventGroupCounter (%s)", eventGroupCounter), e);
			throw e;
		}
	}
	
	/**
	 * Saves the {@link com.elderex.sdk.counter.GlobalLimitsCounter GlobalLimitsCounter} object into
	 * the database.
	 *
	 * @param globalLimitsCounter
	 *            a GlobalLimitsCounter object
	 */
	public final void saveGlobalLimitsCounter(GlobalLimitsCounter globalLimitsCounter) throws SQLException {
		try {
			if (globalLimitsCounterDao == null) {
				globalLimitsCounterDao = getDao(GlobalLimitsCounter.class);
			}
			globalLimitsCounterDao.createOrUpdate(globalLimitsCounter);
		
			if (globalLimitsCounter.getHistory() != null) {
				for (EventTime eventTime : globalLimitsCounter.getHistory()) {
					if (eventTimeDao == null) {
						eventTimeDao = getDao(EventTime.class);
					}
					eventTimeDao.createOrUpdate(eventTime);
				}
			}
			
		} catch (SQLException e) {
			Logger.error(TAG, String.format("Couldn't create or update GlobalLimitsCounter (%s)", globalLimitsCounter), e);
			throw e;
		}
	}
	
	/**
	 * Saves one {@link com.elderex.sdk.area.Metadata Metadata} object into the database
	 *
	 * @param metadata the {@link com.elderex.sdk.area.Metadata Metadata} object to be saved
	 */
	public final void saveMetadata(Metadata metadata) throws SQLException {
		try {
			if (metadataDao == null) {
				metadataDao = getDao(Metadata.class);
			}
			// createOrUpdate matches on the id column, so saving metadata with an existing key
			// overwrites that row instead of adding a new one.
			metadataDao.createOrUpdate(metadata);
		} catch (SQLException e) {
			Logger.error(TAG, String.format("Couldn't create or update Metadata (%s)", metadata), e);
			throw e;
		}
	}

    /**
     * Replaces all beacon regions in the database with the given ones and saves the metadata,
     * in one transaction
     * @param newBeaconRegions the beacon regions to be saved
     * @param metadata the metadata to be saved
     */
    public final synchronized void saveBeaconRegions(final ArrayList<ElderexBeaconRegion> newBeaconRegions, final Metadata metadata) throws Exception{
        // BatteryReporter is optional. The begin and end events are sent only when an instance
        // already exists.
        if (BatteryReporter.peekInstance()!=null) BatteryReporter.peekInstance().sendEvent("SAVING_BEACONS_BEGIN");

        try {
            // The delete-all and save-all steps run in one transaction, so a failure part way
            // through rolls back to the previous regions and metadata. The method is synchronized
            // so two replacements never interleave.
            TransactionManager.callInTransaction(
                    getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            // listBeaconRegions returns an empty list on a query error. In that
                            // case nothing is deleted and the new regions are saved alongside the
                            // old ones.
                            List<ElderexBeaconRegion> beaconRegions = listBeaconRegions();
                            for (ElderexBeaconRegion beaconRegionToBeUpdated : beaconRegions) {
                                deleteBeaconRegion(beaconRegionToBeUpdated);
                            }

                            for (ElderexBeaconRegion beaconRegion : newBeaconRegions) {
                                saveBeaconRegion(beaconRegion);
                            }
                            saveMetadata(metadata);
                            return null;
                        }
                    });
        } catch (SQLException e) {
            // A failed transaction is logged and rethrown, so the caller knows nothing was
            // stored; the end event below is then not sent.
            Logger.error(TAG, "Transaction failed in saveBeaconRegions", e);
            throw e;
        }

        if (BatteryReporter.peekInstance()!=null) BatteryReporter.peekInstance().sendEvent("SAVING_BEACONS_END");
    }

    /**
     * Deletes a {@link com.elderex.sdk.implementation.ElderexRule ElderexRule} along with its action and antecedant
     * from the database
     * @param elderexRule the {@link com.elderex.sdk.implementation.ElderexRule ElderexRule} object to be deleted
     * @throws java.sql.SQLException
     */
    private void deleteRule(final ElderexRule elderexRule) throws SQLException {
        try {
            if (actionDao == null) {
                actionDao = getDao(ElderexRule.Action.class);
            }
            // The action and antecedant are deleted before the rule that refers to them.
            actionDao.delete(elderexRule.getAction());

            if (antecedantDao == null) {
                antecedantDao = getDao(ElderexRule.Antecedant.class);
            }
            antecedantDao.delete(elderexRule.getAntecedant());

            if (ruleDao == null) {
                ruleDao = getDao(ElderexRule.class);
            }
            ruleDao.delete(elderexRule);
        } catch (SQLException e) {
            Logger.error(TAG, String.format("Couldn't delete ElderexRule (%s)", elderexRule), e);
            throw e;
        }
    }

    /**
     * Deletes the event counter and the group counter of a {@link com.elderex.sdk.implementation.ElderexArea},
     * then its rules
     * @param elderexArea {@link com.elderex.sdk.implementation.ElderexArea ElderexArea}
     * @throws SQLException
     */
    private void deleteAreaCounters(ElderexArea elderexArea) throws SQLException {
        // Only the first rule's id is used to find the event counter. An area without rules has
        // no event counter, so that step is skipped for it.
        ArrayList<ElderexRule> elderexRules = new ArrayList<ElderexRule>(elderexArea.mRules);
        if (!elderexRules.isEmpty()) {
            ElderexRule elderexRule = elderexRules.get(0);

            if (eventCounterDao == null) {
                eventCounterDao = getDao(EventCounter.class);
            }
            PreparedQuery<EventCounter> preparedQuery = eventCounterDao
                    .queryBuilder()
                    .where().eq("areaKey", elderexArea.getAreaType())
                    .and().eq("areaId", elderexArea.id())
                    .and().eq("ruleId", new ArrayList<ElderexRule>(elderexArea.mRules).get(0).id())
                    .prepare();

            if (eventCounterDao == null) {
                eventCounterDao = getDao(EventCounter.class);
            }
            List<EventCounter> eventCounters = eventCounterDao.query(preparedQuery);
            // Only the first matching counter is deleted, even if the query returns several.
            if (eventCounters != null && eventCounters.size() > 0) {
                if (eventCounterDao == null) {
                    eventCounterDao = getDao(EventCounter.class);
                }
                eventCounterDao.delete(eventCounters.get(0));
            }
        }

        // The group counter is matched by area type and groupId only, not by area id, so the
        // counter removed here is the one shared by the whole group.
        if (elderexArea.groupId() != null) {
            if (eventGroupCounterDao == null) {
                eventGroupCounterDao = getDao(EventGroupCounter.class);
            }
            PreparedQuery<EventGroupCounter> gcPreparedQuery = eventGroupCounterDao
                    .queryBuilder()
                    .where().eq("areaKey", elderexArea.getAreaType())
                    .and().eq("groupId", elderexArea.groupId())
                    .prepare();

            if (eventGroupCounterDao == null) {
                eventGroupCounterDao = getDao(EventGroupCounter.class);
            }
            List<EventGroupCounter> eventGroupCounters = eventGroupCounterDao.query(gcPreparedQuery);
            if (eventGroupCounters != null && eventGroupCounters.size() > 0) {
                if (eventGroupCounterDao == null) {
                    eventGroupCounterDao = getDao(EventGroupCounter.class);
                }
                eventGroupCounterDao.delete(eventGroupCounters.get(0));
            }
        }

        // All of the area's rules, with their actions and antecedants, are deleted here as part of
        // removing the counters.
        List<ElderexRule> rules = new ArrayList<ElderexRule>(elderexArea.mRules);
        for (ElderexRule rule : rules) {
            deleteRule(rule);
        }
    }

    /**
     * Delete a {@link com.elderex.sdk.implementation.ElderexBeaconRegion ElderexBeaconRegion} along with the related
     * {@link com.elderex.sdk.implementation.ElderexRule ElderexRule} objects
     *
     * @param beaconRegion beaconRegion the {@link com.elderex.sdk.implementation.ElderexBeaconRegion ElderexBeaconRegion} object to be deleted
     * @throws java.sql.SQLException
     */
    public final void deleteBeaconRegion(final ElderexBeaconRegion beaconRegion) throws SQLException {
        try {
            // Counters are removed before the region row, while the region's rules are still
            // available to build the counter query.
            deleteAreaCounters(beaconRegion);

            List<ElderexRule> rules = new ArrayList<ElderexRule>(beaconRegion.mRules);
            for (ElderexRule rule : rules) {
                deleteRule(rule);
            }

            if (beaconRegionDao == null) {
                beaconRegionDao = getDao(ElderexBeaconRegion.class);
            }
            beaconRegionDao.delete(beaconRegion);

        } catch (SQLException e) {
            Logger.error(TAG, String.format("Couldn't delete ElderexBeaconRegion (%s)", beaconRegion), e);
            throw e;
        }
    }

    /**
     * Deletes a {@link com.elderex.sdk.implementation.ElderexGeofence ElderexGeofence} object along with the related
     * {@link com.elderex.sdk.implementation.ElderexRule ElderexRule} objects
     *
     * @param geofence the {@link com.elderex.sdk.implementation.ElderexGeofence ElderexGeofence} object to be deleted
     * @throws java.sql.SQLException
     */
    public final void deleteGeofence(final ElderexGeofence geofence) throws SQLException {
        try {
            deleteAreaCounters(geofence);

            List<ElderexRule> rules = new ArrayList<ElderexRule>(geofence.mRules);
            for (ElderexRule rule : rules) {
                deleteRule(rule);
            }

            if (geofenceDao == null) {
                geofenceDao = getDao(ElderexGeofence.class);
            }
            geofenceDao.delete(geofence);

        } catch (SQLException e) {
            Logger.error(TAG, String.format("Couldn't delete ElderexGeofence (%s)", geofence), e);
            throw e;
        }
    }

    /**
     * Get a list of all {@link com.elderex.sdk.implementation.ElderexGeofence ElderexGeofence} objects saved in the DB
     *
     * @return list of {@link com.elderex.sdk.implementation.ElderexGeofence ElderexGeofence} objects
     */
    public final List<ElderexGeofence> listGeofences() {
        try {
            if (geofenceDao == null) {
                geofenceDao = getDao(ElderexGeofence.class);
            }
            // Returns an empty list, not null, when the query fails.
            return geofenceDao.queryForAll();
        } catch (SQLException e) {
            Logger.error(TAG, "listGeofences error while querying all geofences", e);
        }
        return new ArrayList<ElderexGeofence>();
    }

    /**
     * Get a list of specific {@link com.elderex.sdk.implementation.ElderexGeofence ElderexGeofence} objects saved in the DB retrieved by their ID
     *
     * @return list of {@link com.elderex.sdk.implementation.ElderexGeofence ElderexGeofence} objects
     */
    public final List<ElderexGeofence> findGeofencesByIds(List<String> ids) {
        try {
            if (geofenceDao == null) {
                geofenceDao = getDao(ElderexGeofence.class);
            }
            // Results come only from rows whose id is in ids. Ids with no saved geofence are
            // simply absent from the result.
            return geofenceDao.query(
                    geofenceDao.queryBuilder()
                            .where()
                            .in("id", ids)
                            .prepare()
            );
        } catch (SQLException e) {
            Logger.error(TAG, "findGeofencesByIds error while querying geofences by id", e);
        }
        // Returns null, not an empty list, when the query fails.
        return null;
    }

    /**
     * Get a list of all {@link com.elderex.sdk.implementation.ElderexBeaconRegion ElderexBeaconRegion} objects saved in the DB
     *
     * @return list of {@link com.elderex.sdk.implementation.ElderexBeaconRegion ElderexBeaconRegion} objects
     */
    public final List<ElderexBeaconRegion> listBeaconRegions() {
        try {
            if (beaconRegionDao == null) {
                beaconRegionDao = getDao(ElderexBeaconRegion.class);
            }
            return beaconRegionDao.queryForAll();
        } catch (SQLException e) {
            Logger.error(TAG, "listBeaconRegions error while querying all beacon regions", e);
        }
        return new ArrayList<ElderexBeaconRegion>();
    }

    /**
     * Get a list of specific {@link com.elderex.sdk.implementation.ElderexBeaconRegion ElderexBeaconRegion} objects saved in the DB retrieved by their IDs
     *
     * @return list of {@link com.elderex.sdk.implementation.ElderexBeaconRegion ElderexBeaconRegion} objects
     */
    public final List<ElderexBeaconRegion> findBeaconRegionsByIds(List<String> ids) {
        try {
            if (beaconRegionDao == null) {
                beaconRegionDao = getDao(ElderexBeaconRegion.class);
            }
            return beaconRegionDao.query(
                    beaconRegionDao.queryBuilder()
                            .where()
                            .in("id", ids)
                            .prepare()
            );
        } catch (SQLException e) {
            Logger.error(TAG, "findBeaconRegionsByIds error while querying beacon regions by id", e);
        }
        // Returns null, not an empty list, when the query fails.
        return null;
    }

    /**
     * Get the saved {@link com.elderex.sdk.area.Metadata Metadata} object (with required key) or
     * a new one one if it does not exist
     *
     * @param key the id of the desired {@link com.elderex.sdk.area.Metadata Metadata} object
     * @return the {@link com.elderex.sdk.area.Metadata Metadata} with required id
     */
    public final Metadata getMetadata(String key) {
        try {
            if (metadataDao == null) {
                metadataDao = getDao(Metadata.class);
            }
            // Metadata is keyed by its id column, and only the first match is used.
            Metadata metadata = metadataDao.queryForFirst(
                    metadataDao.queryBuilder()
                            .where()
                            .eq("id", key)
                            .prepare()
            );
            if (metadata != null) {
                return metadata;
            }
        } catch (SQLException ex) {
            Logger.error(TAG, "getMetadataForAreaKey failed", ex);
        }
        // The result is never null. A missing key or a failed query gives a new, unsaved Metadata
        // for that key, which is stored only if saveMetadata is called with it.
        return new Metadata(key);
    }

    /**
     * Deletes the beacon regions with the given ids, then saves the given beacon regions and the metadata.
     */
    public static final class BeaconRegionsUpdateCallable implements Callable {
        private final List beaconsToSave;
        private final List beaconIds;
        private DbHelper helper;
        private final Metadata metadata;
        public BeaconRegionsUpdateCallable(DbHelper helper, ArrayList beaconIds, ArrayList beaconsToSave, Metadata metadata) {
            this.helper = helper;
            this.beaconIds = beaconIds;
            this.beaconsToSave = beaconsToSave;
            this.metadata = metadata;
        }
        private Void cleanUpExpiredBeacons() throws Exception {
            // The expired regions are looked up by id first, so ids that match no stored region are skipped,
            // and the logged count is the number actually found.
            List<ElderexBeaconRegion> expiredBeacons = helper.findBeaconRegionsByIds(beaconIds);
            for (ElderexBeaconRegion beacon : expiredBeacons) {
                helper.deleteBeaconRegion(beacon);
            }
            Logger.d(TAG, "Deleted: " + expiredBeacons.size() + " expired beacons");
            for (Object itemToSave : beaconsToSave) {
                helper.saveBeaconRegion((ElderexBeaconRegion) itemToSave);
            }
            // Metadata is saved last, and only if every delete and save before it succeeded, since any
            // exception ends the call.
            helper.saveMetadata(metadata);
            return null;
        }
        @Override
        public final Object call() throws Exception {
            return cleanUpExpiredBeacons();
        }
    }

    /**
     * Deletes all stored beacon regions, then saves the given beacon regions and the metadata.
     */
    public static final class BeaconRegionsReplaceCallable implements Callable {
        private final List beaconsToSave;
        private DbHelper helper;
        private final Metadata metadata;
        public BeaconRegionsReplaceCallable(DbHelper helper, ArrayList beaconsToSave, Metadata metadata) {
            this.helper = helper;
            this.beaconsToSave = beaconsToSave;
            this.metadata = metadata;
        }
        private Void replaceAllBeacons() throws Exception {
            // Every stored region is deleted, including those about to be saved again; an empty save list
            // leaves the table empty.
            for (ElderexBeaconRegion beacon : helper.listBeaconRegions()) {
                helper.deleteBeaconRegion(beacon);
            }
            for (Object itemToSave : beaconsToSave) {
                helper.saveBeaconRegion((ElderexBeaconRegion) itemToSave);
            }
            // Metadata is written only after all regions are saved.
            helper.saveMetadata(metadata);
            return null;
        }
        @Override
        public final Object call() throws Exception {
            return replaceAllBeacons();
        }
    }

    /**
     * Deletes the geofences with the given ids, then saves the given geofences and the metadata.
     */
    public static final class GeofencesUpdateCallable implements Callable {
        private final List geofencesToSave;
        private final List geofenceIds;
        private DbHelper helper;
        private final Metadata metadata;
        public GeofencesUpdateCallable(DbHelper helper, ArrayList geofenceIds, ArrayList geofencesToSave, Metadata metadata) {
            this.helper = helper;
            this.geofenceIds = geofenceIds;
            this.geofencesToSave = geofencesToSave;
            this.metadata = metadata;
        }
        private Void cleanUpExpiredGeofences() throws Exception {
            // Geofences are looked up by id before deletion, so unknown ids are skipped, and the logged count
            // reflects the geofences found.
            List<ElderexGeofence> expiredGeofences = helper.findGeofencesByIds(geofenceIds);
            for (ElderexGeofence geofence : expiredGeofences) {
                helper.deleteGeofence(geofence);
            }
            Logger.d(TAG, "Deleted: " + expiredGeofences.size() + " expired geofences");
            for (Object itemToSave : geofencesToSave) {
                helper.saveGeofence((ElderexGeofence) itemToSave);
            }
            // Metadata is saved last and is skipped if any delete or save throws.
            helper.saveMetadata(metadata);
            return null;
        }
        @Override
        public final Object call() throws Exception {
            return cleanUpExpiredGeofences();
        }
    }

    /**
     * Deletes all stored geofences, then saves the given geofences and the metadata.
     */
    public static final class GeofencesReplaceCallable implements Callable {
        private final List geofencesToSave;
        private DbHelper helper;
        private final Metadata metadata;
        public GeofencesReplaceCallable(DbHelper helper, ArrayList geofencesToSave, Metadata metadata) {
            this.helper = helper;
            this.geofencesToSave = geofencesToSave;
            this.metadata = metadata;
        }
        private Void replaceAllGeofences() throws Exception {
            // Every stored geofence is removed before the new list is saved; an empty list clears them all.
            for (ElderexGeofence geofence : helper.listGeofences()) {
                helper.deleteGeofence(geofence);
            }
            for (Object itemToSave : geofencesToSave) {
                helper.saveGeofence((ElderexGeofence) itemToSave);
            }
            // Metadata is written only after all geofences are saved.
            helper.saveMetadata(metadata);
            return null;
        }
        @Override
        public final Object call() throws Exception {
            return replaceAllGeofences();
        }
    }
}
