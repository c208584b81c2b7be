/*
 * A ViewPager that keeps its parent from intercepting a gesture while the finger moves mostly
 * sideways. The down position is stored on ACTION_DOWN and compared on each ACTION_MOVE; once the
 * vertical distance wins, the parent may take the gesture.
 */
package com.talranix.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 描述:广告轮播ViewPager,横向滑动时不让外层滚动控件抢走事件
 */
public class BannerViewpager extends ViewPager {

	private float downX, downY;

	public BannerViewpager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// Claims the gesture from the start, before any parent can decide to intercept on a
			// move.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// 竖向滑动交给外层
			if (Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX)) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
