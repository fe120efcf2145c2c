/*
 * ORMLite entity for a counter with a global event cap, an optional period, a minimum interval and
 * the timestamp of the last event, plus EventTime history linked through the globalId column. The
 * constructor sets globalId to 1, and sets each bound and the last timestamp to 0.
 */
package com.elderex.sdk.counter;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "GlobalLimitsCounter")
public class GlobalLimitsCounter {

	@DatabaseField(columnName = "id", generatedId = true)
	protected transient long id;

	@DatabaseField(columnName = "globalId")
	protected int globalId;

	@DatabaseField(columnName = "counter")
	protected int counter;

	@DatabaseField(columnName = "maximumEventCount")
	protected int maximumEventCount;

	@DatabaseField(columnName = "minInterval")
	protected int minInterval;
	
	@DatabaseField(columnName = "lastEventTimestamp")
	protected long mLastEventTimestamp;

	@DatabaseField(columnName = "maximumEventsPeriod")
	protected int maximumEventsPeriod;

	/**
	 * Null until ORMLite fills it on read or a caller assigns one. Entries built with the
	 * GlobalLimitsCounter constructor of EventTime belong here.
	 */
	@ForeignCollectionField()
	protected ForeignCollection<EventTime> history;

	public GlobalLimitsCounter(){
		globalId = 1;
		maximumEventCount = 0;
		maximumEventsPeriod = 0;
		minInterval = 0;
		mLastEventTimestamp = 0;
	}
	
	public final long getLastEventTimestamp() {
		return mLastEventTimestamp;
	}

	public final void setLastEventTimestamp(long lastEventTimestamp) {
		mLastEventTimestamp = lastEventTimestamp;
	}

	public final int getGlobalId() {
		return globalId;
	}

	public final int getCounter() {
		return counter;
	}

	public final void setCounter(int counter) {
		this.counter = counter;
	}

	public final int getMaximumEventCount() {
		// A value at or below zero reads as 0, so a stored -3 returns 0.
		if (maximumEventCount <= 0) {
			return 0;
		} else {
			return maximumEventCount;
		}
	}

	public final void setMaximumEventCount(int maxNumberOfEvents) {
		this.maximumEventCount = maxNumberOfEvents;
	}

	public final int getMaximumEventsPeriod() {
		if (maximumEventsPeriod <= 0){
			return 0;
		} else {
			return maximumEventsPeriod;
		}
	}

	public final void setMaximumEventsPeriod(int eventsPeriod) {
		this.maximumEventsPeriod = eventsPeriod;
	}

	public final void setMinInterval(int minInterval) {
		this.minInterval = minInterval;
	}

	public final ForeignCollection<EventTime> getHistory() {
		return history;
	}
}
