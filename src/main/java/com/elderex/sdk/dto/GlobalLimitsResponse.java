package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Packs the application limits response. A missing key leaves its field null.
 */
public class GlobalLimitsResponse {

	@SerializedName("max_events")
	public Integer max_events;

	@SerializedName("max_events_period")
	public Integer max_events_period;

	/**
	 * Minimum interval between two events, in seconds.
	 */
	@SerializedName("min_interval")
	public Integer min_interval;
}
