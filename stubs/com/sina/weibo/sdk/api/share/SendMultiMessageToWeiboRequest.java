/*
 * Stand-in for the Weibo SDK's SendMultiMessageToWeiboRequest: the real SDK can't be had here. A
 * share request; its transaction comes back in the answer.
 */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest {

	public String transaction;
	public WeiboMultiMessage multiMessage;
}
