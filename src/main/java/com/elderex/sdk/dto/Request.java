package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Packs Request object used as query_params in response object.
 */
public class Request {

	/**
	 * API version used for the request.
	 */
	@SerializedName("api_version")
	public String api_version;
	
	/**
	 * Namespace name.
	 */
	@SerializedName("namespace")
	public String namespace;
	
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
	
	/**
	 * Radius
	 */
	@SerializedName("radius")
	public Double radius;

	/**
	 * lat, lng and radius are boxed Doubles. They stay null when absent and print unquoted as
	 * null.
	 */
	@Override
	public String toString() {
		return String.format("(%s (api_version \"%s\") (namespace \"%s\") (lat %s) (lng %s) (radius %s))", 
				this.getClass().getName(), api_version, namespace, lat, lng, radius); 
	}
}
