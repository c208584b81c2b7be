/*
 * A title bar that inflates its own child views and exposes setters for the title text, the left
 * click target, the top padding and the right image button. The constructor must inflate before
 * the findViewById lookups, because every setter uses the three child references read from the
 * inflated layout.
 */
package com.talranix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.waibao.R;

/**
 * 描述:标题栏(左边返回,中间标题,右边图片按钮)
 */
public class MyTitleBar extends RelativeLayout {

	private TextView tv_left;
	private TextView tv_title;
	private ImageView iv_right;

	public MyTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot true puts the layout's views directly under this RelativeLayout.
		LayoutInflater.from(context).inflate(R.layout.view_my_title_bar, this, true);
		setBackgroundResource(R.color.title_bar_bg);
		tv_left = (TextView) findViewById(R.id.tv_title_left);
		tv_title = (TextView) findViewById(R.id.tv_title_text);
		iv_right = (ImageView) findViewById(R.id.iv_title_right);
	}

	/** 标题 */
	public void setText(String text) {
		tv_title.setText(text);
	}

	/** 状态栏高度,标题栏内容下移 */
	public void setTopHeight(int height) {
		// Only the top padding changes and the other sides are kept, so a second call replaces the
		// earlier height rather than adding to it.
		setPadding(getPaddingLeft(), height, getPaddingRight(), getPaddingBottom());
	}

	/** 返回按钮 */
	public void setLeftImageOnClickListener(OnClickListener l) {
		tv_left.setOnClickListener(l);
	}

	public void setRightVisibility(int visibility) {
		iv_right.setVisibility(visibility);
	}

	public void setRightImage(int resId) {
		iv_right.setImageResource(resId);
	}

	public void setRightImageOnClickListener(OnClickListener l) {
		iv_right.setOnClickListener(l);
	}
}
