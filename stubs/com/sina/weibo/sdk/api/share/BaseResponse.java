/*
 * Stand-in for the Weibo SDK's BaseResponse: the real SDK can't be had here. The answer to a
 * share, errCode one of WBConstants.ErrorCode.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

	public int errCode;
	public String transaction;
}
