/*
 * Shows the account tab as one of two panels, a personal-user panel or an enterprise-user panel,
 * and sends taps on its rows to other screens. Role entries arrive through setUserRole and the
 * current user map comes from MyApplication. setUserInfo combines the two on the fragment's
 * handler to choose a panel and fill its header. The same refresh runs from setViewData and
 * whenever the UpdateUserInfo singleton reports a change. Views are bound in initView, and
 * setUserInfo skips any refresh that runs before that.
 */
package com.talranix.fragment.first;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.contants.UpdateUserInfo;
import com.talranix.fragmentactivity.AnliManagerFragmentActivity;
import com.talranix.fragmentactivity.CollectionFragmentActivity;
import com.talranix.fragmentactivity.HistoryFragmentActivity;
import com.talranix.fragmentactivity.LoginFragmentActivity;
import com.talranix.fragmentactivity.MoreFragmentActivity;
import com.talranix.fragmentactivity.MyQunFragmentActivity;
import com.talranix.fragmentactivity.MyTuiGuangWeiFragmentActivity;
import com.talranix.fragmentactivity.MyyuyueFragmentActivity;
import com.talranix.fragmentactivity.UpdateCompanyInfoFragmentActivity;
import com.talranix.fragmentactivity.UpdateStoreFragmentActivity;
import com.talranix.fragmentactivity.ZhuyingManagerFragmentActivity;
import com.talranix.waibao.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Map;

public class UserFragment extends BaseFragment{
	/**
	 * Head images for the personal and enterprise panels; both are loaded with myOptions.
	 */
	private ImageView iv_head,iv_head_store;
	private RelativeLayout rl_top,rl_top_store,rl_update_store,rl_more,rl_update_store_store,rl_my_history_store,rl_my_store_collection,rl_more_store,rl_my_appointment,rl_case_admin,rl_update_company_data,rl_my_qun,rl_main_business_admin,rl_my_extension,rl_my_appointment_store,rl_my_collection,rl_my_history;
	/**
	 * tv_jifen and tv_store_jifen show the user's integral value in each panel; tv_surplus holds
	 * the package-expiry line built in setUserInfo.
	 */
	private TextView tv_jifen,tv_user_name,tv_user_store_name,tv_user_store_the_main,tv_store_jifen,tv_user_star_lv,tv_surplus;
	/**
	 * Built once in init and shared by both head-image loads.
	 */
	private DisplayImageOptions myOptions;
	/**
	 * Role entries read by setUserInfo through their roleName and roleSid keys. The field is null
	 * until setUserRole runs, and while it is null or empty a logged-in user gets no panel update.
	 */
	private ArrayList<Map<String, Object>> userRoleList;
	/**
	 * At most one of these is made visible by each refresh.
	 */
	private ScrollView sv_user_user,sv_user_store;
	
	/**
	 * Keeps the caller's list reference rather than a copy, then refreshes straight away. Later
	 * changes the caller makes to the list show up on the next refresh.
	 */
	public void setUserRole(ArrayList<Map<String, Object>> userRoleList){
		this.userRoleList = userRoleList;
		setUserInfo();
	}
	
	@Override
	public void onClick(View v) {
		// Each row id maps to one destination screen. Every case except rl_update_company_data
		// opens its screen only when isLogin() is true and opens LoginFragmentActivity otherwise.
		switch (v.getId()) {
		case R.id.rl_top:
		case R.id.rl_top_store:
			if (isLogin()) {
				// The header rows of both panels open the same screen as the rl_more rows.
				Intent intent = new Intent(getActivity().getApplicationContext(), MoreFragmentActivity.class);
				startActivity(intent);
				// The slide transition is applied only on the logged-in path; the login screen
				// opens with the default animation.
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_update_store:
		case R.id.rl_update_store_store:
			if (isLogin()) {
				//企业用户编辑商铺
				Intent intent = new Intent(getActivity().getApplicationContext(), UpdateStoreFragmentActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_my_collection:
		case R.id.rl_my_store_collection:
			if (isLogin()) {
				Intent intent = new Intent(getActivity().getApplicationContext(), CollectionFragmentActivity.class);	//收藏
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			} else {
				Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_my_history:		//我的浏览记录
		case R.id.rl_my_history_store:
			if(isLogin()){
				Intent intent = new Intent(getActivity().getApplicationContext(),HistoryFragmentActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}else{
				Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_my_appointment:		//个人用户我的预约
			if(isLogin()){
				Intent intent = new Intent(getActivity().getApplicationContext(),MyyuyueFragmentActivity.class);
				// role 1 marks the personal-user entry point; rl_my_appointment_store opens the
				// same activity with role 2.
				intent.putExtra("role", 1);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}else{
				Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_more:
		case R.id.rl_more_store:
			if(isLogin()){
				Intent intent = new Intent(getActivity().getApplicationContext(), MoreFragmentActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}else{
				Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_my_qun:		//我的群
			if(isLogin()){
				Intent intent = new Intent(getActivity().getApplicationContext(),MyQunFragmentActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}else{
				Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_my_appointment_store:		//企业用户-我的预约
			if(isLogin()){
				Intent intent = new Intent(getActivity().getApplicationContext(),MyyuyueFragmentActivity.class);
				intent.putExtra("role", 2);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}else{
				Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_case_admin:		//案例管理
			if(isLogin()){
				Intent intent = new Intent(getActivity().getApplicationContext(),AnliManagerFragmentActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}else{
				Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_main_business_admin:	//主营管理
			if(isLogin()){
				Intent intent = new Intent(getActivity().getApplicationContext(),ZhuyingManagerFragmentActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}else{
				Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_my_extension:			//我的推广位
			if(isLogin()){
				Intent intent = new Intent(getActivity().getApplicationContext(),MyTuiGuangWeiFragmentActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}else{
				Intent intent = new Intent(getActivity().getApplicationContext(), LoginFragmentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_update_company_data:
			// This row opens its screen without a login check. Its intent is declared at switch
			// level, unlike the block-scoped intents of the other cases.
			Intent intent = new Intent(getActivity().getApplicationContext(),UpdateCompanyInfoFragmentActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		}
	}
	
	/**
	 * No messages are acted on; in the shown code the handler is used only to post setUserInfo's
	 * refresh.
	 */
	@Override
	protected void handlerMessage(Message msg) {
		
	}
	
	@Override
	protected void init() {
		setLayoutRes(R.layout.fragment_user);
		// The same placeholder covers loading, an empty URI and a failed load. Images are cached
		// in memory and on disk and decoded as RGB_565, which uses 16 bits per pixel and has no
		// alpha channel. Corners are rounded with a 35 dp radius passed through utils.dp2px.
		myOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.user_head_loading_img)
		.showImageForEmptyUri(R.drawable.user_head_loading_img)
		.showImageOnFail(R.drawable.user_head_loading_img)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(utils.dp2px(getActivity().getApplicationContext(), 35.0F))).build();
	}
	
	@Override
	protected void initView(View rootview) {
		// Personal-user panel views; sv_user_user also serves as setUserInfo's sign that views are
		// bound.
		sv_user_user = (ScrollView) rootview.findViewById(R.id.sv_user_user);
		rl_top = (RelativeLayout) rootview.findViewById(R.id.rl_top);
		tv_user_name = (TextView) rootview.findViewById(R.id.tv_user_name);
		iv_head = (ImageView) rootview.findViewById(R.id.iv_head);
		tv_jifen = (TextView) rootview.findViewById(R.id.tv_jifen);
		rl_update_store = (RelativeLayout) rootview.findViewById(R.id.rl_update_store);
		rl_my_collection = (RelativeLayout) rootview.findViewById(R.id.rl_my_collection);
		rl_my_history = (RelativeLayout) rootview.findViewById(R.id.rl_my_history);
		rl_my_appointment = (RelativeLayout) rootview.findViewById(R.id.rl_my_appointment);
		rl_more = (RelativeLayout) rootview.findViewById(R.id.rl_more);
		
		// Enterprise-user panel views.
		sv_user_store = (ScrollView) rootview.findViewById(R.id.sv_user_store);
		rl_top_store = (RelativeLayout) rootview.findViewById(R.id.rl_top_store);
		tv_user_store_name = (TextView) rootview.findViewById(R.id.tv_user_store_name);
		iv_head_store = (ImageView) rootview.findViewById(R.id.iv_head_store);
		tv_user_store_the_main = (TextView) rootview.findViewById(R.id.tv_user_store_the_main);
		tv_store_jifen = (TextView) rootview.findViewById(R.id.tv_store_jifen);
		tv_surplus = (TextView) rootview.findViewById(R.id.tv_surplus);
		rl_my_qun = (RelativeLayout) rootview.findViewById(R.id.rl_my_qun);
		rl_my_store_collection = (RelativeLayout) rootview.findViewById(R.id.rl_my_store_collection);
		rl_my_history_store = (RelativeLayout) rootview.findViewById(R.id.rl_my_history_store);
		rl_my_appointment_store = (RelativeLayout) rootview.findViewById(R.id.rl_my_appointment_store);
		rl_case_admin = (RelativeLayout) rootview.findViewById(R.id.rl_case_admin);
		rl_main_business_admin = (RelativeLayout) rootview.findViewById(R.id.rl_main_business_admin);
		rl_update_store_store = (RelativeLayout) rootview.findViewById(R.id.rl_update_store_store);
		rl_my_extension = (RelativeLayout) rootview.findViewById(R.id.rl_my_extension);
		rl_update_company_data = (RelativeLayout) rootview.findViewById(R.id.rl_update_company_data);
		rl_more_store = (RelativeLayout) rootview.findViewById(R.id.rl_more_store);
		tv_user_star_lv = (TextView) rootview.findViewById(R.id.tv_user_star_lv);
	}
	
	@Override
	protected void setViewData() {
		// The first fill of the panels uses the same path as later refreshes.
		setUserInfo();
	}
	
	@Override
	protected void initEvent() {
		// Each of the 17 row layouts routes to onClick here, so a row missing from this list would
		// ignore taps.
		rl_top.setOnClickListener(this);
		rl_top_store.setOnClickListener(this);
		rl_more.setOnClickListener(this);
		rl_more_store.setOnClickListener(this);
		rl_update_store.setOnClickListener(this);
		rl_update_store_store.setOnClickListener(this);
		rl_update_company_data.setOnClickListener(this);
		rl_my_collection.setOnClickListener(this);
		rl_my_store_collection.setOnClickListener(this);
		rl_my_history.setOnClickListener(this);
		rl_my_history_store.setOnClickListener(this);
		rl_my_appointment.setOnClickListener(this);
		rl_my_appointment_store.setOnClickListener(this);
		rl_main_business_admin.setOnClickListener(this);
		rl_case_admin.setOnClickListener(this);
		rl_my_qun.setOnClickListener(this);
		rl_my_extension.setOnClickListener(this);
		
		// Any user-info change reported through the singleton re-runs the full panel refresh.
		UpdateUserInfo.getInstance().setOnUpdateUserInfo(new UpdateUserInfo.onUpdateUserInfo() {
			@Override
			public void onUserInfoUpdated() {
				setUserInfo();
			}
			
		});
	}
	
	@Override
	protected void getData() {
	}
	
	/**
	 * The work is posted as a Runnable instead of running inline, so calls from setUserRole,
	 * setViewData or the update listener are applied later by handler. When handler is null,
	 * nothing is refreshed.
	 */
	public void setUserInfo(){
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Skips the refresh until initView has bound the views.
					if (sv_user_user != null) {
						// The panel switch needs a logged-in user and a non-empty role list. A
						// logged-out user falls to the reset branch, while a logged-in user with
						// no role list gets no change.
						if (userRoleList != null && userRoleList.size() > 0 && isLogin()) {
							// The user map is edited in place below and then stored back through
							// setUser.
							Map<String, Object> user = ((MyApplication)getActivity().getApplication()).getUser_2();
							String role = null;
							// Looks for the enterprise-user entry, the one whose roleName is
							// "企业用户". The loop does not stop at a match, so when several entries
							// match, the last one's roleSid wins. If none match, role stays null.
							for (int i = 0; i < userRoleList.size(); i++) {
								if ("企业用户".equals(getParse().isNull(userRoleList.get(i).get("roleName")))) {
									role = getParse().isNull(userRoleList.get(i).get("roleSid"));
								}
							}
							// The enterprise panel is chosen only when the user's role equals that
							// roleSid, comparing both through isNull. Any other role gets the
							// personal panel.
							if (getParse().isNull(role).equals(getParse().isNull(user.get("role")))) {
								// Records the matched roleSid under roleStr on the shared user
								// map.
								user.put("roleStr", role);
								((MyApplication)getActivity().getApplication()).setUser(user);
								sv_user_user.setVisibility(View.GONE);
								sv_user_store.setVisibility(View.VISIBLE);
								tv_user_store_name.setText(getParse().isNull(user.get("nickname")));
								tv_store_jifen.setText(getParse().isNull(user.get("integral")));
								// A headimg containing "://" is used as a full URL. A relative
								// value such as "/img/a.png" is loaded from getString(R.string.ip)
								// + "/img/a.png".
								if (getParse().isNull(user.get("headimg")).contains("://")) {
									imageLoader.displayImage(getParse().isNull(user.get("headimg")), iv_head_store, myOptions);
								} else {
									imageLoader.displayImage(getString(R.string.ip) + getParse().isNull(user.get("headimg")), iv_head_store, myOptions);
								}
								
								// Title, star level and deadline all come from the nested
								// companyInfo value.
								Map<String, Object> companyInfo = getParse().parseMap(user.get("companyInfo"));
								String title = getParse().isNull(companyInfo.get("title"));
								// Each optional line is hidden when its value is empty, so a stale
								// value from an earlier user does not stay visible.
								if (title != null && title.length() > 0) {
									tv_user_store_the_main.setVisibility(View.VISIBLE);
									tv_user_store_the_main.setText(getParse().isNull(companyInfo.get("title")));
								} else {
									tv_user_store_the_main.setVisibility(View.GONE);
								}
								String starLevel = getParse().isNull(companyInfo.get("curMebrNameNum"));
								if (starLevel != null && starLevel.length() > 0) {
									tv_user_star_lv.setVisibility(View.VISIBLE);
									tv_user_star_lv.setText(getParse().isNull(companyInfo.get("curMebrNameNum")));
								} else {
									tv_user_star_lv.setVisibility(View.GONE);
								}
								
								// The deadline goes through utils.parseTime with the given
								// pattern, and the result is expected to be hyphen-separated.
								String date = utils.parseTime("yyyy/MM/dd HH:mm:ss", getParse().isNull(companyInfo.get("curMebrDeadline")), false);
								if (date.contains("-")) {
									String[] dates = date.split("-");
									// Only a result that splits into exactly three parts is shown;
									// any other result clears the line.
									if (dates.length == 3) {
										// The three %s slots receive 年, 月 and 日 in order, giving
										// 您购买的套餐 + part0 + 年 + part1 + 月 + part2 + 日 + 到期.
										tv_surplus.setText(String.format("您购买的套餐" + dates[0] + "%s" + dates[1] + "%s" + dates[2] + "%s到期", "年", "月", "日"));
									} else {
										tv_surplus.setText("");
									}
								} else {
									tv_surplus.setText("");
								}
							} else {
								// The star-level view sits outside the personal panel's fields, so
								// it is hidden explicitly when that panel is shown.
								tv_user_star_lv.setVisibility(View.GONE);
								sv_user_store.setVisibility(View.GONE);
								sv_user_user.setVisibility(View.VISIBLE);
								tv_user_name.setText(getParse().isNull(user.get("nickname")));
								// Same URL rule as the enterprise head image, applied to iv_head.
								if (getParse().isNull(user.get("headimg")).contains("://")) {
									imageLoader.displayImage(getParse().isNull(user.get("headimg")), iv_head, myOptions);
								} else {
									imageLoader.displayImage(getString(R.string.ip) + getParse().isNull(user.get("headimg")), iv_head, myOptions);
								}
								tv_jifen.setText(getParse().isNull(user.get("integral")));
							}
						} else {
							//没有登录
							if (!isLogin()) {
								((MyApplication)getActivity().getApplication()).setUser(null);
								// Clears the stored user and resets both panels to their
								// logged-out defaults: placeholder heads, zero points and the
								// "点击登录" prompt. The personal panel is left visible so the header
								// row leads to login.
								sv_user_store.setVisibility(View.GONE);
								sv_user_user.setVisibility(View.VISIBLE);
								iv_head.setImageResource(R.drawable.user_head_loading_img);
								iv_head_store.setImageResource(R.drawable.user_head_loading_img);
								tv_jifen.setText("0");
								tv_store_jifen.setText("0");
								tv_user_name.setText("点击登录");
								tv_user_store_name.setText("");
								tv_user_store_the_main.setText("");
								tv_surplus.setText("");
							}
						}
					}
				}
			});
		}
	}
	
	
}
