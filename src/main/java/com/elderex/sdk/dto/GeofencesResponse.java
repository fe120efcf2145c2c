/*
 * Gson target for a geofence configuration reply, shaped like the beacon reply but with its list
 * under u_geofences.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Vector;

public class GeofencesResponse {
	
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
	 * Geofences.
	 */
	@SerializedName("u_geofences")
	public Vector<Geofence> u_geofences;
	
	@SerializedName("remove_ids")
	public Vector<String> remove_ids;
	
	/**
	 * Boxed Boolean: null when the key is absent, which differs from an explicit false.
	 */
	@SerializedName("success")
	public Boolean success;

	@Override
	public String toString(){
		// Nested objects and vectors print through their own toString.
		return String.format("(%s (query_params %s) (version \"%s\") (valid_until %s) (u_geofences %s) (remove_ids %s) (success %s))", 
				this.getClass().getName(), query_params, version, valid_until, u_geofences, remove_ids, success); 
	}
}
