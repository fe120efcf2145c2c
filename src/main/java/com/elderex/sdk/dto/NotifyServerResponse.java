/*
 * Gson target for the server's reply to a notification, carrying a version, a decision string and
 * the same user-notify and open-target fields an Action has.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class NotifyServerResponse {

	@SerializedName("version")
	public String version;

	@SerializedName("decision")
	public String decision;

	@SerializedName("notify_user")
	public String notify_user;

	@SerializedName("open_url")
	public String open_url;

	@SerializedName("open_pbk")
	public String open_pbk;

	@SerializedName("open_deep_link")
	public String open_deep_link;

	@Override
	public String toString() {
		// Every field is quoted, so a missing one shows as "null".
		return String
				.format("(%s (version \"%s\") (decision \"%s\") (notify_user \"%s\") (open_url \"%s\") (open_pbk \"%s\") (open_deep_link \"%s\"))",
						this.getClass().getName(), version, decision, notify_user,
						open_url, open_pbk, open_deep_link);
	}

}
