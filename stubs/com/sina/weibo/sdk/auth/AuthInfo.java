/*
 * Stand-in for the Weibo SDK's AuthInfo: the real SDK can't be had here. Holds the app key,
 * redirect url and scope of a sign-in; the stand-in signs
 * in and shares without them.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	Context context;
	String appKey;
	String redirectUrl;
	String scope;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.context = context.getApplicationContext();
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
