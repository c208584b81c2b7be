/*
 * Base adapter that keeps the row list, context, inflater and optional image loader and options.
 * Subclasses only bind views in getView. Rows are string-keyed maps read through Parse.isNull, and
 * images can use one shared listener so each URI fades in once.
 */
package com.talranix.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.utils.Parse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 列表适配器的父类，子类只需实现 getView
 */
public abstract class MyBaseAdapter extends BaseAdapter {
	protected ArrayList<Map<String, Object>> list;
	protected Context context;
	protected LayoutInflater inflater;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions options;
	/** 图片第一次显示时渐入 */
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * The list may be null: getCount then returns 0, so the list view never asks for a row.
	 */
	public MyBaseAdapter(ArrayList<Map<String, Object>> list, Context context) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public MyBaseAdapter(ArrayList<Map<String, Object>> list, Context context, ImageLoader imageLoader,
			DisplayImageOptions options) {
		this(list, context);
		// The two-argument constructor leaves these two fields null.
		this.imageLoader = imageLoader;
		this.options = options;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it is not stable across setData.
		return position;
	}

	/** 替换数据并刷新 */
	public void setData(ArrayList<Map<String, Object>> list) {
		// The list reference is stored, not copied, so the caller's later changes appear after the
		// next notify.
		this.list = list;
		notifyDataSetChanged();
	}

	public ArrayList<Map<String, Object>> getData() {
		return list;
	}

	/** 把第 position 行中 keys 的值显示在 tv 上（keys 为 null 时不处理） */
	public void displayText(String[] keys, int position, TextView tv) {
		if (keys == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		// Values are joined with no separator. For example, keys {"a", "b"} with values "x" and
		// "y" show "xy", and a missing key adds nothing.
		for (String key : keys) {
			text.append(getParse().isNull(list.get(position).get(key)));
		}
		tv.setText(text.toString());
	}

	protected Parse getParse() {
		return Parse.getInstance();
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * This set is static and synchronized, so it is shared by every adapter and every loader
		 * thread for the life of the process.
		 */
		static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// add returns false for a URI already seen, so a reused or recycled image shows at
			// once with no second fade.
			if (loadedImage != null && displayedImages.add(imageUri)) {
				FadeInBitmapDisplayer.animate((ImageView) view, 500);
			}
		}
	}
}
