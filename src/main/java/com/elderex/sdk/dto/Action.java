package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Packs Action response object.
 */
public class Action {

	/**
	 * Custom notification message.
	 */
	@SerializedName("notify_user")
	public String notify_user; 
	
	/**
	 * Custom payload message sent to the server.
	 */
	@SerializedName("notify_server")
	public String notify_server;
	
	/**
	 * URL to open.
	 */
	@SerializedName("open_url")
	public String open_url;
	
	/**
	 * Bookmark key to open.
	 */
	@SerializedName("open_pbk")
	public String open_pbk;
	
	/**
	 * Deep link to open.
	 */
	@SerializedName("open_deep_link")
	public String open_deep_link;
	
	/**
	 * Each field is wrapped in quotes, so a missing field prints as "null". That looks the same as
	 * a field whose text is null.
	 */
	@Override
	public String toString() {
		return String.format("(%s (notify_user \"%s\") (notify_server \"%s\") (open_url \"%s\") (open_pbk \"%s\") (open_deep_link \"%s\"))", 
				this.getClass().getName(), notify_user, notify_server, open_url, open_pbk, open_deep_link); 
	}
	
}
