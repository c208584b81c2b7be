/*
 * Stand-in for the WeChat SDK's WXWebpageObject: the real SDK can't be had here. The web page
 * that a shared message links to.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {

	public String webpageUrl;
}
