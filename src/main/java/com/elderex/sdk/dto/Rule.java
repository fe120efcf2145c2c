package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Packs Rule object.
 */
public class Rule {

	/**
	 * Event that triggers the rule.
	 */
	@SerializedName("trigger")
	public String trigger;
	
	/**
	 * Every rule field is a String, including numbers and the flags under_global_counter and
	 * use_rule_max_medium_far. Readers must parse them, and a missing key leaves null.
	 */
	@SerializedName("priority")
	public String priority;
	
	/**
	 * The minimum number of events required by the rule to be triggered.
	 */
	@SerializedName("min_events")
	public String min_events;
	
	/**
	 * The maximum number of repetitions of individual event triggers allowed for the rule.
	 */
	@SerializedName("max_events")
	public String max_events;
	
	/**
	 * Time period within which individual event triggers can be sent.
	 */
	@SerializedName("max_events_period")
	public String max_events_period;
	
	/**
	 * Time period that must elapse between individual event triggers.
	 */
	@SerializedName("min_events_period")
	public String min_events_period;
	
	/**
	 * Global event counting: minimum number of events (within all areas in this rule) required by the rule to be triggered.
	 */
	@SerializedName("min_group_events")
	public String min_group_events;
	
	/**
	 * Global event counting: maximum number of repetitions of individual event triggers (within all areas in this rule) allowed for the rule.
	 */
	@SerializedName("max_group_events")
	public String max_group_events;
	
	/**
	 * Minimum time period between any two triggers in any areas in this rule.
	 */
	@SerializedName("min_group_events_period")
	public String min_group_events_period;
	
	/**
	 * Maximum time period within which triggers in any areas in this rule can be sent.
	 */
	@SerializedName("max_group_events_period")
	public String max_group_events_period;
	
	/**
	 * Interval after a trigger when no action can be performed.
	 */
	@SerializedName("latch_time")
	public String latch_time;
	
	/**
	 * Proximity threshold for the individual rule triggers.
	 */
	@SerializedName("proximity")
	public String proximity;
	
	/**
	 * Exit proximity threshold for the individual rule triggers.
	 */
	@SerializedName("proximity_end")
	public String proximity_end;
	
	/**
	 * Whether this rule is bound by the global counting.
	 */
	@SerializedName("under_global_counter")
	public String under_global_counter;
	
	/**
	 * Maximum distance for proximity threshold medium or far.
	 */
	@SerializedName("max_distance_medium_far")
	public String max_distance_medium_far;
	
	/**
	 * Whether this rule uses its own max_distance_medium_far value
	 * for the distance threshold or the global setting.
	 */
	@SerializedName("use_rule_max_medium_far")
	public String use_rule_max_medium_far;
	
	/**
	 * There are sixteen fields, and their argument order must match the placeholders exactly.
	 * Otherwise the labels show the wrong values without any error. Every value is quoted, so an
	 * absent field prints as "null".
	 */
	@Override
	public String toString() {
		return String.format("(%s (trigger \"%s\") (priority \"%s\") (min_events \"%s\") (max_events \"%s\") (max_events_period \"%s\") (min_events_period \"%s\") (min_group_events \"%s\") (max_group_events \"%s\") (min_group_events_period \"%s\") (max_group_events_period \"%s\") (latch_time \"%s\") (proximity \"%s\") (proximity_end \"%s\") (under_global_counter \"%s\") (max_distance_medium_far \"%s\") (use_rule_max_medium_far \"%s\"))", 
				this.getClass().getName(), trigger, priority, min_events, max_events, max_events_period, min_events_period, min_group_events, max_group_events, min_group_events_period, max_group_events_period, latch_time, proximity, proximity_end, under_global_counter, max_distance_medium_far, use_rule_max_medium_far); 
	}
	
}
