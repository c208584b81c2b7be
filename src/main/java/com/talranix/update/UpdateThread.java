/*
 * Checks the server for a newer app version. run() performs the GetDataThread request
 * synchronously on this thread, and the result arrives at versionHandler on the main looper, so
 * dialogs and toasts are built on the UI thread. A reply whose first result row has code "200"
 * goes to checkVersion. checkVersion compares the server version with the installed versionCode
 * and, when the server's is newer, offers a non-cancelable dialog that opens the download address
 * in a browser. Each branch, and each dialog button, then calls end().
 */
package com.talranix.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talranix.thread.GetDataThread;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 检查新版本：GET AMAPI/AppVersion.aspx，返回 result 行 {code, version(versionCode), url, text}。
 * 有新版本时弹框询问，更新通过浏览器下载。
 * 启动时（isStart 为 true）无论结果如何最后都给 handler 发 0x8100；手动检查时自己提示结果。
 */
public class UpdateThread extends Thread {
	private static final int SUCCESS = 1;
	private static final int NETWORK_EXCEPTION = 2;
	private static final int DATA_EXCEPTION = 3;
	private Handler handler;
	private Activity activity;
	private boolean isStart;

	public UpdateThread(Handler handler, Activity activity, boolean isStart) {
		this.handler = handler;
		this.activity = activity;
		this.isStart = isStart;
	}

	@Override
	public void run() {
		// run() is called directly rather than start(), so the request runs on this thread instead
		// of a further one.
		new GetDataThread(activity.getApplicationContext(), "AMAPI/AppVersion.aspx", versionHandler, SUCCESS,
				NETWORK_EXCEPTION, DATA_EXCEPTION, false).run();
	}

	private Handler versionHandler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SUCCESS) {
				ArrayList<Map<String, Object>> result = Resolve.getInstance()
						.getList((Map<String, Map<String, Object>>) msg.obj, "result");
				// An empty result list or any code other than "200" counts as a data error.
				if (result.size() > 0 && "200".equals(Parse.getInstance().isNull(result.get(0).get("code")))) {
					checkVersion(result.get(0));
				} else {
					end(activity.getString(R.string.data_exception_zh));
				}
			} else if (msg.what == NETWORK_EXCEPTION) {
				end(activity.getString(R.string.network_exception));
			} else {
				end(activity.getString(R.string.data_exception_zh));
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void checkVersion(Map<String, Object> version) {
		int versionCode;
		try {
			// If the package lookup fails, the installed code counts as 0, so any positive server
			// version shows the dialog.
			versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			versionCode = 0;
		}
		// Example: a server version of "12" against installed 11 shows the dialog, while against
		// 12 it reports update_latest. A finishing activity also takes this branch, so no dialog
		// is attached to it.
		if (Parse.getInstance().parseInt(version.get("version")) <= versionCode || activity.isFinishing()) {
			end(activity.getString(R.string.update_latest));
			return;
		}
		final String url = Parse.getInstance().isNull(version.get("url"));
		new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.update_title))
				.setMessage(Parse.getInstance().isNull(version.get("text")))
				.setPositiveButton(activity.getString(R.string.update_now), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A relative address is joined to the ip string after its leading slashes
						// are stripped, so "/apk/app.apk" becomes ip + "apk/app.apk".
						String address = url.startsWith("http://") || url.startsWith("https://") ? url
								: activity.getString(R.string.ip) + url.replaceFirst("^/+", "");
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
						} catch (Exception e) {
							MyUtils.getInstance().showToast(activity.getApplicationContext(),
									activity.getString(R.string.update_no_browser));
						}
						end(null);
					}
				}).setNegativeButton(activity.getString(R.string.update_later), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						end(null);
					}
				}).setCancelable(false).show();
	}

	/**
	 * 启动时发 0x8100；手动检查时提示 text（null 不提示）
	 */
	private void end(String text) {
		if (isStart) {
			if (handler != null) {
				handler.sendEmptyMessage(0x8100);
			}
		} else if (text != null) {
			MyUtils.getInstance().showToast(activity.getApplicationContext(), text);
		}
	}
}
