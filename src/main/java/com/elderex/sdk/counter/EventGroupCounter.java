/*
 * Extends EventCounter with a group id and group-level count and period bounds, stored in its own
 * EventGroupCounter table. The persistor looks rows up by area key, event type and group id, so
 * the inherited area id and rule id are not part of that key. The overrides only make the
 * inherited accessors final, and they read and write the same fields as before.
 */
package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EventGroupCounter")
public class EventGroupCounter extends EventCounter {

	/**
	 * Public and without accessors, because the group persistor reads it directly to build its
	 * lookup query.
	 */
	@DatabaseField(columnName = "groupId")
	public String groupId;

	@DatabaseField(columnName = "minimumGroupEventCount")
	protected int minimumGroupEventCount;

	@DatabaseField(columnName = "maximumGroupEventCount")
	protected int maximumGroupEventCount;

	@DatabaseField(columnName = "minimumGroupEventsPeriod")
	protected int minimumGroupEventsPeriod;

	@DatabaseField(columnName = "maximumGroupEventsPeriod")
	protected int maximumGroupEventsPeriod;

	@Override
	public final String getAreaKey() {
		return areaKey;
	}

	@Override
	public final void setAreaKey(String areaKey) {
		this.areaKey = areaKey;
	}

	@Override
	public final String getAreaId() {
		return areaId;
	}

	@Override
	public final void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	@Override
	public final int getEventType() {
		return event;
	}

	@Override
	public final void setEventType(int event) {
		this.event = event;
	}

	@Override
	public final int getCounter() {
		return counter;
	}

	@Override
	public final void setCounter(int counter) {
		this.counter = counter;
	}

	/**
	 * Like the other group bound getters here, a stored value at or below zero reads as 0.
	 */
	public final int getMinimumGroupEventCount() {
		if (minimumGroupEventCount <= 0) {
			return 0;
		} else {
			return minimumGroupEventCount;
		}
	}

	public final void setMinimumGroupEventCount(int minimumGroupEventCount) {
		this.minimumGroupEventCount = minimumGroupEventCount;
	}

	public final int getMinimumGroupEventsPeriod() {
		if (minimumGroupEventsPeriod <= 0){
			return 0;
		} else {
			return minimumGroupEventsPeriod;
		}
	}

	public final void setMinimumGroupEventsPeriod(int minimumGroupEventsPeriod) {
		this.minimumGroupEventsPeriod = minimumGroupEventsPeriod;
	}

	/**
	 * The group persistor treats a 0 result as no cap, so a stored -1 lets increments go on
	 * without limit.
	 */
	public final int getMaximumGroupEventCount() {
		if (maximumGroupEventCount <= 0) {
			return 0;
		} else {
			return maximumGroupEventCount;
		}
	}

	public final void setMaximumGroupEventCount(int maxNumberOfEvents) {
		this.maximumGroupEventCount = maxNumberOfEvents;
	}

	public final int getMaximumGroupEventsPeriod() {
		if (maximumGroupEventsPeriod <= 0){
			return 0;
		} else {
			return maximumGroupEventsPeriod;
		}
	}

	public final void setMaximumGroupEventsPeriod(int eventsPeriod) {
		this.maximumGroupEventsPeriod = eventsPeriod;
	}

}
