/*
 * Polls on a Handler created with the service, whose looper is the creating thread's. poll starts
 * a GetDataThread request and reschedules itself, and the reply comes back to the same handler as
 * NEW_MESSAGE. The handler counts items not sent by the current user and, if any, posts one
 * notification that opens FirstFragmentActivity.
 */
package com.talranix.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.talranix.application.MyApplication;
import com.talranix.fragmentactivity.FirstFragmentActivity;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 登录后在后台运行：每 30 秒查询一次发给当前用户的新聊天消息(不指定对方)，有新消息时在通知栏提示；
 * 服务器每条消息只提示一次，且不算作已交给聊天界面，打开的聊天界面照样由自己的轮询取到；
 * 没有登录用户时停止。
 */
public class MyService extends Service {
	private static final int NEW_MESSAGE = 1;
	private static final long INTERVAL = 30 * 1000;
	private static final String CHANNEL_ID = "message";
	/**
	 * Set on each poll, and also read by the handler to skip the user's own messages.
	 */
	private String sid;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Removing first keeps repeated start commands from running two loops at once.
		handler.removeCallbacks(poll);
		handler.post(poll);
		// START_STICKY has the system recreate a killed service, and the next start command
		// restarts the loop.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	/** 查询新消息，没有登录用户时停止服务 */
	private Runnable poll = new Runnable() {
		@Override
		public void run() {
			Map<String, Object> user = ((MyApplication) getApplication()).getUser_2();
			sid = user == null ? "" : Parse.getInstance().isNull(user.get("sid"));
			// A missing user or empty sid ends the service, and onDestroy then drops pending polls
			// and replies.
			if (sid.length() == 0) {
				stopSelf();
				return;
			}
			// Network and data errors use -1, so failed polls are silent.
			new GetDataThread(getApplicationContext(),
					"AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=chats_byOneOnOne" + sid + ":_byNew", handler,
					NEW_MESSAGE, -1, -1).start();
			// The next poll is scheduled 30 s from now whatever this request returns.
			handler.postDelayed(this, INTERVAL);
		}
	};

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != NEW_MESSAGE) {
				return;
			}
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance()
					.getList((Map<String, Map<String, Object>>) msg.obj, "item");
			int count = 0;
			// A null list counts as no items; items whose talkfrom equals sid are the user's own
			// and are not counted.
			for (int i = 0; itemList != null && i < itemList.size(); i++) {
				Map<String, Object> item = itemList.get(i);
				if (!sid.equals(Parse.getInstance().isNull(item.get("talkfrom")))) {
					count++;
				}
			}
			if (count > 0) {
				showNotification(count);
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void showNotification(int count) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(this, FirstFragmentActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_IMMUTABLE exists from API 23; UPDATE_CURRENT reuses an existing PendingIntent with
		// request code 0 and refreshes its extras.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
		Notification.Builder builder;
		// From Android 8 a notification needs a channel; creating the same channel id again does
		// not add a second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.msg_notify_channel),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name))
				.setContentText(String.format(getString(R.string.msg_notify_text), count)).setContentIntent(pi)
				.setAutoCancel(true);
		// The id is the same every time, so a newer count replaces the previous notification
		// instead of stacking.
		manager.notify(NEW_MESSAGE, builder.getNotification());
	}
}
