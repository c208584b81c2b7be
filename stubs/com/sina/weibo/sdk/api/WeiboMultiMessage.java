/*
 * Stand-in for the Weibo SDK's WeiboMultiMessage: the real SDK can't be had here. The message of
 * a share; the tree sends a web page.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public WebpageObject mediaObject;
}
