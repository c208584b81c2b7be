/*
 * Stand-in for the WeChat SDK's WXMediaMessage: the real SDK can't be had here. The message of a
 * share: title, description, thumbnail bytes and the linked page.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
