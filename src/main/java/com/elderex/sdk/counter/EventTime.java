/*
 * One timestamped history row in the EventTime table. Each public constructor fills exactly one of
 * three foreign links, to a per-rule, group or global counter, and leaves the other two null.
 * foreignAutoRefresh loads the linked counter when a row is read.
 */
package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EventTime")
public class EventTime {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "counterId")
	private EventCounter counter;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "groupId")
	private EventGroupCounter groupCounter;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "globalId")
	private GlobalLimitsCounter globalCounter;

	@DatabaseField(columnName = "timestamp")
	long timestamp;

	/**
	 * Package-private no-argument constructor that ORMLite uses to build the rows it reads.
	 */
	EventTime(){
	}

	public EventTime(EventCounter counter, long timestamp) {
		this.counter = counter;
		this.timestamp = timestamp;
	}

	public EventTime(EventGroupCounter groupCounter, long timestamp) {
		this.groupCounter = groupCounter;
		this.timestamp = timestamp;
	}

	public EventTime(GlobalLimitsCounter counter, long timestamp) {
		this.globalCounter = counter;
		this.timestamp = timestamp;
	}
}
