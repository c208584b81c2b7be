/*
 * A single-choice list of three fixed labels that starts with the first one checked and passes the
 * text of each clicked row to the listener, if one is set.
 */
package com.talranix.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talranix.waibao.R;

/**
 * 描述:排行选择面板("不限"、"星级"、"会员等级")
 */
public class ViewPaihang extends ListView {

	private String[] items = { "不限", "星级", "会员等级" };
	private OnSelectListener mOnSelectListener;

	public ViewPaihang(Context context) {
		super(context);
		setBackgroundResource(R.color.expand_panel_bg);
		setChoiceMode(CHOICE_MODE_SINGLE);
		setAdapter(new ArrayAdapter<String>(context, R.layout.view_expand_list_item, items));
		// Index 0 is checked at the start; after that, the checked state follows the user's taps.
		setItemChecked(0, true);
		setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mOnSelectListener != null) {
					// The listener receives the label text, not the position.
					mOnSelectListener.getValue(items[position]);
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
