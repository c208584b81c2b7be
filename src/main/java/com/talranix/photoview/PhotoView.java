/*
 * Shows one drawable through an image matrix made of two parts: a base matrix that fits and
 * centers the picture in the view, and a user matrix that pinch, double tap and drag gestures
 * scale and move. Every change ends in apply. apply multiplies base then user into the draw
 * matrix, then shifts the user matrix so the picture stays centered when smaller than the view and
 * leaves no empty margin when larger. A new drawable or a size change clears the user matrix and
 * rebuilds the base fit.
 */
package com.talranix.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 描述:全屏看图,双指缩放、双击放大/还原、拖动,单击触发点击监听
 */
public class PhotoView extends ImageView {

	/**
	 * Upper bound for the user matrix scale, relative to the fitted size; the lower bound is 1.
	 */
	private static final float MAX_SCALE = 4f;

	/** 适应屏幕的矩阵 */
	private Matrix baseMatrix = new Matrix();
	/** 用户缩放、拖动的矩阵 */
	private Matrix suppMatrix = new Matrix();
	private Matrix drawMatrix = new Matrix();
	/**
	 * Scratch buffer reused by getScale, so gesture events do not allocate arrays.
	 */
	private float[] values = new float[9];
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setImageMatrix only takes effect in MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Clamps each step so the resulting user scale stays between 1 and MAX_SCALE: at
				// scale 3 a pinch factor of 1.5 is cut to 4/3, landing on 4; at scale 1 a factor
				// of 0.8 is raised to 1.
				float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
				suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Only a zoomed picture is dragged, and the parent is then told not to intercept,
				// so an enclosing scrolling container does not take the gesture; at fitted size
				// the scroll is ignored.
				if (getScale() > 1f) {
					getParent().requestDisallowInterceptTouchEvent(true);
					// Scroll distances are previous minus current position, so negating them moves
					// the picture with the finger.
					suppMatrix.postTranslate(-distanceX, -distanceY);
					apply();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles between the two sizes: a zoomed picture returns to fit, otherwise it
				// doubles around the tap point, and apply then recenters it or pins its edges.
				if (getScale() > 1f) {
					suppMatrix.reset();
				} else {
					suppMatrix.postScale(2f, 2f, e.getX(), e.getY());
				}
				apply();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Single taps arrive only once a double tap is ruled out, so a double tap does not
				// also fire the click listener.
				return performClick();
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// 父类构造时也会调用,那时矩阵还未创建
		if (suppMatrix != null) {
			resetMatrix();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a real size change refits, since the base fit depends on getWidth and getHeight; a
		// plain relayout keeps the user's zoom.
		if (changed) {
			resetMatrix();
		}
	}

	/** 图片居中适应控件大小 */
	private void resetMatrix() {
		Drawable d = getDrawable();
		suppMatrix.reset();
		baseMatrix.reset();
		// A drawable without an intrinsic size leaves the base as identity.
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		apply();
	}

	private float getScale() {
		suppMatrix.getValues(values);
		// The matrices here only get uniform scaling and translation, so the X scale stands for
		// both axes.
		return values[Matrix.MSCALE_X];
	}

	/** 限制拖动范围:图片小于控件时居中,大于时不留空白 */
	private void apply() {
		Drawable d = getDrawable();
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		if (d != null) {
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			float dx = fix(rect.left, rect.right, getWidth());
			float dy = fix(rect.top, rect.bottom, getHeight());
			// The correction also goes into the user matrix, so the next gesture starts from the
			// clamped position instead of the raw one.
			suppMatrix.postTranslate(dx, dy);
			drawMatrix.postTranslate(dx, dy);
		}
		setImageMatrix(drawMatrix);
	}

	/**
	 * Returns the shift for one axis of the mapped span start..end in a view of the given size.
	 * Example with size 1000: span 100..700 (600 wide) gives (1000-600)/2-100 = 100, moving it to
	 * 200..800; span 50..1250 (wider than the view) gives -50, pinning the left edge to 0.
	 */
	private float fix(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, and returning true keeps the whole gesture on this view.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}
}
