/*
 * Keeps a process-wide list of open activities. Once init() runs, it installs itself as the
 * default uncaught-exception handler and remembers the previous one. On a crash it writes the
 * stack trace to a timestamped .log file under files/crash, then passes the exception to the
 * previous handler, or kills the process if there was none. The static list methods all lock
 * CrashHandler.class.
 */
package com.talranix.utils;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 记录打开的 Activity（用于退出程序），并作为未捕获异常的处理者：
 * 把异常写入 files/crash 目录后交给系统默认的处理。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final ArrayList<Activity> activityList = new ArrayList<Activity>();
	private static CrashHandler crashHandler;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	public static synchronized CrashHandler getInstance() {
		if (crashHandler == null) {
			crashHandler = new CrashHandler();
		}
		return crashHandler;
	}

	/** 设为默认的未捕获异常处理者 */
	public void init(Context context) {
		this.context = context.getApplicationContext();
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File file = MyUtils.getInstance().getCache(context, "crash",
					MyUtils.getInstance().getTime24("yyyyMMddHHmmss", Locale.CHINA) + ".log", true);
			PrintStream ps = new PrintStream(new FileOutputStream(file));
			ex.printStackTrace(ps);
			ps.close();
		} catch (Exception e) {
		}
		// A failure to write the log is ignored so that the exception still reaches the previous
		// handler.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

	public static synchronized void add(Activity activity) {
		activityList.add(activity);
	}

	public static synchronized void remove(Activity activity) {
		activityList.remove(activity);
	}

	public static synchronized int getActivityListSize() {
		return activityList.size();
	}

	/** 关闭所有记录的 Activity（退出程序） */
	public static void finish() {
		ArrayList<Activity> list;
		synchronized (CrashHandler.class) {
			// The list is copied and cleared under the lock, and the activities are finished
			// outside it, so a remove() call during the loop never touches the list being
			// iterated.
			list = new ArrayList<Activity>(activityList);
			activityList.clear();
		}
		for (Activity activity : list) {
			activity.finish();
		}
	}
}
