/*
 * Timezone description read by Gson; offset, utc_offset and dst are boxed, so each stays null when
 * the JSON lacks it instead of becoming zero or false.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Timezone {

	@SerializedName("zone")
	public String zone;

	@SerializedName("title")
	public String title;

	@SerializedName("offset")
	public Integer offset;

	@SerializedName("utc_offset")
	public Integer utc_offset;

	@SerializedName("dst")
	public Boolean dst;

	@Override
	public String toString() {
		return String.format("(%s (zone \"%s\") (title \"%s\") (offset %s) (utc_offset %s) (dst %s))",
				this.getClass().getName(), zone, title, offset, utc_offset, dst);
	}

}
