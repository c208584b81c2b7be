/*
 * Shares a web page card to the Weibo client, built from the title, content, imageURL and openURL
 * extras of the launching intent, then shows the outcome in a toast and closes. On a first start,
 * init registers the share API and sends one multi-message request. When the activity is recreated
 * it does not send again and only passes its intent to the SDK to get the result. The result comes
 * back through onNewIntent to onResponse. The auth listener given with the request handles failure
 * and cancel, and stores a refreshed token. The back key or a tap on the window also closes the
 * page.
 */
package com.talranix.waibao.xlapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.talranix.base.MyBaseFragmentActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

/**
 * 微博客户端
 */
public class SendXLShareFragmentActivity extends MyBaseFragmentActivity implements IWeiboHandler.Response {

	/**
	 * Created and registered in init. onNewIntent uses it, so init must run before any result
	 * intent arrives.
	 */
	private IWeiboShareAPI mWeiboShareAPI;
	
	@Override
	public void onClick(View v) {}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return false;
	}

	@Override
	protected void handlerMessage(Message msg) {}

	@Override
	protected void init(Bundle savedInstanceState) {
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp();

		// 重建时分享请求已经发过，只接收结果
		if (savedInstanceState != null) {
			mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
			return;
		}

		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		
		weiboMessage.mediaObject = getWebpageObj();

		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds, as text, gives each send its own transaction id.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		// Passed to sendRequest together with the stored token, so the request carries its
		// authorization details and the permission scope string.
		AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
				"http://www.sina.com",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		Oauth2AccessToken accessToken = AccessTokenKeeper
				.readAccessToken(getApplicationContext());
		
		// Stays empty when no token has been stored.
		String token = "";
		if (accessToken != null) {
			token = accessToken.getToken();
		}
		mWeiboShareAPI.sendRequest(this, request, authInfo, token,
				new WeiboAuthListener() {

					@Override
					public void onWeiboException(WeiboException e) {
						utils.showToast(getApplicationContext(), "分享失败");
						finish();
					}

					@Override
					public void onComplete(Bundle bundle) {
						// Does not finish here, so the page stays open and waits for the share
						// result through onNewIntent.
						Oauth2AccessToken newToken = Oauth2AccessToken
								.parseAccessToken(bundle);
						AccessTokenKeeper.writeAccessToken(
								getApplicationContext(), newToken);
					}

					@Override
					public void onCancel() {
						utils.showToast(getApplicationContext(), "用户取消");
						finish();
					}
				});
	}

	@Override
	protected void initView() {}

	@Override
	protected void setViewData() {}

	@Override
	protected void initEvent() {
		// A tap anywhere on the window closes the page, so the user is not stuck if no result ever
		// arrives.
		getWindow().getDecorView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void getData() {}

	/**
	 * 监听系统Back键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The Weibo client comes back to this activity with a new intent. The SDK reads that
		// intent and calls onResponse on this object.
		mWeiboShareAPI.handleWeiboResponse(intent, this);
	}

	/**
	 * 接收微博客户端返回的分享结果，提示后关闭当前页面。
	 * 
	 * @param baseResponse
	 *            微博响应数据对象
	 */
	@Override
	public void onResponse(BaseResponse baseResponse) {
		// Any other error code shows no toast, but the page still closes below.
		switch (baseResponse.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			utils.showToast(getApplicationContext(), "分享成功");
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			utils.showToast(getApplicationContext(), "用户取消");
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			utils.showToast(getApplicationContext(), "分享失败");
			break;
		}
		finish();
	}
	
	/**
	 * 创建文本消息对象。
	 * 
	 * @return 文本消息对象。
	 */
	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		// Builds the text as the bracketed title, a newline, then the content. For example, title
		// "News" and content "Hi" give "[News]\nHi". A missing extra is joined in as the text
		// "null".
		textObject.text = "[" + getIntent().getStringExtra("title") + "]\n"
				+ getIntent().getStringExtra("content");
		return textObject;
	}
	
	/**
	 * 创建图片消息对象。
	 * 
	 * @return 图片消息对象。
	 */
	private ImageObject getImageObj() {
		ImageObject imageObject = new ImageObject();
		Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra(
				"imageURL"));
		if (bitmap != null) {
			// The bitmap is stretched to a fixed 150x150 whatever its aspect ratio. If the file
			// cannot be decoded, the image object is returned with no image.
			Bitmap bm = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
			imageObject.setImageObject(bm);
		}
		return imageObject;
	}
	
	/**
	 * 创建多媒体（网页）消息对象。
	 * 
	 * @return 多媒体（网页）消息对象。
	 */
	private WebpageObject getWebpageObj() {
		WebpageObject mediaObject = new WebpageObject();
		// A new GUID is made on each call, so each share gets its own identifier.
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = getIntent().getStringExtra("title");
		mediaObject.description = getIntent().getStringExtra("content");
		// 设置 Bitmap 类型的缩略图到网页对象里（本地图片读不出时不带缩略图）
		Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("imageURL"));
		if (bitmap != null) {
			// Uses the same fixed 150x150 scaling as the image object.
			Bitmap bm = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
			mediaObject.setThumbImage(bm);
		}
		// Link opened from the card. It comes straight from the openURL extra and may be null if
		// that extra is missing.
		mediaObject.actionUrl = getIntent().getStringExtra("openURL");
		// Fallback text sent with the web page card.
		mediaObject.defaultText = "网页链接";
		return mediaObject;
	}
}
