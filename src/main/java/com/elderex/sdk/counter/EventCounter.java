/*
 * ORMLite entity for a per-rule event counter, identified by area key, area id, rule id and event
 * type, which the persistor matches on. It holds the current count, optional count and period
 * bounds, and a foreign collection of EventTime rows recording when counted events happened. Each
 * bound getter reports a stored value at or below zero as 0, and the persistor treats a 0 maximum
 * count as no cap.
 */
package com.elderex.sdk.counter;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EventCounter")
public class EventCounter {

	/**
	 * Assigned by the database on insert, so a counter built in code has 0 here until it is saved.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	protected int id;

	@DatabaseField(columnName = "areaKey")
	protected String areaKey;

	@DatabaseField(columnName = "areaId")
	protected String areaId;

	@DatabaseField(columnName = "ruleId")
	protected String ruleId;

	/**
	 * Stored in the eventType column, and the persistor's queries match on that column name, not
	 * on this field name.
	 */
	@DatabaseField(columnName = "eventType")
	protected int event;

	@DatabaseField(columnName = "counter")
	protected int counter;

	@DatabaseField(columnName = "minimumEventCount")
	protected int minimumEventCount;

	@DatabaseField(columnName = "maximumEventCount")
	protected int maximumEventCount;

	@DatabaseField(columnName = "minimumEventsPeriod")
	protected int minimumEventsPeriod;

	@DatabaseField(columnName = "maximumEventsPeriod")
	protected int maximumEventsPeriod;

	/**
	 * Null on an instance built in code until the persistor attaches an empty collection through
	 * the DAO, and addHistoryEntry and removeHistoryEntry need it set.
	 */
	@ForeignCollectionField()
	protected ForeignCollection<EventTime> history;

	public String getAreaKey() {
		return areaKey;
	}

	public void setAreaKey(String areaKey) {
		this.areaKey = areaKey;
	}

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public final String getRuleId() {
		return ruleId;
	}

	public final void setRuleId(final String ruleId) {
		this.ruleId = ruleId;
	}

	public int getEventType() {
		return event;
	}

	public void setEventType(int event) {
		this.event = event;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public final int getMinimumEventCount() {
		// A negative stored value reads as 0, so a stored -5 returns 0 and callers see only 0 or a
		// positive bound.
		if (minimumEventCount <= 0) {
			return 0;
		} else {
			return minimumEventCount;
		}
	}

	public final void setMinimumEventCount(int minimumEventCount) {
		this.minimumEventCount = minimumEventCount;
	}

	public final int getMinimumEventsPeriod() {
		if (minimumEventsPeriod <= 0){
			return 0;
		} else {
			return minimumEventsPeriod;
		}
	}

	public final void setMinimumEventsPeriod(int minimumEventsPeriod) {
		this.minimumEventsPeriod = minimumEventsPeriod;
	}

	public final int getMaximumEventCount() {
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

	public final ForeignCollection<EventTime> getHistory() {
		return history;
	}

	public final void addHistoryEntry(final EventTime eventTime) {
		// Adding to an ORMLite foreign collection also inserts the EventTime row into its table.
		history.add(eventTime);
	}

	public final void removeHistoryEntry(final EventTime eventTime) {
		history.remove(eventTime);
	}
}
