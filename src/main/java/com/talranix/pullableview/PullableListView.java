/*
 * Answers the Pullable checks for a ListView from its first and last visible rows; setting
 * isLoadMore to false blocks pulling up.
 */
package com.talranix.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 描述:可下拉刷新、上拉加载的ListView
 */
public class PullableListView extends ListView implements Pullable {

	/** 是否可以上拉加载更多 */
	public boolean isLoadMore = true;

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canPullDown() {
		// An empty list has no rows to inspect: it allows pulling down but not up.
		if (getCount() == 0) {
			return true;
		}
		// The top counts as reached only when row 0 is shown and its top is not scrolled above the
		// top padding.
		return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
	}

	@Override
	public boolean canPullUp() {
		if (!isLoadMore || getCount() == 0) {
			return false;
		}
		int last = getLastVisiblePosition();
		// getChildAt takes an index among visible rows, so the adapter position is shifted by the
		// first visible position.
		return last == getCount() - 1
				&& getChildAt(last - getFirstVisiblePosition()).getBottom() <= getMeasuredHeight() - getPaddingBottom();
	}
}
