/*
 * Stand-in for the Weibo SDK's Oauth2AccessToken: the real SDK can't be had here. Read from the
 * bundle that sign-in hands over (keys "uid", "access_token").
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {

	private String uid;
	private String token;

	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken accessToken = new Oauth2AccessToken();
		accessToken.uid = bundle.getString("uid");
		accessToken.token = bundle.getString("access_token");
		return accessToken;
	}

	public boolean isSessionValid() {
		return token != null && token.length() != 0;
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}
}
