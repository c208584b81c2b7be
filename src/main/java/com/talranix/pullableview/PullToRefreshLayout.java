/*
 * Hosts a content child implementing Pullable, plus an inflated header above it and footer below
 * it, and lays out all three shifted by a signed offset. dispatchTouchEvent changes that offset at
 * half finger speed and moves through a small state machine (idle, release to refresh or load,
 * refreshing or loading, done). Releasing past the header or footer height calls the listener. The
 * caller must then call refreshFinish or loadmoreFinish, which shows the result briefly and
 * animates the offset back to zero.
 */
package com.talranix.pullableview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talranix.waibao.R;

/**
 * 描述:下拉刷新、上拉加载更多的布局,第一个子控件须实现Pullable
 */
public class PullToRefreshLayout extends ViewGroup {

	/** 结果:成功 */
	public static final int SUCCEED = 0;
	/** 结果:失败 */
	public static final int FAIL = 1;

	/**
	 * Order matters: during a drag the state is only recomputed while it is at most
	 * RELEASE_TO_LOAD, so busy and done states are not overwritten.
	 */
	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int RELEASE_TO_LOAD = 2;
	private static final int REFRESHING = 3;
	private static final int LOADING = 4;
	private static final int DONE = 5;

	private int state = INIT;
	private OnRefreshListener mListener;

	private View pullableView, refreshView, loadmoreView;
	private TextView tv_refresh_state, tv_loadmore_state;
	private View pb_refresh, pb_loadmore;

	/** 下拉为正,上拉为负 */
	private float offset;
	/**
	 * downY marks where the gesture began, for the slop test; lastY is the previous move position,
	 * so each move applies only its own increment.
	 */
	private float downY, lastY;
	/**
	 * dragging turns on once the finger passes the touch slop; pulled turns on once this gesture
	 * has moved the offset, after which the child no longer gets moves.
	 */
	private boolean dragging, pulled;
	private int touchSlop;
	private ValueAnimator animator;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child declared in XML must be first and implement Pullable; header and footer are
		// appended after it.
		pullableView = getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		refreshView = inflater.inflate(R.layout.refresh_head, this, false);
		loadmoreView = inflater.inflate(R.layout.load_more, this, false);
		addView(refreshView);
		addView(loadmoreView);
		tv_refresh_state = (TextView) refreshView.findViewById(R.id.tv_refresh_state);
		pb_refresh = refreshView.findViewById(R.id.pb_refresh);
		tv_loadmore_state = (TextView) loadmoreView.findViewById(R.id.tv_loadmore_state);
		pb_loadmore = loadmoreView.findViewById(R.id.pb_loadmore);
		// Sets the idle texts and hides both progress bars.
		setState(INIT);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/** 刷新结束 */
	public void refreshFinish(int result) {
		pb_refresh.setVisibility(View.GONE);
		// Any result other than SUCCEED is shown as failure.
		tv_refresh_state.setText(result == SUCCEED ? R.string.ptr_refresh_succeed : R.string.ptr_refresh_fail);
		done();
	}

	/** 加载结束 */
	public void loadmoreFinish(int result) {
		pb_loadmore.setVisibility(View.GONE);
		tv_loadmore_state.setText(result == SUCCEED ? R.string.ptr_load_succeed : R.string.ptr_load_fail);
		done();
	}

	/** 显示结果片刻后收起 */
	private void done() {
		// DONE is set at once so target keeps the header or footer visible during the 800 ms pause
		// and a new pull cannot start from offset 0; after the pause the idle texts return and the
		// offset animates to 0.
		state = DONE;
		postDelayed(new Runnable() {

			@Override
			public void run() {
				setState(INIT);
				animateTo(0);
			}
		}, 800);
	}

	private void setState(int s) {
		state = s;
		switch (s) {
		case INIT:
			tv_refresh_state.setText(R.string.ptr_pull_to_refresh);
			tv_loadmore_state.setText(R.string.ptr_pullup_to_load);
			pb_refresh.setVisibility(View.GONE);
			pb_loadmore.setVisibility(View.GONE);
			break;
		case RELEASE_TO_REFRESH:
			tv_refresh_state.setText(R.string.ptr_release_to_refresh);
			break;
		case REFRESHING:
			tv_refresh_state.setText(R.string.ptr_refreshing);
			pb_refresh.setVisibility(View.VISIBLE);
			break;
		case RELEASE_TO_LOAD:
			tv_loadmore_state.setText(R.string.ptr_release_to_load);
			break;
		case LOADING:
			tv_loadmore_state.setText(R.string.ptr_loading);
			pb_loadmore.setVisibility(View.VISIBLE);
			break;
		}
	}

	/** 松手后停留的位置 */
	private float target() {
		// While refreshing, or showing a refresh result, the offset settles on the full header
		// height; the mirror case settles on minus the footer height, and anything else returns to
		// 0. In DONE the sign of offset tells which side is showing.
		if (state == REFRESHING || (state == DONE && offset > 0)) {
			return refreshView.getMeasuredHeight();
		}
		if (state == LOADING || (state == DONE && offset < 0)) {
			return -loadmoreView.getMeasuredHeight();
		}
		return 0;
	}

	private void animateTo(float to) {
		// A running animation is cancelled so two animators never write the offset at once.
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(offset, to);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// onLayout positions the children from offset, so each frame only needs a new
				// layout pass.
				offset = (Float) animation.getAnimatedValue();
				requestLayout();
			}
		});
		animator.start();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch stops any settle animation, and the finger takes over from the current
			// offset.
			if (animator != null) {
				animator.cancel();
			}
			downY = lastY = ev.getY();
			dragging = false;
			pulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY();
			if (!dragging && Math.abs(y - downY) > touchSlop) {
				dragging = true;
				// lastY restarts where the slop is exceeded, so the slop distance itself does not
				// move the content.
				lastY = y;
			}
			// Without a listener the layout never pulls and moves go to the child.
			if (!dragging || mListener == null) {
				break;
			}
			// 阻尼:手指移动距离的一半
			float dy = (y - lastY) / 2;
			lastY = y;
			Pullable pullable = (Pullable) pullableView;
			boolean pull = false;
			// A downward pull continues while offset is positive even when the finger reverses,
			// clamped at 0 (offset 10 with dy -15 gives 0). A new pull from 0 needs the content at
			// its top and no load or result in progress.
			if (offset > 0 || (offset == 0 && dy > 0 && state != LOADING && state != DONE && pullable.canPullDown())) {
				offset = Math.max(0, offset + dy);
				pull = true;
			} else if (offset < 0 || (offset == 0 && dy < 0 && state != REFRESHING && state != DONE && pullable.canPullUp())) {
				offset = Math.min(0, offset + dy);
				pull = true;
			}
			if (pull) {
				if (state <= RELEASE_TO_LOAD) {
					// Thresholds are the header and footer heights: with a 60 px header, an offset
					// of 60 or more means release to refresh.
					if (offset >= refreshView.getMeasuredHeight()) {
						setState(RELEASE_TO_REFRESH);
					} else if (-offset >= loadmoreView.getMeasuredHeight()) {
						setState(RELEASE_TO_LOAD);
					} else {
						setState(INIT);
					}
				}
				if (!pulled) {
					// 拉动后取消子控件的点击和滚动
					pulled = true;
					// The child gets a single cancel so it drops its pending press or its own
					// scroll. Later moves return before reaching super, so the child sees nothing
					// more until the next down.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
				requestLayout();
			}
			if (pulled) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release states are only set in the move branch, which needs a listener, so mListener
			// is non-null here.
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				mListener.onRefresh(this);
			} else if (state == RELEASE_TO_LOAD) {
				setState(LOADING);
				mListener.onLoadMore(this);
			}
			if (offset != 0) {
				// Settles to the header or footer height while work runs, or back to 0 if released
				// short of the threshold.
				animateTo(target());
			}
			if (pulled) {
				return true;
			}
			break;
		}
		// Unpulled events reach the children, and returning true keeps the whole gesture on this
		// layout.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The layout takes the content's size; header and footer are measured for their heights
		// but lie outside the bounds at offset 0.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(resolveSize(pullableView.getMeasuredWidth(), widthMeasureSpec),
				resolveSize(pullableView.getMeasuredHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The header ends at the content top and the footer starts at its bottom. At offset equal
		// to the header height, the header exactly fills the space that opens above the content.
		int top = (int) offset;
		int width = getMeasuredWidth();
		int contentHeight = pullableView.getMeasuredHeight();
		refreshView.layout(0, top - refreshView.getMeasuredHeight(), width, top);
		pullableView.layout(0, top, width, top + contentHeight);
		loadmoreView.layout(0, top + contentHeight, width, top + contentHeight + loadmoreView.getMeasuredHeight());
	}

	/** 刷新、加载监听 */
	public interface OnRefreshListener {

		/** 下拉刷新 */
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		/** 上拉加载更多 */
		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}
}
