/*
 * Stand-in for the Weibo SDK's ErrorInfo model: the real SDK can't be had here. Read from an
 * open-API error JSON; null when the text is not such JSON.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {

	public String error;
	public String error_code;

	public static ErrorInfo parse(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject jo = new JSONObject(json);
			ErrorInfo info = new ErrorInfo();
			info.error = jo.optString("error", "");
			info.error_code = jo.optString("error_code", "");
			return info;
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return "error: " + error + ", error_code: " + error_code;
	}
}
