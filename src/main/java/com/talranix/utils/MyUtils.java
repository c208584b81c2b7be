/*
 * Small, stateless helpers shared through a lazily created singleton, for UI feedback, unit
 * conversion, file locations, dates, bitmaps and hashing. saveBitmap builds on getCache and MD5 to
 * place each image under cache/images with a hashed, time-based name.
 */
package com.talranix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 常用工具
 */
public class MyUtils {
	private static MyUtils myUtils;

	public static synchronized MyUtils getInstance() {
		if (myUtils == null) {
			myUtils = new MyUtils();
		}
		return myUtils;
	}

	public void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public int dp2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 隐藏软键盘 */
	public void setKeyBoardGone(Context context, View... views) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		for (View v : views) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * 缓存文件 dir/name（目录会被建好，文件不一定存在）。
	 * isFiles 为 true 时放在应用的 files 目录，false 时放在 cache 目录，同名的两个文件互不影响。
	 */
	public File getCache(Context context, String dir, String name, boolean isFiles) {
		File folder = new File(isFiles ? context.getFilesDir() : context.getCacheDir(), dir);
		folder.mkdirs();
		return new File(folder, name);
	}

	/** 设备标识 */
	public String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** 当前时间，按 pattern 格式化 */
	public String getTime24(String pattern, Locale locale) {
		return new SimpleDateFormat(pattern, locale).format(new Date());
	}

	/**
	 * 把 pattern 格式的 time 转为 "yyyy-MM-dd"（isTime 为 true 时为 "yyyy-MM-dd HH:mm:ss"），无法解析时返回 ""
	 */
	public String parseTime(String pattern, String time, boolean isTime) {
		try {
			Date date = new SimpleDateFormat(pattern, Locale.CHINA).parse(time);
			return new SimpleDateFormat(isTime ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.CHINA).format(date);
		} catch (Exception e) {
			return "";
		}
	}

	/** 按要求的宽高算出缩小比例，图片无法读取时返回 null */
	public BitmapFactory.Options reduceBitmap(int width, int height, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int inSampleSize = 1;
		// Doubles the sample size while both halved dimensions still reach the request. A
		// 4000x3000 image asked for at 800x600 goes 1, 2, 4 and stops because 4000 / 8 = 500 <
		// 800, so it decodes at 1000x750.
		while (options.outWidth / (inSampleSize * 2) >= width && options.outHeight / (inSampleSize * 2) >= height) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		// Switched back off so the returned options decode pixels, not just bounds.
		options.inJustDecodeBounds = false;
		return options;
	}

	/** 把图片存为缓存中的 jpg，返回路径，失败返回 null */
	public String saveBitmap(Context context, Bitmap bitmap) {
		// The file name is the MD5 of the current time in milliseconds, stored in the cache
		// directory's images folder.
		File file = getCache(context, "images", MD5(String.valueOf(System.currentTimeMillis())) + ".jpg", false);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return file.getPath();
		} catch (Exception e) {
			return null;
		}
	}

	public String MD5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// Each digest byte becomes two lowercase hex digits, giving 32 characters; if
				// hashing fails, the decimal String.hashCode is returned instead.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(text.hashCode());
		}
	}
}
