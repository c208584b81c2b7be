/*
 * Fills a grid of category cells, each showing an icon and the row's title. The icon URL is the
 * server address followed by the row's icon path. This class uses the two-argument base
 * constructor, so the inherited imageLoader and options stay null, and it loads images through the
 * ImageLoader singleton with its own placeholder options.
 */
package com.talranix.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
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
 * 分类表格适配器：每格显示分类图标(icon)和名称(title)。
 */
public class SelectedServiceClassAdapter extends MyBaseAdapter {
	/** 与首页分类图标相同的占位图 */
	private DisplayImageOptions myOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.no_class_img)
			.showImageForEmptyUri(R.drawable.no_class_img)
			.showImageOnFail(R.drawable.no_class_img).cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public SelectedServiceClassAdapter(ArrayList<Map<String, Object>> list, Context ctx) {
		// The two-argument base constructor leaves imageLoader and options unset, so getView must
		// not use the inherited fields.
		super(list, ctx);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_service_class, null);
			holder = new ViewHolder();
			holder.iv_class = (ImageView) convertView.findViewById(R.id.iv_class);
			holder.tv_class = (TextView) convertView.findViewById(R.id.tv_class);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = list.get(position);
		// The URL is the ip string resource with the icon path appended. A null icon becomes an
		// empty string through isNull, so the URL is just the ip resource.
		ImageLoader.getInstance().displayImage(context.getString(R.string.ip) + Parse.getInstance().isNull(map.get("icon")),
				holder.iv_class, myOptions);
		holder.tv_class.setText(Parse.getInstance().isNull(map.get("title")));
		return convertView;
	}

	class ViewHolder {
		ImageView iv_class;
		TextView tv_class;
	}
}
