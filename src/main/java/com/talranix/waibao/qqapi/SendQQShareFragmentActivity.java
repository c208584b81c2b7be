/*
 * Shares a link to QQ using the title, content, openURL and imgURL extras of the intent, and
 * reports the outcome with a toast. init passes them with MyIUilistener to sendQQShare.
 * sendQQShare creates the Tencent instance if needed, builds the share bundle and posts the
 * shareToQQ call through the base class handler. onActivityResult hands results back to the SDK so
 * the listener fires, and onDestroy releases the instance.
 */
package com.talranix.waibao.qqapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.talranix.base.MyBaseFragmentActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * ClassName: SendQQShareFragmentActivity Function: 发送到QQ分享
 */
public class SendQQShareFragmentActivity extends MyBaseFragmentActivity {

	private Tencent mTencent;
	private MyIUilistener myIUilistener;
	
	@Override
	protected boolean isUserMapNull() {
		return true;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {
		
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		Intent in = getIntent();
		myIUilistener = new MyIUilistener();
		sendQQShare(in.getStringExtra("title"), in.getStringExtra("content"),
				in.getStringExtra("openURL"), in.getStringExtra("imgURL"), myIUilistener);
	}

	@Override
	protected void initView() {
		
	}

	@Override
	protected void setViewData() {
		
	}

	@Override
	protected void initEvent() {
		
	}

	@Override
	protected void getData() {
		
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTencent != null) {
			mTencent.releaseResource();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mTencent is assigned only inside sendQQShare, so results can arrive before it exists.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);//无论授权是否成功，都调用此方法
		}
	}
	
	/**
	 * The share call is posted to the handler rather than made directly; when the base class
	 * handler is null, nothing is sent and the listener is never called.
	 */
	protected void sendQQShare(final String title, final String desp, final String openURL, final String iconURL, final IUiListener listener) {
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", desp);
		params.putString("targetUrl", openURL);
		params.putString("imageUrl", iconURL);
		params.putInt("cflag", 2);
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					mTencent.shareToQQ(SendQQShareFragmentActivity.this, params, listener);
				}
			});
		}
	}
	
	/**
	 * Every outcome shows a toast but none finishes the activity, so the screen stays open after
	 * the share ends.
	 */
	class MyIUilistener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			System.out.println(response.toString());
			utils.showToast(getApplicationContext(), response.toString());
		}

		@Override
		public void onError(UiError e) {
			utils.showToast(getApplicationContext(), e != null && e.errorMessage != null ? e.errorMessage : "未知错误");
		}

		@Override
		public void onCancel() {
			utils.showToast(getApplicationContext(), "用户取消操作");
		}

	}

}
