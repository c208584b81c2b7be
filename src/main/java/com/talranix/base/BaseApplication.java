/*
 * Holds app-wide static image display settings. onCreate builds options with loading, empty and
 * failure placeholders and memory and disk caching. executorService and pagerOptions are not
 * assigned in this class.
 */
package com.talranix.base;

import android.app.Application;
import android.graphics.Bitmap;

import com.talranix.waibao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.concurrent.ExecutorService;

/**
 * 应用的公共对象：图片显示样式，在 onCreate 中创建；executorService 与 pagerOptions 由 BaseFragmentActivity 读取而不使用，不创建
 */
public class BaseApplication extends Application {
	/**
	 * Not assigned anywhere in this class, so it is null unless something else sets it.
	 */
	public static ExecutorService executorService;
	/** 默认的图片显示样式 */
	public static DisplayImageOptions options;
	/** 大图（翻页浏览）的图片显示样式 */
	public static DisplayImageOptions pagerOptions;

	@Override
	public void onCreate() {
		super.onCreate();
		// MyApplication calls super.onCreate first, so these options exist before any fragment
		// field initializer reads them.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.waitnet).showImageForEmptyUri(R.drawable.sorry)
				.showImageOnFail(R.drawable.errorimg).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
}
