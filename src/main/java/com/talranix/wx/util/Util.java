/*
 * Turns a Bitmap into JPEG bytes for WeChat sharing thumbnails.
 */
package com.talranix.wx.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * 微信分享工具类
 */
public class Util {

	/**
	 * Bitmap转为字节数组(JPEG)，用作微信分享的缩略图，微信要求缩略图小于32K
	 * 
	 * @param bmp
	 *            图片
	 * @param needRecycle
	 *            转换后是否回收图片
	 * @return
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Quality is fixed at 85 and the resulting size is not checked here. Compressing before
		// recycle matters, because a recycled bitmap can no longer be compressed.
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
