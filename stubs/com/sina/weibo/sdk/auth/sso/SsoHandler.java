/*
 * Stand-in for the Weibo SDK's SsoHandler: the real SDK can't be had here. Signs in one local
 * account per device: a numeric uid made once and kept in SharedPreferences, with a fresh access
 * token, handed to the listener later on the main looper.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.Random;
import java.util.UUID;

public class SsoHandler {

	private Context context;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		context = activity.getApplicationContext();
	}

	public void authorize(final WeiboAuthListener listener) {
		SharedPreferences sp = context.getSharedPreferences("weibo_stand_in", Context.MODE_PRIVATE);
		long uid = sp.getLong("uid", 0L);
		if (uid == 0L) {
			uid = 1000000000L + new Random().nextInt(900000000);
			sp.edit().putLong("uid", uid).commit();
		}
		final Bundle values = new Bundle();
		values.putString("uid", String.valueOf(uid));
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", "157679999");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/**
	 * The stand-in starts no activity, so there is no result to hand on.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
