/*
 * Shows a city list that is already sorted, where only the first row for each initial letter shows
 * a letter header. getView decides this by asking getPositionForSection, which scans the list from
 * the top for the first row whose sortLetters starts with that letter. A click on a city name is
 * passed to the listener set through setOnItemClickListener, together with the whole list and the
 * row's position in the data.
 */
package com.talranix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranix.base.MyBaseAdapter;
import com.talranix.contants.OnItemClickListener;
import com.talranix.utils.Parse;
import com.talranix.waibao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * 城市列表适配器。数据已按sortLetters排序，每个字母的第一行上方显示该字母；
 * getPositionForSection供字母索引栏(SideBar)跳转使用。
 */
public class CityAdapter extends MyBaseAdapter {
	/**
	 * Stays null until setOnItemClickListener is called, and clicks are ignored while it is null.
	 */
	private OnItemClickListener onItemClickListener;

	public CityAdapter(ArrayList<Map<String, Object>> list, Context ctx, ImageLoader il, DisplayImageOptions opts) {
		super(list, ctx, il, opts);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_city, null);
			holder = new ViewHolder();
			holder.tv_letter = (TextView) convertView.findViewById(R.id.tv_letter);
			holder.tv_city_name = (TextView) convertView.findViewById(R.id.tv_city_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// An empty sortLetters value hides the header. For example, with rows "A", "A", "B", row 1
		// looks up 'A', gets 0 back, and so hides its header, while rows 0 and 2 show theirs.
		String letter = Parse.getInstance().isNull(list.get(position).get("sortLetters"));
		// 该字母第一次出现的行才显示字母标题
		if (letter.length() > 0 && position == getPositionForSection(letter.charAt(0))) {
			holder.tv_letter.setVisibility(View.VISIBLE);
			holder.tv_letter.setText(letter);
		} else {
			holder.tv_letter.setVisibility(View.GONE);
		}
		// Each bind installs a new click listener that holds this call's position, so a recycled
		// view never reports the row it showed before.
		holder.tv_city_name.setText(Parse.getInstance().isNull(list.get(position).get("title")));
		// position是数据中的位置，不受ListView头部影响
		holder.tv_city_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onItemClickListener != null) {
					onItemClickListener.itemClick(v, list, position);
				}
			}
		});
		return convertView;
	}

	/**
	 * 返回首字母为section的第一行的位置，没有则返回-1
	 */
	public int getPositionForSection(int section) {
		if (list == null) {
			return -1;
		}
		// This is a linear scan from the top, and getView runs it once for every row it binds.
		for (int i = 0; i < list.size(); i++) {
			String sortStr = Parse.getInstance().isNull(list.get(i).get("sortLetters"));
			// Only the first character of sortLetters, in upper case, is compared with section.
			// Rows with an empty value never match.
			if (sortStr.length() > 0 && sortStr.toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	class ViewHolder {
		TextView tv_letter;
		TextView tv_city_name;
	}
}
