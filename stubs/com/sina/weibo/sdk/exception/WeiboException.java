/*
 * Stand-in for the Weibo SDK's WeiboException: the real SDK can't be had here. The error type of
 * the auth and request listeners.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
