/*
 * Stand-in for the Weibo SDK's ImageObject: the real SDK can't be had here. The picture of a
 * post.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

	public Bitmap image;

	public void setImageObject(Bitmap bitmap) {
		image = bitmap;
	}
}
