/*
 * ORMLite-mapped row holding a counter value keyed by globalId, which defaults to 1, with the two
 * maximum fields defaulting to zero.
 */
package com.elderex.sdk.obfuscated;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "GlobalLimitsCounter")
public class GlobalLimitsCounter{
	/**
	 * globalId is a plain column rather than an id column, and LimitsManager finds stored rows by
	 * matching it.
	 */
	@DatabaseField(columnName = "globalId")
	public int globalId = 1;
    @DatabaseField(columnName = "counter")
    public int counter=0;

    @DatabaseField(columnName = "maximumEventCount")
    private int maximumEventCount = 0;
    @DatabaseField(columnName = "maximumEventsPeriod")
    private int maximumEventsPeriod = 0;
}
