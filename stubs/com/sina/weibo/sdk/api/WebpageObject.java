/*
 * Stand-in for the Weibo SDK's WebpageObject: the real SDK can't be had here. A shared web page
 * with its title, description, thumbnail and link.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {

	public String identify;
	public String title;
	public String description;
	public Bitmap thumbImage;
	public String actionUrl;
	public String defaultText;

	public void setThumbImage(Bitmap bitmap) {
		thumbImage = bitmap;
	}
}
