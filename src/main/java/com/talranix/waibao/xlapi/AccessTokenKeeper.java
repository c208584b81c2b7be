/*
 * Stores the Weibo OAuth uid and access token in one private SharedPreferences file and rebuilds
 * an Oauth2AccessToken from them. The write and read methods share the file name and the "uid" and
 * "access_token" keys, so a change to either key must be made in both.
 */
package com.talranix.waibao.xlapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 微博授权Token的保存与读取(SharedPreferences)
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

	/**
	 * 保存Token
	 */
	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// commit() writes synchronously before returning, so a read made right after sees the new
		// values.
		pref.edit().putString("uid", token.getUid())
				.putString("access_token", token.getToken()).commit();
	}

	/**
	 * 读取Token，没有保存过时Token为空
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Bundle bundle = new Bundle();
		// A missing key reads as an empty string, so parseAccessToken always gets a bundle holding
		// both keys.
		bundle.putString("uid", pref.getString("uid", ""));
		bundle.putString("access_token", pref.getString("access_token", ""));
		return Oauth2AccessToken.parseAccessToken(bundle);
	}
}
