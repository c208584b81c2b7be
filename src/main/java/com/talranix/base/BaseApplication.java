package com.talranix.base;

import android.app.Application;
import android.graphics.Bitmap;

import com.talranix.waibao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用的公共对象：线程池和图片显示样式，在 onCreate 中创建
 */
public class BaseApplication extends Application {
	public static ExecutorService executorService;
	/** 默认的图片显示样式 */
	public static DisplayImageOptions options;
	/** 大图（翻页浏览）的图片显示样式 */
	public static DisplayImageOptions pagerOptions;

	@Override
	public void onCreate() {
		super.onCreate();
		executorService = Executors.newFixedThreadPool(5);
		pagerOptions = new DisplayImageOptions.Builder()
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.sorry)
				// 设置图片加载或解码过程中发生错误显示的图片
				.showImageOnFail(R.drawable.errorimg)
				.resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.waitnet).showImageForEmptyUri(R.drawable.sorry)
				.showImageOnFail(R.drawable.errorimg).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
}
