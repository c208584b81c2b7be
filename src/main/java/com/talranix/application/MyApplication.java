/*
 * Sets up crash handling and the image loader, then restores the logged-in user and account maps
 * from cache files. Each later change to those maps is written back to the files or deletes them.
 * The server configuration is fetched at most once at a time: callers queue in configureListeners,
 * and only the first one starts a GetDataThread. The main-thread handler then notifies every
 * queued listener and keeps the result only if its "item" list is not empty.
 */
package com.talranix.application;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talranix.base.BaseApplication;
import com.talranix.contants.OnGetConfigure;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.CrashHandler;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;
import com.talranix.utils.SaveListObject;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * 应用类：保存当前用户和登录账号（存入文件，重启后仍在），加载一次服务器配置后在内存中保留。
 */
public class MyApplication extends BaseApplication {
	/** 配置的地址 */
	private static final String CONFIGURE_URL = "AMAPI/Configure.aspx";
	/**
	 * These are the message codes the configuration GetDataThread posts to configureHandler.
	 */
	private static final int CONFIGURE_SUCCESS = 1;
	private static final int CONFIGURE_NETWORK_EXCEPTION = 2;
	private static final int CONFIGURE_DATA_EXCEPTION = 3;

	/**
	 * Set at the start of onCreate, so it is null before the application is created.
	 */
	public static Context context;
	/** 拍照时图片的保存文件 */
	public static File fileUri;

	private Map<String, Object> user;
	private Map<String, String> userMap;
	/**
	 * Stays null until a configuration reply with at least one "item" row arrives. While it is
	 * null, getConfigure goes to the server.
	 */
	private Map<String, Map<String, Object>> configure;
	/** 等待配置的回调，不为空时表示正在加载 */
	private ArrayList<OnGetConfigure> configureListeners = new ArrayList<OnGetConfigure>();

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		CrashHandler.getInstance().init(this);
		// Later requests are processed first (LIFO), and the disk cache is 50 MB with MD5-named
		// files.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).build());
		// The cast is unchecked. isLogin reads a null user as logged out.
		user = (Map<String, Object>) SaveListObject.getInstance().openObject(getUserFile("user"));
		userMap = (Map<String, String>) SaveListObject.getInstance().openObject(getUserFile("userMap"));
	}

	private File getUserFile(String name) {
		// The user and the account are kept as separate files in the same "USER/login" cache
		// folder.
		return MyUtils.getInstance().getCache(this, "USER/login", name, true);
	}

	/** 当前用户，未登录为 null */
	public Map<String, Object> getUser_2() {
		return user;
	}

	/** 保存当前用户，null 表示退出登录 */
	public void setUser(Map<String, Object> user) {
		this.user = user;
		if (user == null) {
			// Deleting the file keeps a logged-out state from being restored as a user on the next
			// start.
			getUserFile("user").delete();
		} else {
			SaveListObject.getInstance().saveObject(getUserFile("user"), user);
		}
	}

	/** 登录的账号和密码 {userName, userPWD} */
	public Map<String, String> getUserMap() {
		return userMap;
	}

	public void setUserMap(Map<String, String> userMap) {
		this.userMap = userMap;
		if (userMap == null) {
			getUserFile("userMap").delete();
		} else {
			SaveListObject.getInstance().saveObject(getUserFile("userMap"), userMap);
		}
	}

	/**
	 * 取服务器配置：第一次从服务器加载，之后直接用内存中的；回调都在主线程
	 */
	public void getConfigure(OnGetConfigure listener) {
		if (configure != null) {
			listener.onGetConfigure(configure);
			return;
		}
		// The same listener registered twice while a request is pending is notified only once.
		if (!configureListeners.contains(listener)) {
			configureListeners.add(listener);
		}
		// Only the caller that makes the queue size 1 starts a request, and later callers wait for
		// that reply.
		if (configureListeners.size() == 1) {
			new GetDataThread(context, CONFIGURE_URL, configureHandler, CONFIGURE_SUCCESS,
					CONFIGURE_NETWORK_EXCEPTION, CONFIGURE_DATA_EXCEPTION, false).start();
		}
	}

	private Handler configureHandler = new Handler(Looper.getMainLooper()) {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == CONFIGURE_SUCCESS) {
				// 没有配置行的返回按数据异常处理，下次再向服务器取
				if (Resolve.getInstance().getList((Map<String, Map<String, Object>>) msg.obj, "item").size() > 0) {
					// Only a reply with rows is cached, so later calls return at once without a
					// network request.
					configure = (Map<String, Map<String, Object>>) msg.obj;
				} else {
					// Turning an empty reply into a data exception leaves configure null, so the
					// next getConfigure call asks the server again.
					what = CONFIGURE_DATA_EXCEPTION;
				}
			}
			// The queue is copied and cleared before notifying, so a listener that calls
			// getConfigure from its callback starts a fresh request instead of changing the list
			// being iterated.
			ArrayList<OnGetConfigure> listeners = new ArrayList<OnGetConfigure>(configureListeners);
			configureListeners.clear();
			for (OnGetConfigure listener : listeners) {
				switch (what) {
				case CONFIGURE_SUCCESS:
					listener.onGetConfigure(configure);
					break;
				case CONFIGURE_NETWORK_EXCEPTION:
					listener.onNetworkExecption();
					break;
				case CONFIGURE_DATA_EXCEPTION:
					listener.onDataException();
					break;
				}
			}
		}
	};
}
