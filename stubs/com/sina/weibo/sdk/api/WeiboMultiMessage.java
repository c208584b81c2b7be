package com.sina.weibo.sdk.api;

/**
 * Stand-in for the Weibo SDK's WeiboMultiMessage: the real SDK can't be had here. The message of
 * a share; the tree sends a web page.
 */
public class WeiboMultiMessage {

	public WebpageObject mediaObject;
}
