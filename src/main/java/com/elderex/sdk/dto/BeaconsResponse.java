/*
 * Gson target for a beacon configuration reply: the echoed query parameters, a version, a validity
 * date, the beacon regions and a list of id strings under remove_ids.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Vector;

/**
 * Packs BeaconsResponse response object.
 */
public class BeaconsResponse {

	/**
	 * Query parameters used in the request.
	 */
	@SerializedName("query_params")
	public Request query_params;
	
	/**
	 * Configuration version covered by this response.
	 */
	@SerializedName("version")
	public String version;
	
	@SerializedName("valid_until")
	public Date valid_until;
	
	/**
	 * Beacon regions.
	 */
	@SerializedName("u_beacons")
	public Vector<BeaconRegion> u_beacons;
	
	@SerializedName("remove_ids")
	public Vector<String> remove_ids;
	
	/**
	 * Boxed, so a reply without this key leaves null, which differs from an explicit false.
	 */
	@SerializedName("success")
	public Boolean success;
	
	@Override
	public String toString(){
		return String.format("(%s (query_params %s) (version \"%s\") (valid_until %s) (u_beacons %s) (remove_ids %s) (success %s))", 
				this.getClass().getName(), query_params, version, valid_until, u_beacons, remove_ids, success); 
	}
}
