/*
 * Pairs one Rule with its Action under an id; toString nests their own printouts, or null for a
 * missing part.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Packs RuleAction object.
 */
public class RuleAction {

	@SerializedName("id")
	public String id;
	
	@SerializedName("rule")
	public Rule rule;
	
	@SerializedName("action")
	public Action action;

	@Override
	public String toString() {
		return String.format("(%s (id \"%s\") (rule %s) (action %s))", 
				this.getClass().getName(), id, rule, action); 
	}
	
}
