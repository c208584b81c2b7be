/*
 * Builds and shows an alert titled with the app name. The buttons read the listener field when
 * pressed, so a listener set after showDialog still receives the click.
 */
package com.talranix.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talranix.contants.OnClickListenerDialog;
import com.talranix.waibao.R;

/**
 * 提示框：显示消息，“确定”调用 determine()，“取消”或返回键调用 cancel()
 */
public class ShowBuilderDialog {
	private OnClickListenerDialog listener;

	public void setOnClickLisetener(OnClickListenerDialog listener) {
		this.listener = listener;
	}

	/** 显示提示框并返回它 */
	public AlertDialog showDialog(Context context, String message) {
		// The dialog returned is already showing, so callers can only keep it or dismiss it.
		return new AlertDialog.Builder(context).setTitle(context.getString(R.string.app_name)).setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.determine();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.cancel();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The back key or an outside tap reports cancel, the same as the "cancel"
						// button.
						if (listener != null) {
							listener.cancel();
						}
					}
				}).show();
	}
}
