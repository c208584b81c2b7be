/*
 * An image view that acts as a two-state checkbox. Each click flips the stored state, swaps the
 * drawable and reports the new state to an optional listener before the normal click handling
 * runs.
 */
package com.talranix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talranix.waibao.R;

/**
 * 描述:复选框,点击切换选中状态并回调
 */
public class MyCheckbox extends ImageView {

	private boolean isCheck;
	private OnIsCheckend onIsCheckend;

	public MyCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		// Sets the unchecked image at once, so the shown image matches isCheck from the start.
		setCheck(false);
	}

	@Override
	public boolean performClick() {
		// The state flips before the listener is told, so isCheckend receives the new value;
		// super.performClick then runs any OnClickListener after it.
		setCheck(!isCheck);
		if (onIsCheckend != null) {
			onIsCheckend.isCheckend(isCheck);
		}
		return super.performClick();
	}

	/** 设置选中状态 */
	public void setCheck(boolean check) {
		isCheck = check;
		setImageResource(check ? R.drawable.checkbox_true : R.drawable.checkbox_false);
	}

	public void setOnIsCheckend(OnIsCheckend onIsCheckend) {
		this.onIsCheckend = onIsCheckend;
	}

	/** 选中状态改变 */
	public interface OnIsCheckend {
		void isCheckend(boolean isCheck);
	}
}
