/*
 * Draws the labels in equal vertical slots and maps a touch's y position to a slot. While the
 * finger is down, the view highlights the slot, shows its letter in the attached TextView and
 * tells the listener each time the slot changes. Release or cancel clears all three.
 */
package com.talranix.sidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talranix.waibao.R;

/**
 * 描述:右侧A-Z索引栏
 */
public class SideBar extends View {

	/**
	 * Drawing and hit testing both use this array's length (27) as the slot count.
	 */
	public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
			"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/** 选中的字母 */
	private int choose = -1;
	private Paint paint = new Paint();
	/** 中间显示当前字母 */
	private TextView mTextDialog;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setTextSize(getResources().getDimension(R.dimen.sidebar_text_size));
	}

	public void setTextView(TextView textView) {
		mTextDialog = textView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: a height of 540 gives 20 px per slot.
		float singleHeight = (float) getHeight() / letters.length;
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(getResources().getColor(i == choose ? R.color.sidebar_text_choose : R.color.sidebar_text));
			paint.setFakeBoldText(i == choose);
			float x = (getWidth() - paint.measureText(letters[i])) / 2;
			// Baseline at the slot middle plus half the text size, roughly centering the glyph;
			// with 20 px slots and text size 12, the first baseline is at 16.
			float y = singleHeight * i + (singleHeight + paint.getTextSize()) / 2;
			canvas.drawText(letters[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Example: height 540 and y 100 give 100/540*27 = 5, the sixth label "F". Truncation
		// toward zero maps a y slightly above the top to slot 0, while larger negatives or y past
		// the bottom fall outside 0..26 and are ignored.
		int c = (int) (event.getY() / getHeight() * letters.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			mTextDialog.setVisibility(View.INVISIBLE);
			invalidate();
			break;
		default:
			setBackgroundResource(R.color.sidebar_pressed_bg);
			// Only a change of slot fires the listener, so sliding within one letter reports it
			// once; the listener and TextView must be set before the first touch.
			if (c != choose && c >= 0 && c < letters.length) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(letters[c]);
				mTextDialog.setText(letters[c]);
				mTextDialog.setVisibility(View.VISIBLE);
				choose = c;
				invalidate();
			}
			break;
		}
		// The view claims every gesture that starts on it.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		onTouchingLetterChangedListener = listener;
	}

	/** 触摸的字母改变 */
	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
