/*
 * Maps the seven day keys sun through sat to one Interval each; a day absent from the JSON stays
 * null and toString prints it as null.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Week {

	@SerializedName("sun")
	public Interval sun;

	@SerializedName("mon")
	public Interval mon;

	@SerializedName("tue")
	public Interval tue;

	@SerializedName("wed")
	public Interval wed;

	@SerializedName("thu")
	public Interval thu;

	@SerializedName("fri")
	public Interval fri;

	@SerializedName("sat")
	public Interval sat;

	@Override
	public String toString() {
		return String
				.format("(%s (sun %s) (mon %s) (tue %s) (wed %s) (thu %s) (fri %s) (sat %s))",
						this.getClass().getName(), sun, mon, tue, wed, thu, fri, sat);
	}

}
