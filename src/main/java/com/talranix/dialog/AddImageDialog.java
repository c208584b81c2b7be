/*
 * A dialog that inflates its three-option layout and passes each click, together with the dialog
 * itself, to the registered listener. Without a listener, any of the three views just dismisses
 * the dialog.
 */
package com.talranix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.talranix.waibao.R;

/**
 * 选择图片来源的底部对话框（拍照、相册、取消），点击交给 OnDialogClickListener
 */
public class AddImageDialog extends Dialog implements View.OnClickListener {
	private int width, height;
	private OnDialogClickListener listener;

	public AddImageDialog(Context context, int theme, int width, int height) {
		super(context, theme);
		this.width = width;
		this.height = height;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(R.layout.dialog_add_image, null);
		// The content gets the given width and height, then the window is set to that width and
		// wraps its height to the content.
		setContentView(view, new ViewGroup.LayoutParams(width, height));
		getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.findViewById(R.id.tv_in_the_to_xiangji).setOnClickListener(this);
		view.findViewById(R.id.tv_in_the_to_xiangce).setOnClickListener(this);
		view.findViewById(R.id.tv_cancel).setOnClickListener(this);
	}

	public void setOnDialogClickListener(OnDialogClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// With a listener set, the dialog is not dismissed here, so the listener must close it
			// itself.
			listener.dialogClick(this, v);
		} else {
			dismiss();
		}
	}

	public interface OnDialogClickListener {
		void dialogClick(Dialog dialog, View v);
	}
}
