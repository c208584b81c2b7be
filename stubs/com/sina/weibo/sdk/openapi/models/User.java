/*
 * Stand-in for the Weibo SDK's User model: the real SDK can't be had here. Read from the JSON of
 * users/show; null when the text is not such JSON.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	public String screen_name;
	public String gender;
	public String profile_image_url;
	public String avatar_large;
	public String avatar_hd;

	public static User parse(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			User user = new User();
			user.screen_name = jo.optString("screen_name", "");
			user.gender = jo.optString("gender", "");
			user.profile_image_url = jo.optString("profile_image_url", "");
			user.avatar_large = jo.optString("avatar_large", "");
			user.avatar_hd = jo.optString("avatar_hd", "");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
