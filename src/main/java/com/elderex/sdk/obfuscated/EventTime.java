/*
 * ORMLite-mapped row storing one event timestamp, linked by foreign key to either an EventCounter
 * or a GlobalLimitsCounter; each constructor sets only one of the two links and leaves the other
 * null.
 */
package com.elderex.sdk.obfuscated;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.counter.EventCounter;

/**
 * Timestamp of an event recorded for an {@link com.elderex.sdk.counter.EventCounter} or a {@link GlobalLimitsCounter}
 */
@DatabaseTable(tableName = "EventTime")
public class EventTime {
    @DatabaseField(columnName = "timestamp")
    public long timestamp;
    /**
     * With foreignAutoRefresh, ORMLite loads the referenced counter's fields when this row is
     * queried, not just its id.
     */
    @DatabaseField(columnName = "counterId", foreign = true, foreignAutoRefresh = true)
    private EventCounter eventCounter;
    @DatabaseField(columnName = "globalId", foreign = true, foreignAutoRefresh = true)
    private GlobalLimitsCounter globalCounter;
	
	/**
	 * No-argument constructor for ORMLite, which uses it to create instances when reading rows.
	 */
	EventTime() {}
	
	public EventTime(EventCounter eventCounter, long timestamp) {
		this.eventCounter = eventCounter;
		this.timestamp = timestamp;
	}

	public EventTime(GlobalLimitsCounter globalCounter, long timestamp) {
		this.globalCounter = globalCounter;
		this.timestamp = timestamp;
	}


}
