/*
 * A lazily created singleton that passes notifyUserInfo on to one listener. Setting a new listener
 * replaces the old one, and setting null turns notification off.
 */
package com.talranix.contants;

/**
 * 用户信息更新通知，只保留最后注册的一个监听
 */
public class UpdateUserInfo {
	private static UpdateUserInfo updateUserInfo;
	private onUpdateUserInfo listener;

	public static synchronized UpdateUserInfo getInstance() {
		if (updateUserInfo == null) {
			updateUserInfo = new UpdateUserInfo();
		}
		return updateUserInfo;
	}

	public void setOnUpdateUserInfo(onUpdateUserInfo listener) {
		this.listener = listener;
	}

	/** 通知用户信息已更新 */
	public void notifyUserInfo() {
		// With no listener set, the notification is silently dropped.
		if (listener != null) {
			listener.onUserInfoUpdated();
		}
	}

	public interface onUpdateUserInfo {
		void onUserInfoUpdated();
	}
}
