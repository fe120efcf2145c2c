package com.elderex.sdk.counter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Table that DbHelper creates, drops and clears with the other counters.
 */
@DatabaseTable(tableName = "ElderexNotificationsCounter")
public class ElderexNotificationsCounter {

	@DatabaseField(columnName = "id", generatedId = true)
	protected int id;
}
