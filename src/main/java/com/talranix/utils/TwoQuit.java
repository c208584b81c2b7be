/*
 * Requires two calls within 2000 ms to close every activity recorded by CrashHandler; because time
 * starts at 0, the first call only shows the toast.
 */
package com.talranix.utils;

import android.content.Context;

/**
 * 两次返回键退出程序：第一次提示，2 秒内再按一次退出
 */
public class TwoQuit {
	private long time;

	public void finish(Context context) {
		if (System.currentTimeMillis() - time > 2000) {
			time = System.currentTimeMillis();
			MyUtils.getInstance().showToast(context, "再按一次退出程序");
		} else {
			CrashHandler.finish();
		}
	}
}
