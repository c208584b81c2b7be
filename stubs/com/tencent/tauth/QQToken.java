/*
 * Stand-in for the QQ Connect SDK's token holder: the real SDK can't be had here. Holds the
 * openid and access token of the local account that the stand-in Tencent signed in.
 */
package com.tencent.tauth;

public class QQToken {

	String openId;
	String accessToken;

	public String getOpenId() {
		return openId;
	}
}
