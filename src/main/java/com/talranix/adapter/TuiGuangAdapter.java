/*
 * Fills a two-column grid of promoted businesses, each cell showing the image stored under
 * "license" and the title. The image size is worked out from the width passed to the constructor
 * every time a cell is bound.
 */
package com.talranix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.utils.Parse;
import com.talranix.waibao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 推广商家表格适配器：两列，每格是商家图片(列宽的4/5高)加50dp高的商家名称。
 */
public class TuiGuangAdapter extends MyBaseAdapter {
	/** 表格可用宽度(屏幕宽度减去25dp) */
	private int width;

	public TuiGuangAdapter(ArrayList<Map<String, Object>> list, Context ctx, ImageLoader imageLoader,
			DisplayImageOptions options, int width) {
		super(list, ctx, imageLoader, options);
		// This is the width of the whole grid. Each column gets half of it.
		this.width = width;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_tuiguang, null);
			holder = new ViewHolder();
			holder.iv_tuiguang = (ImageView) convertView.findViewById(R.id.iv_tuiguang);
			holder.tv_tuiguang = (TextView) convertView.findViewById(R.id.tv_tuiguang);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 图片宽为列宽，高为列宽的4/5，与TuiGuangFragment计算的表格高度一致
		ViewGroup.LayoutParams lp = holder.iv_tuiguang.getLayoutParams();
		lp.width = width / 2;
		// Integer division runs left to right, so the result is truncated at each step. For
		// example, width 700 gives 350 / 5 * 4 = 280, and width 702 gives 351 / 5 = 70, then 280.
		lp.height = width / 2 / 5 * 4;
		holder.iv_tuiguang.setLayoutParams(lp);
		Map<String, Object> map = list.get(position);
		// The image uses the base adapter's fade-in listener, so each URI fades in only the first
		// time it is shown.
		imageLoader.displayImage(context.getString(R.string.ip) + Parse.getInstance().isNull(map.get("license")),
				holder.iv_tuiguang, options, animateFirstListener);
		holder.tv_tuiguang.setText(Parse.getInstance().isNull(map.get("title")));
		return convertView;
	}

	class ViewHolder {
		ImageView iv_tuiguang;
		TextView tv_tuiguang;
	}
}
