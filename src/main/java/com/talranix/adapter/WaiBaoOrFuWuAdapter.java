/*
 * Fills a grid of subcategory cells with the row's "tag" text only. The image loader and options
 * it receives go to the base class but are not used here.
 */
package com.talranix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.waibao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 外包区/服务区的子分类表格适配器，每格显示子分类名称(tag)，第一项是整个分类的"全部"项。
 */
public class WaiBaoOrFuWuAdapter extends MyBaseAdapter {

	public WaiBaoOrFuWuAdapter(ArrayList<Map<String, Object>> list, Context ctx, ImageLoader imageLoader,
			DisplayImageOptions myOptions) {
		super(list, ctx, imageLoader, myOptions);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_waibao_or_fuwu, null);
		}
		// There is no view holder, so the lookup runs on every bind, recycled views included.
		TextView tv_class = (TextView) convertView.findViewById(R.id.tv_class);
		displayText(new String[] { "tag" }, position, tv_class);
		return convertView;
	}
}
