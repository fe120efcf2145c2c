/*
 * Weekly hours and breaks both reuse Week; specific_days is typed Object, so Gson fills it with
 * generic maps, lists or primitives.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Schedule {

	@SerializedName("week")
	public Week week;

	@SerializedName("breaks")
	public Week breaks;

	@SerializedName("specific_days")
	public Object specific_days;

	@Override
	public String toString() {
		return String.format("(%s (week %s) (breaks %s) (specific_days %s))", this.getClass().getName(), week, breaks,
				specific_days);
	}

}
