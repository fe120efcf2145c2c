/*
 * Holds one beacon region as Gson reads it from JSON; it inherits every Area field and adds the
 * beacon identity, its position and two more strings, each mapped by its serialized name.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Packs BeaconRegion response object.
 */
public class BeaconRegion extends Area {

	/**
	 * Beacon UUID.
	 */
	@SerializedName("proximity_uid")
	public String proximity_uid;
	
	/**
	 * Beacon major.
	 */
	@SerializedName("major")
	public String major;
	
	/**
	 * Beacon minor.
	 */
	@SerializedName("minor")
	public String minor;
	
	/**
	 * Latitude coordinate.
	 */
	@SerializedName("lat")
	public Double lat;
	
	/**
	 * Longitude coordinate.
	 */
	@SerializedName("lng")
	public Double lng;
	
	@SerializedName("serial_number")
	public String serial_number;
	
	@SerializedName("shared_secret")
	public String shared_secret;
	
	@Override
	public String toString() {
		// Repeats every Area field before its own, so any field added to Area must be added here
		// too; a null string prints as "null" inside quotes.
		return String.format("(%s (id \"%s\") (group_id \"%s\") (name \"%s\") (address \"%s\") (start %s) (end %s) (timezone %s) (opening_hours %s) (updated_at %s) (rules_actions %s) (proximity_uid \"%s\") (major \"%s\") (minor \"%s\") (lat %s) (lng %s) (serial_number \"%s\") (shared_secret \"%s\"))", 
				this.getClass().getName(), id, group_id, name, address, start, end, timezone, opening_hours, updated_at, rules_actions, proximity_uid, major, minor, lat, lng, serial_number, shared_secret); 
	}
	
	
}
