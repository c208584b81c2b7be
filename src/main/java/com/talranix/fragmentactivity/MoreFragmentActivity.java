/*
 * Runs the settings screen for the logged-in user: it shows the nickname and avatar and opens
 * rename, password, feedback, about, update-check and logout actions. Changing the avatar is a
 * chain of steps. The picker or camera image goes through a 1:1 crop, and the cropped bitmap is
 * saved as a JPEG into `imageFile`. Then `submitImage` asks for a license, `PostFileThread`
 * uploads the file, and `PostDataThread` writes the uploaded path into the profile. Each response
 * comes back through `handlerMessage` under the message codes given to the thread. Any failure
 * opens a retry prompt that restarts the chain at the license request. `user`, `imageFile`,
 * `photoList` and `pd` are shared across these steps.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.dialog.AddImageDialog;
import com.talranix.service.MyService;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.thread.PostFileThread;
import com.talranix.update.UpdateThread;
import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MoreFragmentActivity extends MyBaseFragmentActivity {
	private MyTitleBar mtb_title;
	private RelativeLayout rl_update_head,rl_user_name,rl_update_password,rl_feedback,rl_about,rl_app_update;
	private ImageView iv_head;
	private TextView tv_name,tv_exit_login;
	/**
	 * Profile map used for display; it starts as the application's user in init and is replaced
	 * after a successful rename (request 10) or a successful avatar update.
	 */
	private Map<String,Object> user;
	/**
	 * Progress dialog shown by submitImage and dismissed at the end of handlerMessage, except on
	 * the paths that return early while a follow-up request is still running.
	 */
	private ProgressDialog pd;
	/**
	 * Screen width in pixels, used as the width of the bottom picker dialog and as the side of the
	 * square avatar preview.
	 */
	private int width;
	
	/**
	 * Passed to the album picker so at most one image is chosen.
	 */
	private final int maxImg = 1;
	private DisplayImageOptions myOptions;
	/**
	 * Current picker or camera selection; only entry 0 and its "imagePath" are used to start the
	 * crop.
	 */
	private ArrayList<Map<String,Object>> photoList;
	/**
	 * Path of the cropped JPEG that gets uploaded; set to null when saving fails, which makes
	 * submitImage do nothing.
	 */
	private String imageFile;
	/**
	 * Filled from the license response and sent, together with licenseID, in the upload form.
	 */
	private String lockID;
	private String licenseID;
	
	
	/**
	 * Rename uses request code 10 so onActivityResult can refresh the nickname, while the other
	 * rows are started without waiting for a result.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_update_head:
				showDialog();
				break;
			case R.id.iv_head:
				showHead();
				break;
			case R.id.rl_user_name:
				Intent in = new Intent(getApplicationContext(), UpdateUserNameFragmentActivity.class);
				startActivityForResult(in, 10);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case R.id.rl_update_password:
				// Password change is refused when the user map flags the account as isDsf.
				if(getParse().parseBool(user.get("isDsf"))) {
					utils.showToast(getApplicationContext(), "第三方登录，不支持此功能");
				}else {
					startActivity(new Intent(getApplicationContext(), UpdatePasswordFragmentActivity.class));
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
				break;
			case R.id.rl_feedback:
				startActivity(new Intent(getApplicationContext(), FeedbackFragmentActivity.class));
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case R.id.rl_about:
				Intent intent = new Intent(getApplicationContext(), StringDataContentFragmentActivity.class);
				intent.putExtra("KEY", 2);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
				break;
			case R.id.rl_app_update:
				new UpdateThread(handler, this, false).start();
				break;
			// Logout clears the application's user, stops MyService and closes this screen.
			case R.id.tv_exit_login:
				((MyApplication)getApplication()).setUser(null);
				//停止服务
				stopService(new Intent(this, MyService.class));
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				break;
			default:
				break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		return true;
	}
	
	@Override
	protected boolean isToken() {
		return true;
	}

	/**
	 * Handles the avatar chain in order: 32768/39320 license, then 16384/16393 file upload, then
	 * 16640/16649 profile update. A success case that starts the next request returns straight
	 * away so the progress dialog stays up.
	 */
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
			// The upload succeeded only if result code is "200" and item SFilePath is non-empty.
			// For example, code "200" with an empty SFilePath falls through to the generic retry
			// prompt below, whereas a non-200 code shows the server's msg instead.
			case 16384:
				//上传文件成功，提交路径
				Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
				ArrayList<Map<String,Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
				
				String code = null;
				
				if(resultList != null  &&  resultList.size() > 0) {
					code = getParse().isNull(resultList.get(0).get("code"));
					
					if("200".equals(code)) {
						ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(mapXML, "item");
						if(itemList != null  &&  itemList.size() > 0) {
							String path = getParse().isNull(itemList.get(0).get("SFilePath"));
							
							if(path != null  &&  path.length() > 0) {
								Map<String,String> map = new HashMap<String, String>();
								// The uploaded server path is written to the profile as field_3,
								// using the token of the application's current user.
								map.put("field_3", path);
								
								new PostDataThread("CAPool/UpdClienter.aspx?token="+getParse().isNull(((MyApplication)getApplication()).getUser_2().get("token")),
										map, handler, 16640, 16649).start();
								return;
							}
						}
					}else {
						showSubmitImgDialog(getParse().isNull(resultList.get(0).get("msg")));
						break;
					}
				}
				showSubmitImgDialog("上传头像失败，是否重试？");
				break;
			case 16393:
				//提交图片时，上传文件失败
				showSubmitImgDialog("上传头像失败，是否重试？");
				break;
			case 16640:
				//更新成功
				mapXML = (Map<String, Map<String, Object>>) msg.obj;
				resultList = Resolve.getInstance().getList(mapXML, "result");
				
				if(resultList != null  &&  resultList.size() > 0) {
					// The raw code object is compared, so only a String equal to "200" counts as
					// success here.
					if("200".equals(resultList.get(0).get("code"))) {
						ArrayList<Map<String, Object>> userinfList = Resolve.getInstance().getList(mapXML, "userinf");
						if(userinfList != null  &&  userinfList.size() > 0) {
							// The returned userinf replaces the profile, but companyInfo and the
							// isDsf flag are carried over from the previous application user
							// before it is stored back.
							user = userinfList.get(0);
							
							Object obj = ((MyApplication)getApplication()).getUser_2().get("companyInfo");
							boolean isDsf = getParse().parseBool(((MyApplication)getApplication()).getUser_2().get("isDsf"));
							
							if(obj != null)
								user.put("companyInfo", obj);
							
							user.put("isDsf", isDsf);
							
							((MyApplication)getApplication()).setUser(user);
							utils.showToast(getApplicationContext(), "头像修改成功！");
							
							// Empty headimg shows the placeholder, a value containing "://" is
							// loaded as a full URL, and any other value is treated as relative and
							// prefixed with the R.string.ip resource.
							String headimg = getParse().isNull(user.get("headimg"));
							if(headimg.equals("")) {
								iv_head.setImageResource(R.drawable.user_head_loading_img);
							}else if (headimg.contains("://")) {
								imageLoader.displayImage(headimg, iv_head, myOptions);
							} else {
								imageLoader.displayImage(getString(R.string.ip) + headimg, iv_head, myOptions);
							}
							break;
						}
					}else {
						showSubmitImgDialog(getParse().isNull(resultList.get(0).get("msg")));
						break;
					}
				}
				showSubmitImgDialog("上传头像失败，是否重试？");
				break;
			case 16649:
				//更新失败
				showSubmitImgDialog("上传头像失败，是否重试？");
				break;
			// The license reply must carry both AppLockID and text (the license id); only then is
			// imageFile posted with the license id in the URL and the form.
			case 32768:
				//获取LicenseID成功
				mapXML = (Map<String, Map<String, Object>>) msg.obj;
				resultList = Resolve.getInstance().getList(mapXML, "result");
				code = null;
				
				if(resultList != null  &&  resultList.size() > 0) {
					code = getParse().isNull(resultList.get(0).get("code"));
					
					if("200".equals(code)) {
						lockID = getParse().isNull(resultList.get(0).get("AppLockID"));
						
						licenseID = getParse().isNull(resultList.get(0).get("text"));
						
						if(lockID == null  ||  lockID.length() <= 0  ||  licenseID == null  ||  licenseID.length() <= 0) {
							showSubmitImgDialog("上传头像失败，是否重试？");
						}else {
							Map<String,String> map = new HashMap<String, String>();
							map.put("AppLockID", lockID);
							map.put("LicenseID", licenseID);
							
							ArrayList<String> fileList = new ArrayList<String>();
							fileList.add(imageFile);
							
							new PostFileThread("AFU2012/PostFilesTS.aspx?LicenseID="+licenseID, map, fileList, 
									16384, 16393, -1, "jpeg", handler).start();
							return;
						}
					}else {
						showSubmitImgDialog(getParse().isNull(resultList.get(0).get("msg")));
					}
				}else {
					showSubmitImgDialog("上传头像失败，是否重试？");
				}
				break;
			case 39320:
				//获取LicenseID失败
				showSubmitImgDialog("上传头像失败，是否重试？");
				break;
			default:
				break;
		}
		
		// Reached on every break, so the progress dialog is closed after any failure prompt or
		// after the final profile update.
		if(pd.isShowing()) 
			pd.dismiss();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_more);
		
		width = getWindowManager().getDefaultDisplay().getWidth();
		user = ((MyApplication)getApplication()).getUser_2();
		
		// The avatar uses the same placeholder while loading, for an empty URI and on failure; it
		// is cached in memory and on disk, and drawn with corners rounded to 30dp.
		myOptions = new DisplayImageOptions.Builder()  
		.showImageOnLoading(R.drawable.user_head_loading_img) // 设置图片在下载期间显示的图片  
		.showImageForEmptyUri(R.drawable.user_head_loading_img) // 设置图片Uri为空或是错误的时候显示的图片  
		.showImageOnFail(R.drawable.user_head_loading_img) // 设置图片加载/解码过程中错误时候显示的图片  
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中  
		.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中  
		.considerExifParams(true)  
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(utils.dp2px(getApplicationContext(), 30.0F))) 
		.build();// 构建完成  
				
		pd = new ProgressDialog(this);
		// Not cancelable, so the back key cannot hide the dialog while an upload is running.
		pd.setCancelable(false);
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		rl_update_head = (RelativeLayout) findViewById(R.id.rl_update_head);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		rl_user_name = (RelativeLayout) findViewById(R.id.rl_user_name);
		tv_name = (TextView) findViewById(R.id.tv_name);
		rl_update_password = (RelativeLayout) findViewById(R.id.rl_update_password);
		rl_feedback = (RelativeLayout) findViewById(R.id.rl_feedback);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_app_update = (RelativeLayout) findViewById(R.id.rl_app_update);
		tv_exit_login = (TextView) findViewById(R.id.tv_exit_login);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.more1_zh));
		mtb_title.setTopHeight(statusBarHeight);
		
		tv_name.setText(getParse().isNull(user.get("nickname")));
		
		// A headimg containing "://" is used as is; otherwise it is appended to the R.string.ip
		// prefix.
		if(getParse().isNull(user.get("headimg")).contains("://")) {
			imageLoader.displayImage(getParse().isNull(user.get("headimg")), iv_head, myOptions);
		}else {
			imageLoader.displayImage(getString(R.string.ip)+getParse().isNull(user.get("headimg")), iv_head, myOptions);
		}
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
		
		rl_update_head.setOnClickListener(this);
		iv_head.setOnClickListener(this);
		rl_user_name.setOnClickListener(this);
		rl_update_password.setOnClickListener(this);
		rl_feedback.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		rl_app_update.setOnClickListener(this);
		tv_exit_login.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Back closes the screen with the reverse slide animation and consumes the key; other keys
		// go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	/**
	 * Request codes: 1 album picker, 2 crop, 3 camera, 10 rename. Both 1 and 3 lead into the crop,
	 * and 2 leads into the upload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1) {
			
			if(resultCode == RESULT_OK  &&  data.getExtras() != null) {
				
				photoList = (ArrayList<Map<String,Object>>) data.getSerializableExtra("selectedList");
				
				if(photoList == null  ||  photoList.size() <= 0) {
					//未选择图片
					
				}else {
					//选择了图片
					String outFile = getParse().isNull(photoList.get(0).get("imagePath"));
					// Each "." in the path gets a hash of the current time inserted before it,
					// e.g. "/x/a.jpg" becomes "/x/a<md5>.jpg", giving a crop output path that
					// differs from the source.
					outFile = outFile.replace(".", utils.MD5(String.valueOf(System.currentTimeMillis()))+".");
					
					startPhotoZoom(Uri.fromFile(new File(getParse().isNull(photoList.get(0).get("imagePath")))), Uri.fromFile(new File(outFile)));
				}
			}
		}else if(requestCode == 2) {
			//剪切图片返回
			
			if(resultCode == RESULT_OK) {
				
				// Cropped images go to images_data under the external cache when external storage
				// is mounted, otherwise under the internal cache.
				File imagesDir = null;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					imagesDir = new File(getExternalCacheDir().getPath()+"/images_data");
				}else {
					imagesDir = new File(getCacheDir().getPath()+"/images_data");
				}
				if(!imagesDir.exists())
					imagesDir.mkdirs();
				File bitFile = new File(imagesDir.getPath()+"/"+MyUtils.getInstance().MD5(String.valueOf(System.currentTimeMillis()))+".jpeg");
				
				Bitmap bitmap = null;
				
				Bundle body = data.getExtras();
				if(body != null) {
					// The crop is asked for return-data, so the bitmap is read from the "data"
					// extra rather than from the output file.
					bitmap = body.getParcelable("data");
				}
				
				if(bitmap != null) {
					try {
						FileOutputStream fos = new FileOutputStream(bitFile.getPath());
						// Saved at JPEG quality 100; imageFile is set only after the stream has
						// been closed without error.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
						//保存图片
						imageFile = bitFile.getPath();
						bitmap.recycle();
					} catch (IOException e) {
						utils.showToast(getApplicationContext(), "保存图片失败");
						imageFile = null;
					}
					
					// Called after both success and failure; with imageFile null, submitImage
					// shows nothing and sends nothing.
					submitImage();
				}
			}
			
		}else if(requestCode == 3) {
			//相机拍照返回
			if(MyApplication.fileUri != null) {
				// A sample size of 16 decodes at 1/16 of each side; the bitmap only serves to
				// check that the camera file can be read.
				BitmapFactory.Options op = new BitmapFactory.Options();
				op.inSampleSize = 16;
				Bitmap bm = BitmapFactory.decodeFile(MyApplication.fileUri.getPath(), op);
				if(bm != null) {
					Map<String,Object> map = new HashMap<String, Object>();
					map.put("isCheck", true);
					map.put("imagePath", MyApplication.fileUri);
					// a screen made again while the camera was open has no list yet
					if(photoList == null) {
						photoList = new ArrayList<Map<String,Object>>();
					}
					// Inserted at index 0 because the crop below always takes the first entry.
					photoList.add(0, map);
					
					if(photoList == null  ||  photoList.size() <= 0) {
						//未选择图片
						
					}else {
						//选择了图片
						
						String outFile = getParse().isNull(photoList.get(0).get("imagePath"));
						outFile = outFile.replace(".", utils.MD5(String.valueOf(System.currentTimeMillis()))+".");
						
						startPhotoZoom(Uri.fromFile(new File(getParse().isNull(photoList.get(0).get("imagePath")))), Uri.fromFile(new File(outFile)));
					}
				}
			}
		}else if(requestCode == 10) {
			// The rename screen has already updated the application user, so the name is re-read
			// from there.
			if(resultCode == RESULT_OK) {
				user = ((MyApplication)getApplication()).getUser_2();
				if(tv_name != null)
					tv_name.setText(getParse().isNull(user.get("nickname")));
			}
		}
	}
	
	/**
	 * Both the album option and the camera option reset photoList before starting, so an earlier
	 * selection is never reused.
	 */
	class MyOnDialogClickListener implements AddImageDialog.OnDialogClickListener {

		@Override
		public void dialogClick(Dialog dialog, View v) {
			switch (v.getId()) {
				case R.id.tv_in_the_to_xiangce:
					dialog.dismiss();
					
					if(photoList == null) {
						photoList = new ArrayList<Map<String,Object>>();
					}else{
						photoList.clear();
					}
					
					Intent in = new Intent(getApplicationContext(), AddImgFragmentActivity01.class);
					in.putExtra("selectedList", photoList);
					in.putExtra("maxImg", maxImg);
					startActivityForResult(in, 1);
					overridePendingTransition(R.anim.up_in, R.anim.down_out);
					break;
				case R.id.tv_in_the_to_xiangji:
					dialog.dismiss();
					
					if(photoList == null) {
						photoList = new ArrayList<Map<String,Object>>();
					}else{
						photoList.clear();
					}
					
					startXiangJi();
					break;
				case R.id.tv_cancel:
					dialog.dismiss();
					break;
				default:
					break;
			}
		}
	}
	
	private void showDialog() {
		// Bottom-aligned dialog, as wide as the screen, with MATCH_PARENT height.
		AddImageDialog dialog = new AddImageDialog(this, R.style.Theme_dialog, width, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setOnDialogClickListener(new MyOnDialogClickListener());
		dialog.show();
	}
	
	/**
	 * 开启相机
	 */
	private void startXiangJi() {
		// Needs mounted external storage. The photo path goes into TALRANIX_images, named by the
		// current time in milliseconds, and is kept in the static MyApplication.fileUri so the
		// request-3 result can find the file.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			MyApplication.fileUri = null;
			MyApplication.fileUri = new File(Environment.getExternalStorageDirectory().getPath()+"/TALRANIX_images");
			if(!MyApplication.fileUri.exists())
				MyApplication.fileUri.mkdirs();
			MyApplication.fileUri = new File(MyApplication.fileUri.getPath()+"/"+System.currentTimeMillis()+".jpeg");
			
			Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			in.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MyApplication.fileUri));
			startActivityForResult(in, 3);
		}else {
			utils.showToast(getApplicationContext(), "该设备不支持");
		}
	}
	
	
	
	/**
	 * Starts the system crop with a 1:1 ratio and 320x320 output. The cropped bitmap is returned
	 * in the result extras (return-data) and also aimed at outUri, and the result arrives as
	 * request 2.
	 */
	public void startPhotoZoom(Uri uri, Uri outUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", false);
		
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Shows the local file as a preview at once, then asks for a license using the device id and
	 * AppName 52; both failure codes are 39320. Retry re-enters here, so the whole chain starts
	 * again.
	 */
	private void submitImage() {
		if(imageFile != null) {
			imageLoader.displayImage("file://" + imageFile, iv_head, myOptions);
			pd.setMessage("上传头像中...");
			pd.show();
			
			new GetDataThread(getApplicationContext(), "AFU2012/PostFilesTS.aspx?DeviceToken="+
					utils.getDeviceId(getApplicationContext())+"&AppName=52", handler, 32768, 
					39320, 39320, false).start();
		}
	}
	
	/**
	 * The prompt cannot be dismissed without choosing. Retry resubmits the same imageFile, and
	 * cancel redraws the avatar from the user map, which undoes the local preview set by
	 * submitImage.
	 */
	private void showSubmitImgDialog(String msg) {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("提示");
		ab.setMessage(msg);
		ab.setCancelable(false);
		
		ab.setNegativeButton("重  试", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				submitImage();
			}
		});
		
		ab.setPositiveButton("取  消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				String headimg = getParse().isNull(user.get("headimg"));
				if(headimg.equals("")) {
					iv_head.setImageResource(R.drawable.user_head_loading_img);
				} else if (headimg.contains("://")) {
					imageLoader.displayImage(headimg, iv_head, myOptions);
				} else {
					imageLoader.displayImage(getString(R.string.ip) + headimg, iv_head, myOptions);
				}
			}
		});
		ab.show();
	}
	
	/**
	 * Shows the current avatar in a dialog, in a square the width of the screen, loaded with
	 * options rather than the rounded myOptions.
	 */
	private void showHead() {
		ImageView iv = new ImageView(this);
		ViewTreeObserver vto = iv.getViewTreeObserver();
		// The dialog view is sized to a square of the screen width before a draw, only when its
		// size differs, so a draw does not ask for a new layout. Returning true lets the draw go ahead.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				ViewGroup.LayoutParams lp = iv.getLayoutParams();
				if (lp.height != width || lp.width != width) {
					lp.height = width;
					lp.width = width;
					iv.setLayoutParams(lp);
				}
				return true;
			}
		});
		// The shown dialog is stored as the view's tag so that tapping the image can dismiss it.
		iv.setTag(new AlertDialog.Builder(this).setView(iv).show());
		
		if(getParse().isNull(user.get("headimg")).contains("://")) {
			imageLoader.displayImage(getParse().isNull(user.get("headimg")), iv, options);
		}else {
			imageLoader.displayImage(getString(R.string.ip)+getParse().isNull(user.get("headimg")), 
					iv, options);
		}
		
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AlertDialog)v.getTag()).dismiss();
			}
		});
	}
}
