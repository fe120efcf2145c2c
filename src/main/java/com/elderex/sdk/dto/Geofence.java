package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Packs Geofence response object.
 */
public class Geofence extends Area {

	@SerializedName("lat")
	public Double lat;

	@SerializedName("lng")
	public Double lng;

	/**
	 * Radius in kilometres.
	 */
	@SerializedName("radius")
	public Double radius;
}
