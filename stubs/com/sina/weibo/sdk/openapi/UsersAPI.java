/*
 * Stand-in for the Weibo SDK's UsersAPI (users/show): the real SDK can't be had here. Answers,
 * later on the main looper, with the profile of the local account: a screen name made from the
 * uid, gender "n" (unknown) and no avatar.
 */
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
	}

	public void show(long uid, final RequestListener listener) {
		final JSONObject jo = new JSONObject();
		try {
			jo.put("id", uid);
			jo.put("screen_name", "微博用户" + uid);
			jo.put("gender", "n");
			jo.put("profile_image_url", "");
			jo.put("avatar_large", "");
			jo.put("avatar_hd", "");
		} catch (JSONException e) {
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(jo.toString());
			}
		});
	}
}
