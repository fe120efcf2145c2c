/*
 * Holds one day's open and close times as the raw JSON strings; no time parsing happens here.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Interval {

	/**
	 * Day opening time
	 */
	@SerializedName("open")
	public String open;

	/**
	 * Day closing time
	 */
	@SerializedName("close")
	public String close;

	@Override
	public String toString() {
		return String.format("(%s (open \"%s\") (close \"%s\"))", this.getClass().getName(), open, close);
	}

}
