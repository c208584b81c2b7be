/*
 * Builds a bottom-anchored share sheet that sends an image, title, text and link to WeChat chat,
 * WeChat Moments, QQ or a Weibo sharing screen. Callers first get an image file, then pass it to
 * showShareDialog. The file is either a downsized cached server picture or the launcher icon from
 * getLogo, or a window screenshot from getImagePath. showShareDialog checks the file, stores a
 * WeChat API object in a shared field and attaches a click handler to each option. Each handler
 * plays a press animation, then after 200 ms calls the matching send method and dismisses the
 * dialog. The QQ client is created lazily and also receives activity results, so its callbacks
 * reach the listener.
 */
package com.talranix.base;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talranix.utils.MyUtils;
import com.talranix.waibao.R;
import com.talranix.waibao.xlapi.SendXLShareFragmentActivity;
import com.talranix.wx.util.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 仅用于分享对话框的方法
 *
 */
public abstract class BaseShareFragmentActivity extends MyBaseFragmentActivity {
	/**
	 * Created on the first QQ share and kept for the life of the activity, so onActivityResult can
	 * forward results to it.
	 */
	private Tencent mTencent;
	/**
	 * Set by showShareDialog before the dialog is shown, so it is filled whenever a WeChat click
	 * handler reads it.
	 */
	private IWXAPI api;

	/**
	 * 获取分享图标,URIPath为图片在服务器上的大图地址 没找到则返回程序logo
	 * 
	 * @return
	 */
	protected File getLogo(String URIPath) {
		File path = null;
		Bitmap Bmp;
		// 从图片缓存中获取缩小后的图片
		if (URIPath != null) {
			// Looks up the disk-cached copy of the server image; a null result means no cached
			// copy exists, so the code falls through to the icon.
			File cache = imageLoader.getDiscCache().get(URIPath);
			if (cache != null) {
				// The options make the decode produce a picture near 150x150 instead of full
				// resolution; null options skip to the fallback.
				BitmapFactory.Options op = utils.reduceBitmap(150, 150, cache.getPath());
				if (op != null) {
					 Bmp = BitmapFactory.decodeFile(cache.getPath(), op);
					 if(Bmp!=null){
						 // The small bitmap is written to a new file; path stays null if saving
						 // fails, which selects the icon branch below.
						 String filePath = utils.saveBitmap(getApplicationContext(), Bmp);
						 if(filePath!=null){
							 path = new File(filePath);
							 Bmp.recycle();
						 }
					 }

				}
			}
		}
		if (path != null) {
			return path;
		} else {// 如果没有缓存图片，则加载本地图标
			FileOutputStream fos = null;
			// The fallback is a fixed cache file named logo; a successful decode shows an earlier
			// call already wrote a readable image there, so it is returned without rewriting.
			File f = utils.getCache(getApplicationContext(), "logo", "logo",
					true);
			Bmp = BitmapFactory.decodeFile(f.getPath());
			if (Bmp != null) {
				Bmp.recycle();
				Bmp = null;
				return f;
			} else {
				// When the logo file is absent or unreadable, the launcher icon is encoded as JPEG
				// at quality 90 into it; an I/O failure ends in a null return rather than an
				// exception.
				Bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				if (Bmp != null) {
					try {
						fos = new FileOutputStream(f);
						try {
							Bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
							fos.flush();
						} finally {
							fos.close();
						}
						Bmp.recycle();
						Bmp = null;
						return f;
					} catch (FileNotFoundException e) {
						f = null;
					} catch (IOException e) {
						f = null;
					}
				}
			}
			// Reached when neither the cached logo nor the launcher icon could be decoded, or when
			// writing the icon failed.
			return null;
		}

	}

	/**
	 * 获取截屏后，保存的图片路径
	 * 
	 * @return
	 */
	protected File getImagePath() {
		//获取宽高
		 WindowManager windowManager = getWindowManager();
		 Display display = windowManager.getDefaultDisplay();
		 int w = display.getWidth();
		 int h = display.getHeight();
		 //生成图片
		 Bitmap Bmp = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 ); 
		 //获取屏幕
		 View decorview = getWindow().getDecorView(); 
		 // With the drawing cache enabled, getDrawingCache returns the current content of the
		 // whole decor view as a bitmap.
		 decorview.setDrawingCacheEnabled(true); 
		 Bmp = decorview.getDrawingCache(); 
		 //保存图片
		 File f;
		 // The external cache is used when storage is mounted, otherwise the internal cache; both
		 // use an image subfolder created on demand.
		 if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
			 f = new File(getExternalCacheDir().getPath() + "/image");
		else
			f = new File(getCacheDir().getPath() + "/image");
		if (!f.exists()) {
			f.mkdirs();
		}
		File file;
		try {
			// The name is the MD5 of the current millisecond time, so two captures taken a second
			// apart get two different files.
			String filepath = f.getPath() + "/"
					+ MyUtils.getInstance().MD5(String.valueOf(System.currentTimeMillis()))
					+ ".jpeg";
			file = new File(filepath);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			if (null != fos) {
				try {
					Bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.flush();
				} finally {
					fos.close();
				}
			}
			// Recycling the bitmap and destroying the cache after writing releases the captured
			// pixels; the next capture renders again.
			if(Bmp!=null&&decorview!=null){
				Bmp.recycle();
				decorview.destroyDrawingCache();
			}
		} catch (Exception e) {
			// Any failure while creating or writing the file returns null, which showShareDialog
			// reports with a toast.
			file = null;
			Log.e("保存截图异常", "保存截图异常");
		}
		return file;
	}

	/**
	 * 显示对话框
	 * 
	 * @param file
	 */
	protected void showShareDialog(File file, String title,
			String content, String URI,IUiListener listener) {
		// 判断数据对象是否为空
		if (file == null) {
			// A null file and a missing file both stop here with a toast, so no dialog or WeChat
			// object is created.
			Toast.makeText(getApplicationContext(), "获取图片失败！",
					Toast.LENGTH_SHORT).show();
			return;
		} else if (!file.exists()) {
			Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_LONG)
					.show();
			return;
		} else {
			//初始化微信对象
			api = getIWXAPI();
			// 创建dialog对象
			Dialog dialog = new Dialog(this, R.style.Theme_dialog);
			// 设置布局文件
	        View view = getLayoutInflater().inflate(R.layout.dialog_share, null);
	        ((RelativeLayout) view.findViewById(R.id.rl_friends_dialog)).setOnClickListener(new ShareDialogOnclick(dialog,  file,  title,  content,  URI, listener));
			((RelativeLayout) view.findViewById(R.id.rl_moments_dialog)).setOnClickListener(new ShareDialogOnclick(dialog,  file,  title,  content,  URI, listener));
			((RelativeLayout) view.findViewById(R.id.rl_qq_dialog)).setOnClickListener(new ShareDialogOnclick(dialog,  file,  title,  content,  URI, listener));
			((RelativeLayout) view.findViewById(R.id.rl_weibo_dialog)).setOnClickListener(new ShareDialogOnclick(dialog,  file,  title,  content,  URI, listener));
			((Button) view.findViewById(R.id.bt_cancel_dialog)).setOnClickListener(new ShareDialogOnclick(dialog,  file,  title,  content,  URI, listener));
			// All five views get the same listener class with the same arguments; onClick tells
			// them apart by view id.
			dialog.setContentView(view);
			dialog.setCancelable(true); // 用户可以点击后退关闭 Dialog
			dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			dialog.show();
			// After show, the width is set to the full display width so the bottom sheet spans the
			// screen; this only happens if the dialog is actually showing.
			if (dialog.isShowing()) {
				WindowManager.LayoutParams wlp = dialog.getWindow()
						.getAttributes();
				wlp.width = getWindowManager().getDefaultDisplay().getWidth();
				dialog.getWindow().setAttributes(wlp);
			}
		}
	}

	/**
	 * Holds one share request's data and sends a click to the matching channel.
	 */
	class ShareDialogOnclick implements View.OnClickListener {
		private Dialog dialog;
		private String title;
		private String content;
		private String URI;
		private IUiListener listener;
		private File file;

		public ShareDialogOnclick() {
		}

		public ShareDialogOnclick(Dialog dialog, File file, String title,
				String content, String URI,IUiListener listener) {
			this.dialog = dialog;
			this.file = file;
			this.title = title;
			this.content = content;
			// A null or empty link is replaced by the app's download address string, so every
			// channel receives a link.
			this.URI = (URI != null && URI.length() != 0) ? URI : getString(R.string.down_address);
			this.listener = listener;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_friends_dialog:// 微信
				v.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.my_set_10_8));
				// The 200 ms delay lets the press animation play before sharing starts; if handler
				// is null, the click only animates.
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							sendWXPathImage(file, title, content, URI,
									api, false);
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					}, 200);
				}
				break;
			case R.id.rl_moments_dialog:// 微信朋友圈
				v.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.my_set_10_8));
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							// Moments receives an empty description, while the chat option sends
							// the content.
							sendWXPathImage(file, title, "", URI,
									api, true);
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					}, 200);
				}
				break;
			case R.id.rl_qq_dialog:// QQ
				v.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.my_set_10_8));
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							sendQQShare(title, content, URI,
									file.getPath(),listener);
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					}, 200);
				}
				break;
			case R.id.rl_weibo_dialog:// 微博
				v.startAnimation(AnimationUtils.loadAnimation(
						getApplicationContext(), R.anim.my_set_10_8));
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							// Weibo dismisses the dialog before starting its activity, while the
							// other channels dismiss after sending.
							if (dialog != null) {
								dialog.dismiss();
							}
							sendXLShare(title, content, file.getPath(), URI);
						}
					}, 200);
				}
				break;
			// Cancel only dismisses, with no animation or delay.
			case R.id.bt_cancel_dialog:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取IWXAPI对象
	 * @return
	 */
	protected IWXAPI getIWXAPI() {
		// Creates and registers a new API object on each call, so every dialog gets its own
		// registered instance.
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
		return api;
	}

	/**
	 * 微信分享图片
	 * 
	 * @param filePath
	 *            图片路径
	 * @param Title
	 *            标题
	 * @param description
	 *            简介
	 * @param url
	 *            网页链接
	 * @param api
	 *            微信api对象
	 * @param isSendFriends
	 *            true-发送到朋友圈，false-发送给朋友
	 */
	protected void sendWXPathImage(File filePath, String Title,
			String description, String url, IWXAPI api, boolean isSendFriends) {
		// Moments needs an extra API support check; chat only needs the app installed.
		if (!api.isWXAppInstalled()) {
			Toast.makeText(getApplicationContext(), "请安装微信客户端", Toast.LENGTH_SHORT)
					.show();
			return;
		} else if (isSendFriends && !api.isWXAppSupportAPI()) {
			Toast.makeText(getApplicationContext(), "此版本不支持", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// 判断数据对象是否为空
		if (!filePath.exists()) {
			Toast.makeText(getApplicationContext(), "获取图片失败", Toast.LENGTH_LONG)
					.show();
			return;
		}

		// 初始化一个WXWebpageObject对象
		WXWebpageObject webObj = new WXWebpageObject();
		webObj.webpageUrl = url;

		// 用该webObj对象创建一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webObj);
		msg.title = Title == null ? "" : Title;// 初始化标题
		msg.description = description == null ? "" : description;// 初始化内容

		// 获取图片
		Bitmap bmp = BitmapFactory.decodeFile(filePath.getPath());
		// The thumbnail is forced to 150x150 whatever the source aspect ratio; the full bitmap is
		// recycled right after scaling.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
		bmp.recycle();
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is img followed by the current milliseconds, for example img123456.
		req.transaction = buildTransaction("img");
		req.message = msg;
		// The flag picks the Moments timeline or a one-to-one chat.
		req.scene = isSendFriends ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;

		// 调用api接口发送数据到微信
		api.sendReq(req);
	}

	/**
	 * A null type gives only the millisecond string.
	 */
	private String buildTransaction(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * QQ上分享
	 * 
	 * @param title
	 *            标题
	 * @param content
	 *            分享内容
	 * @param openURL
	 *            网页链接
	 * @param imgURL
	 *            图片路径
	 * @param listener
	 * */
	protected void sendQQShare(String title, String content, String openURL,
			String imgURL,IUiListener listener) {
		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
					getApplicationContext());
		}
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);// 标题
		params.putString("summary", content);// 简介
		params.putString("targetUrl", openURL);// 点击链接
		// The local path of the share file is passed as the image link.
		params.putString("imageUrl", imgURL);// 图片链接
		params.putInt("cflag", 2);
		mTencent.shareToQQ(BaseShareFragmentActivity.this,
				params, listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding lets the QQ SDK deliver the share outcome to the listener given in
		// sendQQShare; before the first QQ share, mTencent is null and nothing is forwarded.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 微博分享
	 */
	protected void sendXLShare(String title,String content,String imageURL,String openURL){
		// Weibo sharing is handed to a separate screen, which receives the image as a file path
		// under imageURL.
		Intent in = new Intent(getApplicationContext(), SendXLShareFragmentActivity.class);
		in.putExtra("title", title);
		in.putExtra("content", content);
		in.putExtra("imageURL", imageURL);
		in.putExtra("openURL", openURL);
		startActivity(in);
	}
}
