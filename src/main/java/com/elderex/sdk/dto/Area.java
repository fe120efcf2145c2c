package com.elderex.sdk.dto;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Vector;

/**
 * Packs Area response object.
 */
public class Area {

	/**
	 * Area id
	 */
	@SerializedName("id")
	public String id;
	
	/**
	 * Group id of this area.
	 */
	@SerializedName("group_id")
	public String group_id;
	
	/**
	 * Area name
	 */
	@SerializedName("name")
	public String name;
	
	/**
	 * Area address
	 */
	@SerializedName("address")
	public String address;
	
	/**
	 * Start date.
	 */
	@SerializedName("start")
	public Date start;
	
	/**
	 * End date.
	 */
	@SerializedName("end")
	public Date end;
	
	/**
	 * Object describing the timezone.
	 */
	@SerializedName("timezone")
	public JsonObject timezone;
	
	/**
	 * Object describing the opening hours.
	 */
	@SerializedName("opening_hours")
	public JsonObject opening_hours;
	
	/**
	 * The date of the latest update of this item.
	 */
	@SerializedName("updated_at")
	public Date updated_at;
	
	/**
	 * Rules associated to this area
	 */
	@SerializedName("rules_actions")
	public Vector<RuleAction> rules_actions;

	@Override
	public String toString() {
		// A missing string field prints as "null" in quotes. Dates, the two JsonObjects and the
		// Vector print unquoted through their own toString. The Vector prints as [a, b].
		return String.format("(%s (id \"%s\") (group_id \"%s\") (name \"%s\") (address \"%s\") (start %s) (end %s) (timezone %s) (opening_hours %s) (updated_at %s) (rules_actions %s))", 
				this.getClass().getName(), id, group_id, name, address, start, end, timezone, opening_hours, updated_at, rules_actions); 
	}
	
}
