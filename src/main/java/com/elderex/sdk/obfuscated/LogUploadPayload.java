/*
 * Holds a device udid and an array of log items, which Gson writes under the JSON keys "udid" and
 * "logs".
 */
package com.elderex.sdk.obfuscated;

import com.google.gson.annotations.SerializedName;
import com.elderex.sdk.log.LogItem;

public final class LogUploadPayload {
	@SerializedName("logs")
	private LogItem[] logs;

	@SerializedName("udid")
	private String udid;

	public LogUploadPayload(String udid, LogItem[] logs) {
		this.logs = logs;
		this.udid = udid;
	}
}
