/*
 * Edits the logged-in user's company profile and submits it to the server. getData fills the form
 * from the user's "companyInfo" map. The region comes from a chained city and area picker, the
 * business type from a picker fed by a cached configuration, and each of two images from the
 * camera or the gallery. On submit, isPost validates the form; new images are uploaded one at a
 * time under a lock obtained first, and then the address is geocoded. onGeocodeSearched posts the
 * update, and the refreshed company data is written back into the application user before the
 * details screen opens. Every background reply comes back to handlerMessage as a message code, and
 * the fields for flags, lock values, image paths and companyMap carry state from one step to the
 * next.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnClickListenerDialog;
import com.talranix.contants.OnGetConfigure;
import com.talranix.dialog.AddImageDialog;
import com.talranix.dialog.ShowBuilderDialog;
import com.talranix.thread.GetDataThread;
import com.talranix.thread.PostDataThread;
import com.talranix.thread.PostFileThread;
import com.talranix.utils.Resolve;
import com.talranix.utils.SaveListObject;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UpdateCompanyInfoFragmentActivity extends MyBaseFragmentActivity
		implements OnGetConfigure, OnClickListenerDialog,
		GeocodeSearch.OnGeocodeSearchListener {
	private FrameLayout fl_parent;
	private MyTitleBar mtb_title;
	/**
	 * Form inputs; onClick hides the soft keyboard for all six before it handles any tap.
	 */
	private EditText et_company_name, et_contact_person, et_phone,
			et_detailed_address, et_description, et_scope_of_business;
	private TextView tv_address, tv_business_type, tv_determine;
	private RelativeLayout rl_business_type;
	private ImageView iv_post_business_license, iv_post_banner_img;
	private GeocodeSearch geocodeSearch;
	/**
	 * Screen width in pixels, used as the width of the bottom image-source dialog.
	 */
	private int width;
	/**
	 * Region text built across the two pickers: the city title is appended first, and the area
	 * picker's returned string then replaces it. A new city pick resets it to empty.
	 */
	private String cityArea;
	/**
	 * Retry dialog for configuration failures; its determine callback reloads the configuration.
	 */
	private ShowBuilderDialog dialog;
	/**
	 * The "date" value of the ServiceLib configuration item, used as the cache file name for
	 * business types. It is written on the onGetConfigure worker thread and read when the 0x8000
	 * reply is handled.
	 */
	private String fileName;
	/**
	 * One progress dialog is shared by every step of loading and submitting. Cases in
	 * handlerMessage that start another request return early so that it stays up.
	 */
	private ProgressDialog pd;
	/**
	 * User map read once in init; its "companyInfo" entry supplies the prefill values and the
	 * stored image paths.
	 */
	private Map<String, Object> user;
	/**
	 * lockId and licenseId come from the 0x4000 reply and go with every file post. YYZZImagePath
	 * and GGTImagePath hold the server paths of the license and the banner, and both must be
	 * non-empty before the update is posted.
	 */
	private String lockId, licenseId, YYZZImagePath, GGTImagePath;
	/**
	 * Passed to the gallery picker as "maxImg", so one image is picked per tap.
	 */
	private final int maxImg = 1;
	/**
	 * Set when the license or banner view's tag holds a newly picked local image. Together they
	 * choose which upload branch runs in the 0x4000 and 0x4002 cases.
	 */
	private boolean isyyzz = false, isgg = false;
	/**
	 * Re-parsed from user on every submit tap. It supplies the stored image paths and the old
	 * region name that onGeocodeSearched compares against.
	 */
	private Map<String, Object> companyMap;
	private Map<String, String> mapPost;
	/**
	 * Spacer whose height follows the soft keyboard, set by the layout listener in initEvent.
	 */
	private View view;
	/**
	 * Routes taps on the submit button, the region, the business type and the two images. The
	 * submit path starts the chain that ends in onGeocodeSearched.
	 */
	@Override
	public void onClick(View v) {
		utils.setKeyBoardGone(getApplicationContext(), et_company_name,
				et_contact_person, et_phone, et_detailed_address, et_description,
				et_scope_of_business);
		switch (v.getId()) {
		case R.id.tv_determine:
			// Read fresh on each tap so the checks below use the stored license and banner paths
			// of the current user map.
			companyMap = getParse().parseMap(user.get("companyInfo"));
			if (isPost()) {
				// No new images picked and both images already on the server: no upload is needed
				if("".equals(getParse().isNull(iv_post_business_license.getTag()))&&"".equals(getParse().isNull(iv_post_banner_img.getTag())) &&
						!"".equals(getParse().isNull(companyMap.get("license"))) && !"".equals(getParse().isNull(companyMap.get("adimg")))){
					if (pd.isShowing()) {
						pd.dismiss();
					}
					pd.setMessage("\u4fee\u6539\u8d44\u6599\u4e2d...");
					pd.setCancelable(false);
					pd.show();
					// The stored images are kept, and the address is geocoded as after an upload:
					// onGeocodeSearched merges a changed region into field_8 and posts the update.
					YYZZImagePath = getParse().isNull(companyMap.get("license"));
					GGTImagePath = getParse().isNull(companyMap.get("adimg"));
					// isPost has already required a space here, so areas has at least two entries.
					// areas[0] is the geocode city and areas[1] is put in front of the detailed
					// address. For example, "A B" with detail "C" queries "BC" in city "A".
					String[] areas = tv_address.getText().toString().split(" ");
					geocodeSearch.getFromLocationNameAsyn(new GeocodeQuery(
							areas[1] + et_detailed_address.getText().toString(), areas[0]));
				}else {
					// The license is required as either a stored server path or a new local path
					// in the view's tag; the banner is checked the same way next.
					if ("".equals(getParse().isNull(companyMap.get("license"))) && "".equals(getParse().isNull(iv_post_business_license.getTag()))) {
						utils.showToast(getApplicationContext(), "\u8bf7\u4e0a\u4f20\u8425\u4e1a\u6267\u7167");
						return;
					}
					if ("".equals(getParse().isNull(companyMap.get("adimg"))) && "".equals(getParse().isNull(iv_post_banner_img.getTag()))) {
						utils.showToast(getApplicationContext(), "\u8bf7\u4e0a\u4f20\u5e7f\u544a\u56fe\u7247");
						return;
					}
					// Because the first branch was not taken, at least one of the two tags holds a
					// new image here, so at least one flag is true.
					if (!"".equals(getParse().isNull(iv_post_business_license.getTag()))) {
						isyyzz = true;
					}
					if (!"".equals(getParse().isNull(iv_post_banner_img.getTag()))) {
						isgg = true;
					}
					if (pd.isShowing()) {
						pd.dismiss();
					}
					pd.setMessage("\u63d0\u4ea4\u56fe\u7247\u4e2d...");
					pd.setCancelable(false);
					pd.show();
					// Request an upload lock before posting the images
					new GetDataThread(getApplicationContext(),"AFU2012/PostFilesTS.aspx?DeviceToken="
							+ utils.getDeviceId(getApplicationContext())+"&AppName=1",
							handler, 0x4000, 0x99D9, 0x99D8,false).start();
				}
			}
			break;
		case R.id.tv_address:
			// Cleared so the city picker starts a new region string instead of appending to the
			// old one.
			cityArea = "";
			Intent in = new Intent(getApplicationContext(),
					ChooseCityFragmentActivity.class);
			// The result for 0x0001 is handled in onActivityResult, which opens the area picker as
			// 0x0002.
			startActivityForResult(in, 0x0001);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.tv_business_type:
			// A null tag means the business type configuration has not arrived yet. Loading it
			// stores the configuration in this tag through the 0x8000 reply, so a second tap is
			// needed to open the picker.
			if (tv_business_type.getTag() == null) {
				pd.setMessage(getString(R.string.loading_));
				pd.show();
				((MyApplication) getApplication()).getConfigure(this);
			} else {
				Intent intent = new Intent(getApplicationContext(),
						BusinessTypeFragmentActivity.class);
				// The configuration map goes to the picker as "data". Its 0x0003 result sets the
				// text and the rl_business_type tag, which is a different tag from this one.
				intent.putExtra("data", (Serializable) tv_business_type.getTag());
				startActivityForResult(intent, 0x0003);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			break;
		case R.id.iv_post_business_license:
			 // The scale animation plays first, and the source dialog opens only when it ends.
			 animation = AnimationUtils.loadAnimation(
			 getApplicationContext(), R.anim.my_scale_10_8);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					iv_post_business_license.clearAnimation();
					// 0x0004 is used for the camera and 0x0005 for the gallery; onActivityResult
					// stores either result in the license view's tag.
					showDialog(0x0004,0x0005,null);
				}

			});
			 iv_post_business_license.startAnimation(animation);
			break;
		case R.id.iv_post_banner_img:
			animation = AnimationUtils.loadAnimation(
			getApplicationContext(), R.anim.my_scale_10_8);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					iv_post_banner_img.clearAnimation();
					// 0x0006 is the camera code and 0x0007 the gallery code, both for the banner
					// view.
					showDialog(0x0006,0x0007,null);
				}

			});
			iv_post_banner_img.startAnimation(animation);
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
	 * Every case that does not return falls through to the dismissal of the progress dialog at the
	 * end. The cases that start the next request return early to keep it shown.
	 */
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		// First step of the upload chain. The reply must have code "200" and a non-empty AppLockID
		// and text. Both values go into every file post, both as form fields and as the LicenseID
		// query parameter. Once an upload has started, this case returns, so the progress dialog
		// stays up.
		case 0x4000:// upload lock received
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> resultList = Resolve.getInstance()
					.getList(mapXML, "result");
			if (resultList != null && resultList.size() > 0) {
				if ("200".equals(resultList.get(0).get("code"))) {
					lockId = getParse().isNull(resultList.get(0).get("AppLockID"));
					licenseId = getParse().isNull(resultList.get(0).get("text"));
					if (!lockId.equals("") && !licenseId.equals("")) {
						ArrayList<String> imgPathList = new ArrayList<String>();
						if (isyyzz && !isgg) {// only the business license is new
							imgPathList.add(getParse().isNull(iv_post_business_license.getTag()));
							Map<String, String> map = new HashMap<String, String>();
							map.put("AppLockID", lockId);
							map.put("LicenseID", licenseId);
							// With only one new image, success goes straight to 0x4002, the
							// last-upload step; any failure goes to 0x4003.
							new PostFileThread("AFU2012/PostFilesTS.aspx?LicenseID="+ licenseId,
									map, imgPathList, 0x4002, 0x4003, -1,
									"image/jpeg", handler).start();
						} else if (!isyyzz && isgg) {// only the banner image is new
							imgPathList.add(getParse().isNull(iv_post_banner_img.getTag()));
							Map<String, String> map = new HashMap<String, String>();
							map.put("AppLockID", lockId);
							map.put("LicenseID", licenseId);
							new PostFileThread("AFU2012/PostFilesTS.aspx?LicenseID="+ licenseId,
									map, imgPathList, 0x4002, 0x4003, -1,
									"image/jpeg", handler).start();
						} else {// both are new: license first, banner afterwards
							imgPathList.add(getParse().isNull(iv_post_business_license.getTag()));
							Map<String, String> map = new HashMap<String, String>();
							map.put("AppLockID", lockId);
							map.put("LicenseID", licenseId);
							// With both images new, the license goes first and its reply arrives
							// as 0x4001, which then posts the banner under the same lock values.
							new PostFileThread("AFU2012/PostFilesTS.aspx?LicenseID="+ licenseId,
									map, imgPathList, 0x4001, 0x4003, -1,
									"image/jpeg", handler).start();
						}
						return;
					} else {
						utils.showToast(getApplicationContext(), "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u56fe\u7247\u540d\u4e0d\u80fd\u5e26\u6709\u4e2d\u6587");
					}
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(resultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u56fe\u7247\u540d\u4e0d\u80fd\u5e26\u6709\u4e2d\u6587");
			}
			break;
		// 0x4005 and 0x4006 are the failure codes of the company-data reload; both open the retry
		// or log-out dialog.
		case 0x4006:
			showErrDialog(getString(R.string.data_exception_isretry_zh));
			break;
		case 0x4005:
			showErrDialog(getString(R.string.network_exception_isretry_zh));
			break;
		// Failure code shared by every file post in the chain.
		case 0x4003:
			utils.showToast(getApplicationContext(), "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u56fe\u7247\u540d\u4e0d\u80fd\u5e26\u6709\u4e2d\u6587");
			break;
		case 0x4002:// last image uploaded, geocode the address next
			Map<String, Map<String, Object>> uploadXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> uploadResultList = Resolve.getInstance().getList(uploadXML, "result");
			if (uploadResultList != null && uploadResultList.size() > 0) {
				if ("200".equals(getParse().isNull(uploadResultList.get(0).get("code")))) {
					ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(uploadXML, "item");
					if (itemList != null && itemList.size() > 0) {
						// For a single upload, the first "item" entry's SFilePath is the new path,
						// and the other image keeps its stored path from companyMap.
						if (isyyzz && !isgg) {
							YYZZImagePath = getParse().isNull(itemList.get(0).get("SFilePath"));
							GGTImagePath = getParse().isNull(companyMap.get("adimg"));
						} else if (!isyyzz && isgg) {
							GGTImagePath = getParse().isNull(itemList.get(0).get("SFilePath"));
							YYZZImagePath = getParse().isNull(companyMap.get("license"));
						} else {
							GGTImagePath = getParse().isNull(itemList.get(0).get("SFilePath"));
						}
						// An empty path here, for example a stored path missing from companyMap,
						// stops the submit with a toast.
						if (!"".equals(GGTImagePath) && !"".equals(YYZZImagePath)) {
							pd.setMessage("\u4e0a\u4f20\u8d44\u6599\u4e2d...");
							if (!pd.isShowing()) {
								pd.show();
							}
							String[] areas = tv_address.getText().toString()
									.split(" ");
							GeocodeQuery query = new GeocodeQuery(
									areas[1] + et_detailed_address.getText().toString(), areas[0]);
							geocodeSearch.getFromLocationNameAsyn(query);
							return;
						} else {
							utils.showToast(getApplicationContext(),
									"\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u56fe\u7247\u540d\u4e0d\u80fd\u5e26\u6709\u4e2d\u6587");
						}
					} else {
						utils.showToast(getApplicationContext(),
								"\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u56fe\u7247\u540d\u4e0d\u80fd\u5e26\u6709\u4e2d\u6587");
					}
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(uploadResultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u56fe\u7247\u540d\u4e0d\u80fd\u5e26\u6709\u4e2d\u6587");
			}
			break;
		case 0x4001:// business license uploaded, upload the banner image next
			Map<String, Map<String, Object>> licenseXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> licenseResultList = Resolve.getInstance().getList(licenseXML, "result");
			if (licenseResultList != null && licenseResultList.size() > 0) {
				if ("200".equals(getParse().isNull(licenseResultList.get(0).get("code")))) {
					ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(licenseXML, "item");
					if (itemList != null && itemList.size() > 0) {
						YYZZImagePath = getParse().isNull(itemList.get(0).get("SFilePath"));
						// The lock values from the 0x4000 reply are reused for the second file
						// post.
						if (!YYZZImagePath.equals("") && !lockId.equals("") && !licenseId.equals("")) {
							ArrayList<String> imgPathList=new ArrayList<String>();
							imgPathList.add(getParse().isNull(iv_post_banner_img.getTag()));
							Map<String, String> map=new HashMap<String, String>();
							map.put("AppLockID", lockId);
							map.put("LicenseID", licenseId);
			            	new PostFileThread("AFU2012/PostFilesTS.aspx?LicenseID="+licenseId
			            			,map, imgPathList, 0x4002, 0x4003, -1, "image/jpeg", handler).start();
			            	return;
						}else {
							utils.showToast(getApplicationContext(), "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u56fe\u7247\u540d\u4e0d\u80fd\u5e26\u6709\u4e2d\u6587");
						}
					} else {
						utils.showToast(getApplicationContext(), "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u56fe\u7247\u540d\u4e0d\u80fd\u5e26\u6709\u4e2d\u6587");
					}
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(licenseResultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "\u56fe\u7247\u4e0a\u4f20\u5931\u8d25\uff0c\u56fe\u7247\u540d\u4e0d\u80fd\u5e26\u6709\u4e2d\u6587");
			}
			break;
		// Failure code of the UpdCompany post started in onGeocodeSearched.
		case 0x99D7:
			utils.showToast(getApplicationContext(), "\u516c\u53f8\u8d44\u6599\u4fee\u6539\u5931\u8d25");
			break;
		case 0x99D8:
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		case 0x99D9:
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		case 0x4004:// refreshed company info
			// The refreshed data is the first "userinf" entry; it becomes the new companyInfo of
			// the application user.
			Map<String, Map<String, Object>> companyXML = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> userInfList = Resolve.getInstance().getList(companyXML, "userinf");
			if (userInfList != null && userInfList.size() > 0) {
				// This local companyMap shadows the field, so the field keeps the data from before
				// the update.
				Map<String, Object> companyMap=userInfList.get(0);
				if (companyMap!=null) {
					utils.showToast(getApplicationContext(), "\u606d\u559c\uff01\u516c\u53f8\u8d44\u6599\u66f4\u65b0\u6210\u529f");
					// The updated map is written back with setUser so that other screens see the
					// new company data.
					Map<String, Object> user =((MyApplication) getApplication()).getUser_2();
					user.put("companyInfo", companyMap);
					((MyApplication) getApplication()).setUser(user);

					Intent intent = new Intent(getApplicationContext(),
							DetailsFragmentActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("company", (Serializable) companyMap);
					intent.putExtras(bundle);
					startActivity(intent);
					// finish comes after startActivity so that Back from the details screen does
					// not return to this form.
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
					// This break skips the retry dialog below; the progress dialog is still
					// dismissed after the switch.
					break;
				}
			}
			// Reached when the reply has no usable "userinf" entry.
			showErrDialog("\u516c\u53f8\u8d44\u6599\u66f4\u65b0\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f");
			break;
		case 0x8002:// company data updated, reload it
			Map<String, Map<String, Object>> updateXML = (Map<String, Map<String, Object>>) msg.obj;

			ArrayList<Map<String, Object>> updateResultList = Resolve.getInstance()
					.getList(updateXML, "result");
			if (updateResultList != null && updateResultList.size() > 0) {
				if ("200".equals(getParse().isNull(updateResultList.get(0).get("code")))) {
					pd.setMessage("\u6b63\u5728\u66f4\u65b0\u516c\u53f8\u6570\u636e...");
					pd.setCancelable(false);
					if (!pd.isShowing()) {
						pd.show();
					}
					// Reloads the company by the user's "sid"; the reply arrives as 0x4004, and
					// failures arrive as 0x4005 or 0x4006.
					new GetDataThread(
							getApplicationContext(),"AMAPI/SimplePlanCmd.aspx?cmd=GetCompanyBI&data="
									+ getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")),
							handler, 0x4004, 0x4005, 0x4006, false).start();
					return;
				} else {
					utils.showToast(getApplicationContext(),
							getParse().isNull(updateResultList.get(0).get("msg")));
				}
			} else {
				utils.showToast(getApplicationContext(), "\u516c\u53f8\u8d44\u6599\u4fee\u6539\u5931\u8d25");
			}
			break;
		case 0x8000:// business type configuration
			Map<String, Map<String, Object>> configureXML = (Map<String, Map<String, Object>>) msg.obj;
			// With no configuration there is nothing to pick from, so the screen closes.
			if (configureXML == null || configureXML.size() == 0) {
				utils.showToast(getApplicationContext(), "\u6682\u65e0\u6570\u636e");
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
				break;
			}
			// Cached under fileName, so the next onGetConfigure with the same "date" opens it from
			// the cache instead of downloading it.
			SaveListObject.getInstance()
					.saveObject(
							utils.getCache(getApplicationContext(), "configure/ServiceLib",
									fileName, true), msg.obj);
			// Keeping the configuration in the tag is what lets the next tap open the business
			// type picker.
			tv_business_type.setTag(configureXML);
			utils.showToast(getApplicationContext(), "\u52a0\u8f7d\u6210\u529f");
			break;
		default:
			break;
		}
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_updatecompany_info);
		width = getWindowManager().getDefaultDisplay().getWidth();
		cityArea = "";
		dialog = new ShowBuilderDialog();
		dialog.setOnClickLisetener(this);
		pd = new ProgressDialog(this);
		geocodeSearch = new GeocodeSearch(this);
		geocodeSearch.setOnGeocodeSearchListener(this);
		user = getParse().parseMap(((MyApplication) getApplication()).getUser_2());
	}

	@Override
	protected void initView() {
		fl_parent = (FrameLayout) findViewById(R.id.fl_parent);
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);

		et_company_name = (EditText) findViewById(R.id.et_company_name);
		et_contact_person = (EditText) findViewById(R.id.et_contact_person);
		et_phone = (EditText) findViewById(R.id.et_phone);

		tv_address = (TextView) findViewById(R.id.tv_address);
		et_detailed_address = (EditText) findViewById(R.id.et_detailed_address);

		rl_business_type = (RelativeLayout) findViewById(R.id.rl_business_type);
		tv_business_type = (TextView) findViewById(R.id.tv_business_type);
		et_scope_of_business = (EditText) findViewById(R.id.et_scope_of_business);
		et_description = (EditText) findViewById(R.id.et_description);

		iv_post_business_license = (ImageView) findViewById(R.id.iv_post_business_license);
		iv_post_banner_img = (ImageView) findViewById(R.id.iv_post_banner_img);

		tv_determine = (TextView) findViewById(R.id.tv_determine);
		view=findViewById(R.id.view);

		mapPost = new HashMap<>();
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.update_company_info_zh));
		// statusBarHeight comes from the base activity; the layout listener below also uses it.
		mtb_title.setTopHeight(statusBarHeight);
	}

	@Override
	protected void initEvent() {
		// The back arrow leaves the screen in the same way as the Back key in onKeyDown.
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});

		// Resize the spacer view to the height of the soft keyboard
		final ViewTreeObserver vto = getWindow().getDecorView().getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
				Rect r = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				int screenHeight = getWindow().getDecorView().getRootView().getHeight();
				int heightDifference=0;
				// When statusBarHeight is 0 the spacer stays at height 0. Otherwise, for example,
				// a root height of 1920 with a visible bottom of 1100 gives a spacer of 820.
				if (statusBarHeight >0) {
					heightDifference=screenHeight - r.bottom;
					Log.d("Keyboard Size", "Size: " + heightDifference);
				}
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				// only a change is laid out again: setting it on every layout would lay out without end
				if (lp.height != heightDifference) {
					lp.height=heightDifference;
					view.setLayoutParams(lp);
				}
            }
		});

		tv_address.setOnClickListener(this);
		tv_business_type.setOnClickListener(this);
		iv_post_business_license.setOnClickListener(this);
		iv_post_banner_img.setOnClickListener(this);
		tv_determine.setOnClickListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void getData() {
		pd.setMessage(getString(R.string.loading));
		pd.show();
		((MyApplication) getApplication()).getConfigure(this);
		Map<String, Object> companyMap=getParse().parseMap(user.get("companyInfo"));
		if (companyMap!=null && companyMap.size()>0) {
			et_company_name.setText(getParse().isNull(companyMap.get("title")));
			et_contact_person.setText((getParse().isNull(companyMap.get("linkman"))));
			et_phone.setText(getParse().isNull(companyMap.get("linkphone")));

			tv_address.setText(getParse().isNull(companyMap.get("areaname")));
			Map<String, Object> area = new HashMap<>();
			// The tag holds a map with "sid" like the one the area picker returns, so
			// onGeocodeSearched can read field_6 from it either way.
			area.put("sid", getParse().isNull(companyMap.get("area")));
			tv_address.setTag(area);
			et_detailed_address.setText(getParse().isNull(companyMap.get("address")));

			ArrayList<Map<String, Object>> typeList = getParse().parseList(companyMap.get("typenames"));
			String typename = "";
			String typeSid = "";
			if (typeList != null && typeList.size() > 0) {
				// Joins names with "," and ids with "$", with no separator after the last one. For
				// example, X with id 1 and Y with id 2 give "X,Y" and "1$2".
				for (int i = 0; i < typeList.size(); i++) {
					if (i == typeList.size() - 1) {
						typename += getParse().isNull(typeList.get(i).get("nm"));
						typeSid += getParse().isNull(typeList.get(i).get("id"));
					} else {
						typename += getParse().isNull(typeList.get(i).get("nm")) + ",";
						typeSid += getParse().isNull(typeList.get(i).get("id")) + "$";
					}
				}
			}
			tv_business_type.setText(typename);
			Map<String, Object> type = new HashMap<String, Object>();
			type.put("sid", typeSid);
			// This tag goes on rl_business_type and holds the joined ids; tv_business_type's tag
			// is kept for the configuration map.
			rl_business_type.setTag(type);

			et_scope_of_business.setText(getParse().isNull(companyMap.get("range")));
			et_description.setText(getParse().isNull(companyMap.get("desc")));

			if (getParse().isNull(companyMap.get("license"))!="" &&getParse().isNull(companyMap.get("license")).length()>0) {
				// Images are loaded from the R.string.ip base followed by the stored relative
				// path.
				imageLoader.displayImage(MyApplication.context.getString(R.string.ip)+getParse().isNull(companyMap.get("license"))
						,iv_post_business_license,options);
			}
			if (getParse().isNull(companyMap.get("adimg"))!="" &&getParse().isNull(companyMap.get("adimg")).length()>0) {
				imageLoader.displayImage(MyApplication.context.getString(R.string.ip)+getParse().isNull(companyMap.get("adimg"))
						,iv_post_banner_img,options);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0x0001 && resultCode == RESULT_OK
				&& data.getBooleanExtra("isSelect", false)) {
			Map<String, Object> city = (Map<String, Object>) data
					.getSerializableExtra("area");
			if (city != null) {
				if (cityArea == null) {
					cityArea = "";
				}
				// The city title is appended and handed to the area picker, which returns the full
				// region text as "cityArea".
				cityArea += getParse().isNull(city.get("title"));
				Intent in = new Intent(getApplicationContext(),
						ChooseAreaFragmentActivity.class);
				in.putExtra("city", (Serializable) city);
				in.putExtra("cityArea", cityArea);
				startActivityForResult(in, 0x0002);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}

		if (requestCode == 0x0002) {
			if (resultCode == RESULT_OK) {
				Map<String, Object> area = (Map<String, Object>) data
						.getSerializableExtra("area");
				if (cityArea == null || tv_address == null) {
					utils.showToast(getApplicationContext(), "\u9875\u9762\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
					return;
				}
				// The returned text replaces the region string; the submit later splits it on
				// spaces into city and district.
				cityArea = data.getStringExtra("cityArea");
				tv_address.setText(cityArea);
				tv_address.setTag(area);

			} else {
				// Leaving the area picker without a result reopens the city picker with an empty
				// region string.
				cityArea = "";
				Intent in = new Intent(getApplicationContext(),
						ChooseCityFragmentActivity.class);
				startActivityForResult(in, 0x0001);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}

		if (requestCode == 0x0003 && resultCode == RESULT_OK
				&& tv_business_type != null) {
			tv_business_type.setText(data.getStringExtra("msg"));
			// The returned tag is what field_7 reads as "sid" on submit.
			rl_business_type.setTag(data.getSerializableExtra("tag"));
		}

		if (requestCode == 0x0004 && resultCode == RESULT_OK
				&& MyApplication.fileUri != null) {
			BitmapFactory.Options op = new BitmapFactory.Options();
			// Decoding at one sixteenth of each dimension only checks that the camera wrote a
			// readable image; the bitmap is not used afterwards.
			op.inSampleSize = 16;
			Bitmap bm = BitmapFactory.decodeFile(MyApplication.fileUri.getPath(), op);
			if (bm == null) {
				return;
			}
			if (iv_post_business_license != null) {
				// The tag keeps the camera File, and its string form is later read as the local
				// path for preview and upload.
				iv_post_business_license.setTag(MyApplication.fileUri);
				imageLoader.displayImage("file://" + getParse().isNull(iv_post_business_license.getTag())
								, iv_post_business_license, options);
			}
		}

		if (requestCode == 0x0005 && resultCode == RESULT_OK) {
			ArrayList<Map<String, Object>> photoList = (ArrayList<Map<String, Object>>) data
					.getSerializableExtra("selectedList");
			if (photoList != null && photoList.size() > 0) {
				if (iv_post_business_license != null) {
					// Only the first selected entry's "imagePath" is used, since the picker was
					// limited to maxImg images.
					iv_post_business_license.setTag(getParse().isNull(photoList.get(0)
							.get("imagePath")));
					imageLoader.displayImage("file://" + getParse().isNull(iv_post_business_license.getTag()), iv_post_business_license, options);
				}
			}
		}

		if (requestCode == 0x0006 && resultCode == RESULT_OK
				&& MyApplication.fileUri != null) {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inSampleSize = 16;
			Bitmap bm = BitmapFactory.decodeFile(MyApplication.fileUri.getPath(), op);
			if (bm == null) {
				return;
			}
			if (iv_post_banner_img != null) {
				// Same handling as the license camera result, applied to the banner view.
				iv_post_banner_img.setTag(MyApplication.fileUri);
				imageLoader.displayImage("file://"+getParse().isNull(iv_post_banner_img.getTag())
						, iv_post_banner_img,options);
			}
		}

		if (requestCode == 0x0007 && resultCode == RESULT_OK) {
			ArrayList<Map<String, Object>> photoList = (ArrayList<Map<String, Object>>) data
					.getSerializableExtra("selectedList");
			if (photoList != null && photoList.size() > 0) {
				if (iv_post_banner_img != null) {
					// Same handling as the license gallery result, applied to the banner view.
					iv_post_banner_img.setTag(getParse().isNull(photoList.get(0).get("imagePath")));
					imageLoader.displayImage("file://" + getParse().isNull(iv_post_banner_img.getTag()), iv_post_banner_img, options);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the reverse slide transition and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onGetConfigure(final Map<String, Map<String, Object>> configure) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(configure, "item");
				for (int i = 0; i < itemList.size(); i++) {
					if (getParse().isNull(itemList.get(i).get("title")).equals("ServiceLib")) {
						fileName = getParse().isNull(itemList.get(i).get("date"));
						// Use the cached business types when available, otherwise download them
						@SuppressWarnings("unchecked")
						Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) SaveListObject.getInstance()
								.openObject(utils.getCache(getApplicationContext(),
										"configure/ServiceLib", fileName, true));
						if (mapXML != null) {
							// The handler is checked here because the worker thread may run after
							// it has gone.
							if (handler != null) {
								Message msg = handler.obtainMessage();
								msg.what = 0x8000;
								msg.obj = mapXML;
								handler.sendMessage(msg);
							}
						} else {
							new GetDataThread(getApplicationContext(),
									getParse().isNull(itemList.get(i).get("text")),
									handler, 0x8000, 0x99D9, 0x99D8, false).start();
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Configuration load failures open the retry dialog; its determine callback reloads the
	 * configuration and cancel does nothing.
	 */
	@Override
	public void onDataException() {
		dialog.showDialog(this, getString(R.string.data_exception_isretry_zh));
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public void onNetworkExecption() {
		dialog.showDialog(this, getString(R.string.network_exception_isretry_zh));
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public void determine() {
		pd.setMessage(getString(R.string.loading_));
		if (!pd.isShowing()) {
			pd.show();
		}
		((MyApplication) getApplication()).getConfigure(this);
	}

	@Override
	public void cancel() {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
	}

	/**
	 * Receives the coordinates of the entered address and submits the company data.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		// A code of 0 means success; only the first geocoded match is used.
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				LatLonPoint latLon = address.getLatLonPoint();
				double lat = latLon.getLatitude();
				double lon = latLon.getLongitude();
				// The coordinates are used only when both image paths were set by the upload
				// steps or, with no new image, from the stored ones. Otherwise the submit stops
				// with a failure toast.
				if (YYZZImagePath != null && YYZZImagePath.length() != 0
						&& GGTImagePath != null && GGTImagePath.length() != 0) {
					Map<String, String> map = new HashMap<String, String>();
					// The token comes from the current application user rather than the copy read
					// in init.
					map.put("token", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("token")));
					map.put("field_1", et_company_name.getText().toString());
					map.put("field_2", et_contact_person.getText().toString());
					map.put("field_3", YYZZImagePath);
					// field_6 is the area "sid" from the region tag, and field_7 is the "$"-joined
					// business type ids.
					map.put("field_6", getParse().isNull(getParse().parseMap(tv_address.getTag()).get("sid")));
					map.put("field_7",
							getParse().isNull(getParse().parseMap(rl_business_type.getTag()).get("sid")));
					// Regions are compared with spaces removed. If the region is unchanged, only
					// the detailed address is sent. Otherwise, for example, region "X Y" with
					// detail "1 2" sends "XY12".
					String oldAddress = getParse().isNull(companyMap.get("areaname")).replace(" ", "");
					String newAddress = tv_address.getText().toString().replace(" ", "");
					if (oldAddress.equals(newAddress)) {
						map.put("field_8", et_detailed_address.getText().toString());
					}else {
						String ads=(tv_address.getText().toString().replace(" ", "")+et_detailed_address.getText().toString().replace(" ", ""));
						map.put("field_8", ads);
					}
					map.put("field_9", et_scope_of_business.getText().toString());
					map.put("field_10", et_description.getText().toString());
					map.put("field_11", GGTImagePath);
					// field_16 takes the longitude and field_17 the latitude, as the company's
					// stored lng and lat.
					map.put("field_16", getParse().isNull(lon));
					map.put("field_17", getParse().isNull(lat));
					map.put("field_18", et_phone.getText().toString());

					// Success arrives as 0x8002, which reloads the company data; failure arrives
					// as 0x99D7.
					new PostDataThread("AMAPI/UpdCompany.aspx", map, handler, 0x8002, 0x99D7).start();
					return;
				}
				utils.showToast(getApplicationContext(), "\u4e0a\u4f20\u5931\u8d25");
			} else {
				utils.showToast(getApplicationContext(), "\u62b1\u6b49\uff01\u5730\u5740\u65e0\u6548");
			}
		} else if (rCode == 27) {
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
		} else if (rCode == 32) {
			utils.showToast(getApplicationContext(), "KEY\u9a8c\u8bc1\u65e0\u6548");
		} else {
			utils.showToast(getApplicationContext(), "\u672a\u77e5\u9519\u8bef");
		}
		// Every path that did not post the update reaches this, so the dialog is closed on all
		// failures.
		if (pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Checks the form input and shows a hint for the first missing field.
	 */
	private boolean isPost() {
		// Fields are checked in form order, and only the first failing field shows a toast. The
		// region text must contain a space, because the submit splits it into city and
		// district for geocoding. The detailed address must contain at least one of two specific
		// characters.
		boolean isPost = false;
		if (et_company_name.getText() == null|| et_company_name.getText().toString().length() == 0) {
			utils.showToast(getApplicationContext(), "\u8bf7\u8f93\u5165\u516c\u53f8\u540d\u79f0");
		} else {
			if (et_contact_person.getText() == null|| et_contact_person.getText().toString().length() == 0) {
				utils.showToast(getApplicationContext(), "\u8bf7\u8f93\u5165\u8054\u7cfb\u4eba");
			} else {
				if (et_phone.getText() == null|| et_phone.getText().toString().length() == 0) {
					utils.showToast(getApplicationContext(), "\u8bf7\u8f93\u5165\u7535\u8bdd\u53f7\u7801");
				} else {
					// The tag is set by getData from the stored area or by the area picker, so it
					// is null only when neither has happened.
					if (tv_address.getTag() == null) {
						utils.showToast(getApplicationContext(), "\u8bf7\u9009\u62e9\u5730\u5740\u533a\u57df");
					} else {
						if (tv_address.getText() == null|| tv_address.getText().toString().length() == 0|| !tv_address.getText().toString().contains(" ")) {
							utils.showToast(getApplicationContext(), "\u65e0\u6548\u5730\u5740\u533a\u57df");
						} else {
							if (et_detailed_address.getText() == null|| et_detailed_address.getText().toString().length() == 0) {
								utils.showToast(getApplicationContext(), "\u8bf7\u8f93\u5165\u8be6\u7ec6\u5730\u5740");
							} else {
								if (!et_detailed_address.getText().toString().contains("\u8def") && !et_detailed_address.getText().toString().contains("\u53f7")) {
									utils.showToast(getApplicationContext(), "\u8be6\u7ec6\u5730\u5740\u5fc5\u987b\u5305\u542b\uff1axxx\u8defxxx\u53f7");
								} else {
									// getData sets this tag even when no types are stored, so the
									// empty-text check that follows is what catches a missing
									// business type.
									if (rl_business_type.getTag() == null) {
										utils.showToast(getApplicationContext(), "\u8bf7\u9009\u62e9\u4e1a\u52a1\u7c7b\u578b");
									} else {
										if (tv_business_type.getText() == null|| tv_business_type.getText().toString().length() == 0) {
											utils.showToast(getApplicationContext(), "\u8be5\u4e1a\u52a1\u7c7b\u578b\u65e0\u6548");
										} else {
											if (et_scope_of_business.getText() == null|| et_scope_of_business.getText().toString().length() == 0) {
												utils.showToast(getApplicationContext(), "\u8bf7\u8f93\u5165\u7ecf\u8425\u8303\u56f4");
											} else {
												if (et_description.getText() == null|| et_description.getText().toString().length() == 0) {
													utils.showToast(getApplicationContext(), "\u8bf7\u8f93\u5165\u63cf\u8ff0");
												} else {
													isPost = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return isPost;
	}

	/**
	 * Shows the dialog to pick an image from the camera or the gallery.
	 */
	private void showDialog(int requestCodeXiangJi,int requestCodeXiangCe,
							ArrayList<Map<String, Object>> photoList) {
		// Opens as a bottom sheet as wide as the screen; both callers pass a null photoList.
		AddImageDialog dialog=new AddImageDialog(UpdateCompanyInfoFragmentActivity.this,
				R.style.Theme_dialog, width,ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setCancelable(true);
		dialog.getWindow().setWindowAnimations(R.style.dialogWindowAnim);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.setOnDialogClickListener(
				new MyOnDialogClickListener(requestCodeXiangJi,requestCodeXiangCe,photoList));
		dialog.show();
	}

	/**
	 * Maps the dialog's camera, gallery and cancel buttons to the request codes given by the image
	 * that was tapped.
	 */
	class MyOnDialogClickListener implements AddImageDialog.OnDialogClickListener {
		private int requestCodeXiangJi,requestCodeXiangCe;
		private ArrayList<Map<String, Object>> photoList;
		public MyOnDialogClickListener(int requestCodeXiangJi,int requestCodeXiangCe,
									   ArrayList<Map<String, Object>> photoList) {
			super();
			this.requestCodeXiangJi = requestCodeXiangJi;
			this.requestCodeXiangCe = requestCodeXiangCe;
			this.photoList=photoList;
		}

		@Override
		public void dialogClick(Dialog dialog, View v) {
			switch (v.getId()) {
				case R.id.tv_in_the_to_xiangji:
					dialog.dismiss();
					startXiangJi(requestCodeXiangJi);
					break;
				case R.id.tv_in_the_to_xiangce:
					dialog.dismiss();
					Intent in = new Intent(getApplicationContext(),
							AddImgFragmentActivity01.class);
					// The gallery picker gets the current selection and the one-image limit, and
					// its result returns under requestCodeXiangCe.
					in.putExtra("selectedList", photoList);
					in.putExtra("maxImg", maxImg);
					startActivityForResult(in, requestCodeXiangCe);
					overridePendingTransition(R.anim.up_in, R.anim.down_out);
					break;
				case R.id.tv_cancel:
					dialog.dismiss();
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Works only when external storage is mounted; otherwise it shows a toast.
	 */
	private void startXiangJi(int requestCode) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The camera output file is kept in the static MyApplication.fileUri so that
			// onActivityResult can find it after the camera returns. The file is named
			// "<millis>.jpeg" inside the TALRANIX_images folder, and the folder is created if it does
			// not exist.
			MyApplication.fileUri = null;
			MyApplication.fileUri = new File(Environment.getExternalStorageDirectory().getPath()
					+ "/TALRANIX_images");
			if (!MyApplication.fileUri.exists()) {
				MyApplication.fileUri.mkdirs();
			}
			MyApplication.fileUri = new File(MyApplication.fileUri.getPath() + "/"
					+ System.currentTimeMillis() + ".jpeg");

			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			// With EXTRA_OUTPUT set, the camera writes to that file, so onActivityResult reads the
			// image from MyApplication.fileUri rather than from the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(MyApplication.fileUri));
			startActivityForResult(intent, requestCode);
		} else {
			utils.showToast(getApplicationContext(), "\u8be5\u8bbe\u5907\u4e0d\u652f\u6301");
		}
	}

	/**
	 * Offers to retry loading the company data or to log out.
	 */
	private void showErrDialog(String msg) {
		// The dialog cannot be cancelled, so one of the two buttons must be chosen.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setCancelable(false);
		ab.setMessage(msg);
		ab.setTitle("\u63d0\u793a");
		ab.setNegativeButton("\u91cd  \u8bd5", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				pd.setMessage("\u6b63\u5728\u66f4\u65b0\u516c\u53f8\u6570\u636e...");
				pd.setCancelable(false);
				if (!pd.isShowing()) {
					pd.show();
				}
				// Retry repeats the company-data reload with the same reply and failure codes as
				// the 0x8002 case.
				new GetDataThread(
						getApplicationContext(),"AMAPI/SimplePlanCmd.aspx?cmd=GetCompanyBI&data="
								+ getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")),
						handler, 0x4004, 0x4005, 0x4006, false).start();
			}
		});
		ab.setPositiveButton("\u9000\u51fa\u767b\u5f55",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						((MyApplication) getApplication()).setUser(null);
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), FirstFragmentActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.top_in_600, R.anim.bottom_out_600);
					}
				});
		ab.show();
	}
}
