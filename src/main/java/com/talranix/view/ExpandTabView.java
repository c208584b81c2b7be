/*
 * A horizontal bar of tabs. Clicking a tab shows its own panel view below the bar in one shared,
 * focusable PopupWindow. Titles and panels are matched by index, with the clicked tab located
 * through tabs.indexOf. The tab's selected state is cleared whenever the popup is dismissed.
 */
package com.talranix.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talranix.waibao.R;

import java.util.ArrayList;

/**
 * 描述:筛选标签栏,点击标签在下方弹出对应的选择面板
 */
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener {

	private ArrayList<TextView> tabs = new ArrayList<TextView>();
	private ArrayList<View> views;
	/** 弹窗内容,放当前标签的面板 */
	private FrameLayout container;
	private PopupWindow popupWindow;
	private TextView selectedTab;

	public ExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		container = new FrameLayout(context);
		popupWindow = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 有背景才能点外部或返回键关闭
		popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.expand_panel_bg)));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setOnDismissListener(this);
	}

	/** 标签标题和对应的面板,顺序一致 */
	public void setValue(ArrayList<String> titles, ArrayList<View> views) {
		this.views = views;
		// Calling setValue again replaces all the tabs; views must hold at least as many entries
		// as titles.
		removeAllViews();
		tabs.clear();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < titles.size(); i++) {
			TextView tab = (TextView) inflater.inflate(R.layout.view_expand_tab_item, this, false);
			tab.setText(titles.get(i));
			tab.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedTab = (TextView) v;
					selectedTab.setSelected(true);
					// Emptying the container first keeps a single panel in it and lets a panel
					// shown earlier be added again, since a view that already has a parent cannot
					// be added a second time.
					container.removeAllViews();
					container.addView(ExpandTabView.this.views.get(tabs.indexOf(v)), new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					popupWindow.showAsDropDown(ExpandTabView.this);
				}
			});
			tabs.add(tab);
			addView(tab);
		}
	}

	public void setTitle(String title, int position) {
		// position indexes the tabs in the order given to setValue.
		tabs.get(position).setText(title);
	}

	public String getTitle(int position) {
		return tabs.get(position).getText().toString();
	}

	/** 关闭弹出的面板,有面板关闭时返回true */
	public boolean onPressBack() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		}
		return false;
	}

	@Override
	public void onDismiss() {
		if (selectedTab != null) {
			selectedTab.setSelected(false);
		}
	}
}
