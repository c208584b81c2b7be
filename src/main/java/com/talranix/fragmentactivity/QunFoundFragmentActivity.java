/*
 * Collects a group name and an avatar image, uploads the image, then passes the group fields on to
 * QunFoundSecondFragmentActivity. The avatar's local path is kept as the tag of iv_imgload and is
 * set from either the camera (request 4) or the album picker (request 5). Submit shows a progress
 * dialog and fetches upload credentials as message 16384, which starts a file upload. On success
 * that upload returns message 16385, which builds qunObject and opens the second screen with
 * request code 6. A successful second step closes this screen with RESULT_OK.
 */
package com.talranix.fragmentactivity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.talranix.dialog.AddImageDialog;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostFileThread;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 创建群第一步：填写群名称、选择群头像。头像上传后把群属性(qunObject)交给第二步选择群成员。
 */
public class QunFoundFragmentActivity extends MyBaseFragmentActivity {
	private MyTitleBar mtb_title;
	private EditText edt_name;
	private ImageView iv_imgload;
	private TextView tv_submit;
	/**
	 * Logged-in user map from the application, and its token goes into qunObject.
	 */
	private Map<String, Object> user;
	/**
	 * Created once in init and reused for each submit.
	 */
	private ProgressDialog pd;
	/**
	 * Screen width, used as the width of the image source dialog.
	 */
	private int width;

	@Override
	protected boolean isUserMapNull() {
		return true;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_foundqun);
		user = ((MyApplication) getApplication()).getUser_2();
		width = getWindowManager().getDefaultDisplay().getWidth();
		pd = new ProgressDialog(this);
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		edt_name = (EditText) findViewById(R.id.edt_name);
		iv_imgload = (ImageView) findViewById(R.id.iv_imgload);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.chuangjianqun_zh));
		mtb_title.setTopHeight(statusBarHeight);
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
		iv_imgload.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		// 第一步：取得上传凭证后上传头像
		case 16384:
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance()
					.getList((Map<String, Map<String, Object>>) msg.obj, "result");
			if (resultList != null && resultList.size() > 0) {
				if ("200".equals(resultList.get(0).get("code"))) {
					String lockId = getParse().isNull(resultList.get(0).get("AppLockID"));
					String licenseId = getParse().isNull(resultList.get(0).get("text"));
					// Both values must be non-empty. The response's text field is sent as
					// LicenseID in the query string, and it is also sent together with AppLockID
					// as form fields.
					if (!lockId.equals("") && !licenseId.equals("")) {
						ArrayList<String> imgPathList = new ArrayList<String>();
						// The upload sends the single local path that onActivityResult stored in
						// the tag.
						imgPathList.add(getParse().isNull(iv_imgload.getTag()));
						Map<String, String> map = new HashMap<String, String>();
						map.put("AppLockID", lockId);
						map.put("LicenseID", licenseId);
						// A successful upload returns as 16385 and a failed one as 16387, and both
						// are handled below.
						new PostFileThread("AFU2012/PostFilesTS.aspx?LicenseID=" + licenseId, map, imgPathList,
								16385, 16387, -1, "image/jpeg", handler).start();
						// 上传中，进度框继续显示
						return;
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(resultList.get(0).get("msg")));
				}
			}
			// Reached on every failure of the credential step. When the code is not 200 this toast
			// follows the server's msg toast, so the user sees two toasts.
			utils.showToast(getApplicationContext(), "图片上传失败");
			break;
		// 第二步：头像上传成功，带着群属性进入选择群成员
		case 16385:
			Map<String, Map<String, Object>> uploadXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> uploadResultList = Resolve.getInstance().getList(uploadXML, "result");
			if (uploadResultList != null && uploadResultList.size() > 0) {
				if ("200".equals(getParse().isNull(uploadResultList.get(0).get("code")))) {
					ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(uploadXML, "item");
					// The server path of the uploaded image is required, and without it the second
					// step is not started.
					if (itemList != null && itemList.size() > 0
							&& !getParse().isNull(itemList.get(0).get("SFilePath")).equals("")) {
						// 创建群的完整提交参数，由第二步原样提交到 /AMAPI/OptChatGroup.aspx
						HashMap<String, String> qunObject = new HashMap<String, String>();
						qunObject.put("opt", "add");
						qunObject.put("token", getParse().isNull(user.get("token")));
						// The name is stored as typed, since the trim in onClick is used only for
						// the empty check.
						qunObject.put("field_1", getParse().isNull(edt_name.getText()));
						qunObject.put("field_3", getParse().isNull(itemList.get(0).get("SFilePath")));
						Intent intent = new Intent(getApplicationContext(), QunFoundSecondFragmentActivity.class);
						intent.putExtra("qunObject", (Serializable) qunObject);
						// onActivityResult matches request code 6 to close this screen once the
						// group exists.
						startActivityForResult(intent, 6);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					} else {
						utils.showToast(getApplicationContext(), "图片上传失败");
					}
				} else {
					utils.showToast(getApplicationContext(), getParse().isNull(uploadResultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "上传图片失败!");
			}
			break;
		case 16387:
		case 39320:
		case 39321:
			utils.showToast(getApplicationContext(), "图片上传失败");
			break;
		default:
			break;
		}
		// Closes the dialog for every handled or unknown message. Only the successful credential
		// branch returns before this line, which keeps the dialog up while the upload runs.
		pd.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit:
			// A name made only of spaces counts as empty.
			if (getParse().isNull(edt_name.getText()).trim().length() == 0) {
				utils.showToast(getApplicationContext(), "请输入群名称");
			} else if (getParse().isNull(iv_imgload.getTag()).equals("")) {
				utils.showToast(getApplicationContext(), "请选择群头像");
			} else {
				pd.setMessage("提交图片中...");
				pd.setCancelable(false);
				pd.show();
				// The device id and AppName=1 go in the query string. 16384 is the success code,
				// and 39321 and 39320 are the error codes.
				new GetDataThread(getApplicationContext(), "AFU2012/PostFilesTS.aspx?DeviceToken="
						+ utils.getDeviceId(getApplicationContext()) + "&AppName=1", handler, 16384, 39321, 39320,
						false).start();
			}
			break;
		case R.id.iv_imgload:
			// The source dialog opens only after the press animation ends.
			animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.my_scale_10_8);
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
					showDialog();
				}
			});
			iv_imgload.startAnimation(animation);
			break;
		default:
			break;
		}
	}

	/**
	 * 选择头像：相机(4)或相册(5)
	 */
	private void showDialog() {
		// The dialog is full screen width, matches the parent's height and is anchored at the
		// bottom.
		AddImageDialog dialog = new AddImageDialog(this, R.style.Theme_dialog, width, LayoutParams.MATCH_PARENT);
		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setOnDialogClickListener(new AddImageDialog.OnDialogClickListener() {
			@Override
			public void dialogClick(Dialog dialog, View v) {
				switch (v.getId()) {
				case R.id.tv_in_the_to_xiangji:
					dialog.dismiss();
					startXiangJi(4);
					break;
				case R.id.tv_in_the_to_xiangce:
					dialog.dismiss();
					Intent in = new Intent(getApplicationContext(), AddImgFragmentActivity01.class);
					// With maxImg 1 the picker replaces its selection rather than adding to it, so
					// at most one image comes back.
					in.putExtra("maxImg", 1);
					startActivityForResult(in, 5);
					overridePendingTransition(R.anim.up_in, R.anim.down_out);
					break;
				case R.id.tv_cancel:
					dialog.dismiss();
					break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * 启动相机，照片存到 TALRANIX_images 目录
	 */
	private void startXiangJi(int requestCode) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The static MyApplication.fileUri first holds the folder and is then reset to the
			// photo file. onActivityResult reads it back for request 4.
			MyApplication.fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/TALRANIX_images");
			if (!MyApplication.fileUri.exists()) {
				MyApplication.fileUri.mkdirs();
			}
			// The file name is the current time in milliseconds, so each capture gets a new file.
			MyApplication.fileUri = new File(MyApplication.fileUri.getPath() + "/" + System.currentTimeMillis() + ".jpeg");
			Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT set, the camera writes the photo to this file instead of returning
			// it in the result intent.
			in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MyApplication.fileUri));
			startActivityForResult(in, requestCode);
		} else {
			utils.showToast(getApplicationContext(), "该设备不支持");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 相机
		if (requestCode == 4 && resultCode == RESULT_OK && MyApplication.fileUri != null
				&& MyApplication.fileUri.exists()) {
			// A camera result is used only if the file was actually written. Its path becomes the
			// tag that submit checks and uploads.
			iv_imgload.setTag(MyApplication.fileUri.getPath());
			imageLoader.displayImage("file://" + MyApplication.fileUri.getPath(), iv_imgload, options);
		}
		// 相册
		if (requestCode == 5 && resultCode == RESULT_OK && data != null) {
			ArrayList<Map<String, Object>> photoList = (ArrayList<Map<String, Object>>) data
					.getSerializableExtra("selectedList");
			if (photoList != null && photoList.size() > 0) {
				// Only the first returned entry is used.
				iv_imgload.setTag(getParse().isNull(photoList.get(0).get("imagePath")));
				imageLoader.displayImage("file://" + getParse().isNull(iv_imgload.getTag()), iv_imgload, options);
			}
		}
		// 第二步建群成功(结果码6，isOk为true)后一起关闭，我的群列表随即刷新
		if (requestCode == 6 && resultCode == 6 && data != null && data.getBooleanExtra("isOk", false)) {
			// RESULT_OK tells the opener that a group was created.
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same slide animation as the title bar's left button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
