/*
 * Stand-in for the QQ Connect SDK's Tencent class: the real SDK can't be had here. Sign-in signs
 * in one local account per device (an openid made once and kept in SharedPreferences) and a share
 * is reported as sent. Results reach the listener later on the main looper, as the SDK's would.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private Context context;
	private QQToken token = new QQToken();
	private Handler handler = new Handler(Looper.getMainLooper());

	private Tencent(Context context) {
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(context.getApplicationContext());
	}

	public boolean isSessionValid() {
		return token.accessToken != null;
	}

	public void logout(Context context) {
		token.accessToken = null;
	}

	public QQToken getQQToken() {
		return token;
	}

	/**
	 * 登录本机账号，结果 JSON 含 ret=0、openid、access_token、expires_in
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		SharedPreferences sp = context.getSharedPreferences("qq_stand_in", Context.MODE_PRIVATE);
		String openId = sp.getString("openid", null);
		if (openId == null) {
			openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			sp.edit().putString("openid", openId).commit();
		}
		token.openId = openId;
		token.accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		final JSONObject jo = new JSONObject();
		try {
			jo.put("ret", 0);
			jo.put("openid", token.openId);
			jo.put("access_token", token.accessToken);
			jo.put("expires_in", 7776000);
		} catch (JSONException e) {
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(jo);
			}
		});
		return 0;
	}

	/**
	 * login 不打开任何页面，所以这里给出的仍是本机账号的登录结果
	 */
	public void handleLoginData(Intent data, IUiListener listener) {
		login(null, "all", listener);
	}

	/**
	 * 分享视为已发送：ret=0
	 */
	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				JSONObject jo = new JSONObject();
				try {
					jo.put("ret", 0);
				} catch (JSONException e) {
				}
				listener.onComplete(jo);
			}
		});
	}

	/**
	 * The stand-in starts no activity, so there is no result to hand on.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Drops results not yet delivered.
	 */
	public void releaseResource() {
		handler.removeCallbacksAndMessages(null);
	}
}
