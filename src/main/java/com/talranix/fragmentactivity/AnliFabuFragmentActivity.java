/*
 * Lets the user publish a new case or edit an existing one, with a name, a description and one
 * image. Submitting runs a chain of requests that all report back to the shared handler: a GET
 * that returns a lock id and a license id (16384), a file upload using them that returns the
 * stored path (16385), then a post to OptECase.aspx with opt add or edit (16896). Editing without
 * picking a new image skips the first two steps and resends the old image path. The chosen image's
 * local path is kept as the ImageView's tag, set from the camera or album result, and whether it
 * is empty decides which route submit takes.
 */
package com.talranix.fragmentactivity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnClickListenerDialog;
import com.talranix.dialog.AddImageDialog;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.thread.PostFileThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AnliFabuFragmentActivity extends MyBaseFragmentActivity implements
		OnClickListenerDialog {
	private EditText edt_name, edt_content;
	private ImageView iv_imgload;
	private TextView tv_submit;
	private MyTitleBar mtb_title;
	// 上传图片
	private final int maxImg = 1;
	protected ArrayList<Map<String, Object>> mArrayList;
	/**
	 * Screen width in pixels, read in init and used as the width of the bottom image-source
	 * dialog.
	 */
	private int width;
	/**
	 * lockId and licenseId come from the first server reply and must both be non-empty before the
	 * upload starts; ImagePath holds the server path that the upload returns.
	 */
	private String lockId, licenseId, ImagePath;
	private ProgressDialog pd;
	/**
	 * Equal to the string isbianji in edit mode; any other value, including null, means a new case
	 * is added.
	 */
	private String isbianji;
	private Map<String, Object> user;
	private Map<String, Object> anli;
	private GetDataThread getDataThread;
	private String URL;

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// xml视图
		setContentView(R.layout.fragmentactivity_anlifabu);
		user = ((MyApplication) getApplication()).getUser_2();
		// 宽度
		width = getWindowManager().getDefaultDisplay().getWidth();
		pd = new ProgressDialog(this);
		// Both extras are read here, before getData runs; anli is only used in edit mode, where
		// its id, title, desc and img entries feed the form and the edit request.
		isbianji = (String) getIntent().getSerializableExtra("isbianji");
		anli = (Map<String, Object>) getIntent().getSerializableExtra("anli");
	}

	@Override
	protected void initView() {
		mArrayList = new ArrayList<Map<String, Object>>();
		// 标题
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		// 案例名称
		edt_name = (EditText) findViewById(R.id.edt_name);
		// 描述
		edt_content = (EditText) findViewById(R.id.edt_content);
		// 图片
		iv_imgload = (ImageView) findViewById(R.id.iv_imgload);
		// 提交
		tv_submit = (TextView) findViewById(R.id.tv_submit);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.anlifabu_zh));
		mtb_title.setTopHeight(statusBarHeight);
		edt_name.setFocusable(true);
		edt_name.setFocusableInTouchMode(true);
		edt_content.setFocusable(true);
		edt_content.setFocusableInTouchMode(true);
	}

	@Override
	protected void initEvent() {
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
		// 图片
		iv_imgload.setOnClickListener(this);
		// 提交
		tv_submit.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		// Only the text fields and the shown picture are filled; the ImageView tag stays unset, so
		// a submit without a new pick takes the direct edit path in onClick and resends the old
		// img value.
		if (isbianji != null && isbianji.equals("isbianji")) {
			// 如果传过来的是编辑模式
			if (anli != null && anli.size() > 0) {
				edt_name.setText(getParse().isNull(anli.get("title")));
				edt_content.setText(getParse().isNull(anli.get("desc")));
				// 图片
				imageLoader.displayImage(
						MyApplication.context.getString(R.string.ip)
								+ getParse().isNull(anli.get("img")),
						iv_imgload, options);
			}
		}
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		// Reply to the GET sent from onClick: the first result row must have code 200 and
		// non-empty AppLockID and text before the upload is started.
		case 16384:
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance()
					.getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				if ("200".equals(resultList.get(0).get("code"))) {
					lockId = getParse().isNull(
							resultList.get(0).get("AppLockID"));
					licenseId = getParse().isNull(resultList.get(0).get("text"));
					if (!lockId.equals("") && !licenseId.equals("")) {
						// 图片路径
						ArrayList<String> imgPathList = new ArrayList<String>();
						// One path only, matching maxImg; the tag is whatever the camera or album
						// result stored.
						imgPathList.add(getParse().isNull(
								iv_imgload.getTag()));
						// 提交参数
						Map<String, String> map = new HashMap<String, String>();
						map.put("AppLockID", lockId);
						map.put("LicenseID", licenseId);
						// 图片上传
						new PostFileThread(
								"AFU2012/PostFilesTS.aspx?LicenseID="
										+ licenseId, map, imgPathList,
								16385,
								16387,
								-1, "image/jpeg", handler).start();
						return;
					}
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(resultList.get(0).get("msg")));
				}
			}
			// Reached by every path that did not start the upload, so a non-200 reply shows its
			// server msg and then this toast as well.
			utils.showToast(getApplicationContext(), "图片上传失败");
			break;
		// Upload reply: on code 200 the first item row's SFilePath becomes the image field of the
		// publish request.
		case 16385:
			Map<String, Map<String, Object>> uploadMapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> uploadResultList = Resolve.getInstance()
					.getList(uploadMapXML, "result");
			if (uploadResultList != null && uploadResultList.size() > 0) {
				if ("200".equals(getParse()
						.isNull(uploadResultList.get(0).get("code")))) {
					ArrayList<Map<String, Object>> itemList = Resolve
							.getInstance().getList(uploadMapXML, "item");
					if (itemList != null && itemList.size() > 0) {
						ImagePath = getParse().isNull(
								itemList.get(0).get("SFilePath"));
						if (!ImagePath.equals("")) {
							// 提交
							Map<String, String> bd = new HashMap<String, String>();
							// Edit mode adds ReId from the edited case's id; a new case sends only
							// opt add.
							if (isbianji != null && isbianji.equals("isbianji")) {
								bd.put("opt", "edit");
								bd.put("ReId",
										getParse().isNull(anli.get("id")));
							} else {
								bd.put("opt", "add");
							}
							bd.put("token", getParse().isNull(user.get("token")));
							bd.put("field_1", getParse()
									.isNull(edt_name.getText()));
							bd.put("field_3", ImagePath);
							bd.put("field_8", getParse().isNull(
									edt_content.getText()));
							new PostDataThread("/AMAPI/OptECase.aspx", bd, handler,
									16896,
									39321).start();
							return;
						}
					}
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(uploadResultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "上传图片失败!");
			}
			// A code-200 reply with no item row or an empty SFilePath ends here with no toast,
			// only the dismiss below.
			break;
		case 16387:
			utils.showToast(getApplicationContext(), "图片上传失败");
			break;
		// Final publish reply, shared by the upload chain and the direct edit in onClick; on
		// success RESULT_OK goes back to the caller before the screen closes.
		case 16896:
			Map<String, Map<String, Object>> publishMapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> publishResultList = Resolve.getInstance()
					.getList(publishMapXML, "result");
			if (publishResultList != null && publishResultList.size() > 0) {
				if ("200".equals(publishResultList.get(0).get("code"))) {
					// 成功
					utils.showToast(getApplicationContext(), "发布成功！");
					setResult(RESULT_OK);
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				} else {
					// 失败
					utils.showToast(getApplicationContext(),
							getParse().isNull(publishResultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "发布失败！");
			}
			break;
		}
		// Every message that reaches this method ends by dismissing the progress dialog (a failed
		// request as 39321 or 39320 too); the only exits that keep it showing are the early returns
		// once the upload or the publish has started.
		pd.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			// isPost shows its own toast when a field is empty, and then nothing else happens
			// here.
			if (isPost()) {
				// No new picture in edit mode: skip the upload and resend the case with its
				// current img value as field_3.
				if (getParse().isNull(iv_imgload.getTag()).equals("")
						&& isbianji != null
						&& isbianji.equals("isbianji")) {
					// Dismissing first lets the same dialog be shown again with the new message.
					if (pd.isShowing()) {
						pd.dismiss();
					}
					pd.setMessage("更改信息中...");
					pd.setCancelable(false);
					pd.show();
					Map<String, String> bd = new HashMap<String, String>();
					bd.put("opt", "edit");
					bd.put("token", getParse().isNull(user.get("token")));
					bd.put("ReId", getParse().isNull(anli.get("id")));
					bd.put("field_1", getParse().isNull(edt_name.getText()));
					bd.put("field_3",
							getParse().isNull(anli.get("img")));
					bd.put("field_8",
							getParse().isNull(edt_content.getText()));
					new PostDataThread("/AMAPI/OptECase.aspx", bd,
							handler, 16896,
							39321).start();
				} else {
					// Adding a case requires a picture; in edit mode this branch is only reached
					// once a new picture was picked.
					if (getParse().isNull(iv_imgload.getTag()).equals("")) {
						utils.showToast(getApplicationContext(), "请选择一张图片");
					} else {
						if (pd.isShowing()) {
							pd.dismiss();
						}
						pd.setMessage("提交图片中...");
						pd.setCancelable(false);
						pd.show();
						// First step of the upload chain; the device id goes in the query and the
						// reply, 16384, carries the lock and license ids.
						URL = "AFU2012/PostFilesTS.aspx?DeviceToken="
								+ utils.getDeviceId(getApplicationContext())
								+ "&AppName=1";
						getDataThread = new GetDataThread(
								getApplicationContext(), URL, handler,
								16384,
								39321, 39320, false);
						getDataThread.start();
					}
				}
			}
			break;
		case R.id.iv_imgload:
			// The dialog opens only when the scale animation ends, so the tap feedback plays out
			// first.
			animation = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.my_scale_10_8);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					iv_imgload.clearAnimation();
					// 4 and 5 are the camera and album request codes that onActivityResult checks
					// as literals, so changing one side means changing the other.
					showDialog(4, 5, null);
				}
			});
			iv_imgload.startAnimation(animation);
			break;
		}
	}

	/**
	 * 弹出dialog
	 */
	private void showDialog(int requestCodeXiangJi, int requestCodeXiangCe,
			ArrayList<Map<String, Object>> photoList) {
		// Screen width by full height, anchored at the bottom; the listener keeps the request
		// codes so each button starts the matching flow.
		AddImageDialog dialog = new AddImageDialog(this, R.style.Theme_dialog,
				width, LayoutParams.MATCH_PARENT);
		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setOnDialogClickListener(
				new MyOnDialogClickListener(requestCodeXiangJi,
						requestCodeXiangCe, photoList));
		dialog.show();
	}

	class MyOnDialogClickListener implements AddImageDialog.OnDialogClickListener {
		private int requestCodeXiangJi, requestCodeXiangCe;
		private ArrayList<Map<String, Object>> photoList;

		public MyOnDialogClickListener(
				int requestCodeXiangJi,
				int requestCodeXiangCe, ArrayList<Map<String, Object>> photoList) {
			this.requestCodeXiangJi = requestCodeXiangJi;
			this.requestCodeXiangCe = requestCodeXiangCe;
			this.photoList = photoList;
		}

		@Override
		public void dialogClick(Dialog dialog, View v) {
			switch (v.getId()) {
			case R.id.tv_in_the_to_xiangji:
				// 相机
				dialog.dismiss();
				startXiangJi(requestCodeXiangJi);
				break;
			case R.id.tv_in_the_to_xiangce:
				// 相册
				dialog.dismiss();
				Intent in = new Intent(getApplicationContext(),
						AddImgFragmentActivity01.class);
				// photoList is null when opened from the image tap, so the picker starts with
				// nothing preselected.
				in.putExtra("selectedList", photoList);
				in.putExtra("maxImg", maxImg);
				startActivityForResult(in, requestCodeXiangCe);
				overridePendingTransition(R.anim.up_in, R.anim.down_out);
				break;
			case R.id.tv_cancel:
				// 取消
				dialog.dismiss();
				break;
			}
		}
	}

	/**
	 * 启动相机
	 */
	private void startXiangJi(int requestCode) {
		// 判断是否挂载了SD卡
		String storageState = Environment.getExternalStorageState();
		// Without mounted external storage the camera is not started and only a toast is shown.
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			// fileUri is a static field on MyApplication, so the path is still there when
			// onActivityResult reads it after the camera returns.
			MyApplication.fileUri = null;
			MyApplication.fileUri = new File(Environment
					.getExternalStorageDirectory().getPath() + "/TALRANIX_images");
			// 判断是否存在该目录
			if (!MyApplication.fileUri.exists()) {
				MyApplication.fileUri.mkdirs();
			}
			// Each shot gets a file named by the current millisecond time under TALRANIX_images, so
			// earlier photos are not overwritten.
			MyApplication.fileUri = new File(MyApplication.fileUri.getPath()
					+ "/" + System.currentTimeMillis() + ".jpeg");
			// 启动相机
			Intent in = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full image to this file rather than
			// returning a thumbnail in the result intent.
			in.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(MyApplication.fileUri));
			startActivityForResult(in, requestCode);
		} else {
			utils.showToast(getApplicationContext(), "该设备不支持");
		}
	}

	/**
	 * 启动返回事件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 相机
		if (requestCode == 4 && resultCode == RESULT_OK) {
			if (MyApplication.fileUri != null) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				// Decodes at one sixteenth of each side, for example a 4000 by 3000 photo to about
				// 250 by 187, only to check that the file holds a readable image; the bitmap is
				// not displayed.
				op.inSampleSize = 16;
				Bitmap bm = BitmapFactory.decodeFile(MyApplication.fileUri
						.getPath(), op);
				// A capture that left no decodable file returns here, so the tag keeps its
				// previous value.
				if (bm == null) {
					return;
				}
				if (iv_imgload != null) {
					// The tag holds the File here, while the album branch stores a path string;
					// both are read back through getParse().isNull for display and upload.
					iv_imgload.setTag(MyApplication.fileUri);
					imageLoader.displayImage("file://"
							+ getParse().isNull(iv_imgload.getTag()),
							iv_imgload, options);
				}
			}
		}
		// 相册
		if (requestCode == 5 && resultCode == RESULT_OK) {
			ArrayList<Map<String, Object>> photoList = (ArrayList<Map<String, Object>>) data
					.getSerializableExtra("selectedList");
			if (photoList != null && photoList.size() > 0) {
				if (iv_imgload != null) {
					// Only the first selected entry's imagePath is used.
					iv_imgload.setTag(getParse().isNull(
							photoList.get(0).get("imagePath")));
					imageLoader.displayImage(
							"file://" + getParse().isNull(iv_imgload.getTag()),
							iv_imgload, options);
				}
			}
		}
	}

	@Override
	public void determine() {

	}

	@Override
	public void cancel() {

	}

	/**
	 * 校验输入
	 */
	private boolean isPost() {
		boolean canPost = false;
		// The name is checked before the description, so at most one toast appears per attempt;
		// text made only of spaces still counts as filled.
		if (edt_name.getText() != null
				&& edt_name.getText().toString().length() != 0) {
			if (edt_content.getText() != null
					&& edt_content.getText().toString().length() != 0) {
				canPost = true;
			} else {
				utils.showToast(getApplicationContext(), "请输入描述");
			}
		} else {
			utils.showToast(getApplicationContext(), "请输入案例名称");
		}
		return canPost;
	}

	/**
	 * 按下按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves with the same animation as the title bar's left button and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
