/*
 * A single-choice list of two fixed labels followed by the "tag" of each area. It checks the given
 * position at the start and passes the text of each clicked row to the listener, if one is set.
 */
package com.talranix.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talranix.waibao.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 描述:区域选择面板("不限"、"附近"和各区域)
 */
public class ViewRegional extends ListView {

	private ArrayList<String> items = new ArrayList<String>();
	private OnSelectListener mOnSelectListener;

	/** areaList:区域列表(取"tag"显示),position:默认选中项 */
	public ViewRegional(Context context, ArrayList<Map<String, Object>> areaList, int position) {
		super(context);
		items.add("不限");
		items.add("附近");
		if (areaList != null) {
			for (Map<String, Object> area : areaList) {
				// Area i ends up at index i + 2, and a missing tag shows as the text "null"
				// through String.valueOf.
				items.add(String.valueOf(area.get("tag")));
			}
		}
		setBackgroundResource(R.color.expand_panel_bg);
		setChoiceMode(CHOICE_MODE_SINGLE);
		setAdapter(new ArrayAdapter<String>(context, R.layout.view_expand_list_item, items));
		// position counts the two fixed rows, so 2 selects the first area.
		setItemChecked(position, true);
		setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnSelectListener != null) {
					mOnSelectListener.getValue(items.get(position));
				}
			}
		});
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}

	/** 选中回调,showText为选中的文字 */
	public interface OnSelectListener {
		void getValue(String showText);
	}
}
