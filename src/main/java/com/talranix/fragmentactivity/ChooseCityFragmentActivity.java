/*
 * Lets the user pick an area from a city list that is sorted by pinyin and indexed by a sidebar.
 * The list has a header row showing the city found by location and up to eight hot cities, and a
 * search box sits above it. On each resume the activity asks the application for configuration,
 * and onGetConfigure looks for the "AreaLib" item. It either loads the two cached lists that item
 * names or starts GetDataThread; a downloaded result is parsed on ResolveThread, cached, and
 * posted back. Every list reaches the views through handlerMessage. A pick finishes with RESULT_OK
 * and "isSelect"; when that flag is true, the chosen map is also put under "area".
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.talranix.adapter.CityAdapter;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnClickListenerDialog;
import com.talranix.contants.OnGetConfigure;
import com.talranix.contants.OnItemClickListener;
import com.talranix.dialog.ShowBuilderDialog;
import com.talranix.sidebar.PinYin;
import com.talranix.sidebar.PinyinComparator;
import com.talranix.sidebar.SideBar;
import com.talranix.thread.GetDataThread;
import com.talranix.utils.Resolve;
import com.talranix.utils.SaveListObject;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * 选择地区
 */
public class ChooseCityFragmentActivity extends MyBaseFragmentActivity implements OnGetConfigure,
		OnClickListenerDialog, OnItemClickListener, AMapLocationListener {

	private MyTitleBar mtb_title;
	private AutoCompleteTextView act_search;
	private ImageView iv_clean;
	private ListView lv_city;
	private TextView tv_letter_dialog;
	private SideBar sidebar;

	private RelativeLayout rl_location_city;
	private TextView tv_location_city;

	private LinearLayout ll_hot;
	private TextView tv_city1;
	private TextView tv_city2;
	private TextView tv_city3;
	private TextView tv_city4;
	private TextView tv_city5;
	private TextView tv_city6;
	private TextView tv_city7;
	private TextView tv_city8;

	private CityAdapter adapter;

	/**
	 * The full city list. The empty-search restore, the search worker and query all read it. It is
	 * replaced each time a 32768 message arrives.
	 */
	private ArrayList<Map<String, Object>> dataList;
	/**
	 * The hot-city names split on commas, filled in order into tv_city1 through tv_city8.
	 */
	private String[] hotArray;
	/**
	 * Titles of the last list passed through filledData. It is non-null once filledData has run on
	 * a non-null list, and it supplies the search suggestions.
	 */
	private String[] cityArray;

	private PinyinComparator pc;

	private ShowBuilderDialog dialog;

	/**
	 * Shown from init until data arrives or an error path dismisses it.
	 */
	private ProgressDialog pd;

	/**
	 * Null whenever location is not running. initPosition creates it, and deactivate destroys it
	 * and sets it back to null.
	 */
	private LocationManagerProxy mLocationManagerProxy;

	/**
	 * The "date" of the AreaLib item, which names both cache files. It is written on the
	 * configuration worker before resolve can read it.
	 */
	private String fileName;

	/**
	 * The location row selects the located city only when its tag is true, which onLocationChanged
	 * sets on a good fix; otherwise a tap starts location again. Each hot-city view passes its own
	 * text to query.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_location_city:
			if (getParse().parseBool(tv_location_city.getTag())) {
				query(tv_location_city);
			} else {
				initPosition();
			}
			break;
		case R.id.tv_city1:
			query(tv_city1);
			break;
		case R.id.tv_city2:
			query(tv_city2);
			break;
		case R.id.tv_city3:
			query(tv_city3);
			break;
		case R.id.tv_city4:
			query(tv_city4);
			break;
		case R.id.tv_city5:
			query(tv_city5);
			break;
		case R.id.tv_city6:
			query(tv_city6);
			break;
		case R.id.tv_city7:
			query(tv_city7);
			break;
		case R.id.tv_city8:
			query(tv_city8);
			break;
		case R.id.iv_clean:
			act_search.setText("");
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	/**
	 * Case 16386 returns early, so the progress dialog stays up while ResolveThread parses. The
	 * 32768 message that resolve posts then dismisses it. Every other case falls through to the
	 * dismiss at the end.
	 */
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		// Results from the search worker go through filledData before sorting so that each map has
		// sortLetters for the comparator and sidebar. This also overwrites cityArray with the
		// titles of the subset only.
		case 16384:
			ArrayList<Map<String, Object>> searchList = (ArrayList<Map<String, Object>>) msg.obj;
			searchList = filledData(searchList);
			Collections.sort(searchList, pc);
			setAdapter(searchList);
			break;
		// Sent when the search box becomes empty. The full list is filled and sorted again in
		// place, then shown.
		case 16385:
			ArrayList<Map<String, Object>> listAll = (ArrayList<Map<String, Object>>) msg.obj;
			listAll = filledData(listAll);
			Collections.sort(listAll, pc);
			setAdapter(listAll);
			break;
		// The raw download is parsed off the main thread. The parsed lists come back as a 32768
		// message.
		case 16386:
			new ResolveThread(msg.obj).start();
			return;
		case 32768:
			Bundle data = msg.getData();
			dataList = (ArrayList<Map<String, Object>>) data.getSerializable("cityList");
			ArrayList<Map<String, Object>> hotList = (ArrayList<Map<String, Object>>) data.getSerializable("hotList");
			setAdapter(dataList);
			// Suggestions are attached only once, from the cityArray that filledData builds. A list
			// loaded straight from the cache in onGetConfigure has not been through filledData yet.
			if (cityArray == null) {
				filledData(dataList);
			}
			if (act_search.getAdapter() == null && cityArray != null) {
				act_search.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, cityArray));
			}
			// Only the "hotcitys" field of the first hot entry is used, as one comma-separated
			// string.
			if (hotList != null && hotList.size() > 0) {
				String hotcitys = getParse().isNull(hotList.get(0).get("hotcitys"));
				if (!hotcitys.equals("")) {
					if (hotcitys.contains(",")) {
						hotArray = hotcitys.split(",");
						// With "A,B,C", tv_city1 to tv_city3 get the names, and reading
						// hotArray[3] throws. The exception is caught, so tv_city4 to tv_city8
						// keep their old text and stay unclickable as initEvent left them. Names
						// after the eighth are ignored.
						try {
							tv_city1.setText(hotArray[0]);
							tv_city1.setClickable(true);
							tv_city2.setText(hotArray[1]);
							tv_city2.setClickable(true);
							tv_city3.setText(hotArray[2]);
							tv_city3.setClickable(true);
							tv_city4.setText(hotArray[3]);
							tv_city4.setClickable(true);
							tv_city5.setText(hotArray[4]);
							tv_city5.setClickable(true);
							tv_city6.setText(hotArray[5]);
							tv_city6.setClickable(true);
							tv_city7.setText(hotArray[6]);
							tv_city7.setClickable(true);
							tv_city8.setText(hotArray[7]);
							tv_city8.setClickable(true);
						} catch (Exception e) {

						}
					} else {
						// A single name with no comma fills only the first slot.
						tv_city1.setText(hotcitys);
						tv_city1.setClickable(true);
					}
					ll_hot.setVisibility(View.VISIBLE);
				} else {
					ll_hot.setVisibility(View.GONE);
				}
			} else {
				ll_hot.setVisibility(View.GONE);
			}
			break;
		case 39320:
			dialog.showDialog(this, getString(R.string.data_exception_isretry_zh));
			break;
		case 39321:
			dialog.showDialog(this, getString(R.string.network_exception_isretry_zh));
			break;
		}
		if (pd.isShowing())
			pd.dismiss();
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// The progress dialog is shown before any view is bound and stays until the first result
		// or error.
		setContentView(R.layout.fragmentactivity_choose_city);
		dialog = new ShowBuilderDialog();
		dialog.setOnClickLisetener(this);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
		pd.show();
		pc = new PinyinComparator();
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		act_search = (AutoCompleteTextView) findViewById(R.id.act_search);
		iv_clean = (ImageView) findViewById(R.id.iv_clean);
		lv_city = (ListView) findViewById(R.id.lv_city);
		tv_letter_dialog = (TextView) findViewById(R.id.tv_letter_dialog);
		sidebar = (SideBar) findViewById(R.id.sidebar);
		// 头部布局文件--我的定位
		View header = LayoutInflater.from(this).inflate(R.layout.layout_hot_city, null);
		rl_location_city = (RelativeLayout) header.findViewById(R.id.rl_location_city);
		tv_location_city = (TextView) header.findViewById(R.id.tv_location_city);
		ll_hot = (LinearLayout) header.findViewById(R.id.ll_hot);
		tv_city1 = (TextView) header.findViewById(R.id.tv_city1);
		tv_city2 = (TextView) header.findViewById(R.id.tv_city2);
		tv_city3 = (TextView) header.findViewById(R.id.tv_city3);
		tv_city4 = (TextView) header.findViewById(R.id.tv_city4);
		tv_city5 = (TextView) header.findViewById(R.id.tv_city5);
		tv_city6 = (TextView) header.findViewById(R.id.tv_city6);
		tv_city7 = (TextView) header.findViewById(R.id.tv_city7);
		tv_city8 = (TextView) header.findViewById(R.id.tv_city8);
		lv_city.addHeaderView(header);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText(getString(R.string.choose_city_zh));
		mtb_title.setTopHeight(statusBarHeight);
		sidebar.setTextView(tv_letter_dialog);
	}

	@Override
	protected void initEvent() {
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("isSelect", false);
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
		// 设置右侧触摸监听
		sidebar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				if (adapter != null) {
					int position = adapter.getPositionForSection(s.charAt(0));
					// The adapter gives a position that does not count the header, so 1 is added.
					// For example, a first match at adapter index 5 selects list row 6. A result
					// of -1 is passed on unchanged.
					lv_city.setSelection(position != -1 ? position + 1 : position);
				}
			}
		});
		act_search.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				act_search.setFocusable(true);
				act_search.setFocusableInTouchMode(true);
				// Returning false lets the box handle the touch normally after it becomes
				// focusable.
				return false;
			}
		});
		act_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Accepts the keyboard search action, or a search key event that arrives with an
				// unspecified action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (actionId == EditorInfo.IME_ACTION_UNSPECIFIED && event != null && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
					// Returning false here also skips hiding the keyboard, so empty text leaves
					// the keyboard open.
					if (act_search.getText() == null || act_search.getText().toString().length() == 0) {
						return false;
					}
					// The worker reads the text and a copy of the list taken here, as the main
					// thread may sort or replace dataList meanwhile.
					final String text = act_search.getText().toString();
					final ArrayList<Map<String, Object>> all = dataList == null ? null : new ArrayList<Map<String, Object>>(dataList);
					new Thread() {
						@Override
						public void run() {
							super.run();
							if (all != null) {
								ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
								// An entry matches when its title contains the text as typed, or
								// its pinYin contains the text in lower case. For example, "Ab"
								// matches a title containing "Ab" or a pinyin containing "ab".
								// pinYin is present only on maps that filledData has processed.
								for (int i = 0; i < all.size(); i++) {
									if (getParse().isNull(all.get(i).get("title")).contains(
											text)
											|| getParse().isNull(all.get(i).get("pinYin")).contains(
													text.toLowerCase())) {
										list.add(all.get(i));
									}
								}
								if (handler != null) {
									Message msg = new Message();
									msg.what = 16384;
									msg.obj = list;
									handler.sendMessage(msg);
								}
							}
						}
					}.start();
				}
				// Any editor action other than an empty search hides the keyboard and is consumed.
				utils.setKeyBoardGone(getApplicationContext(), act_search);
				return true;
			}
		});
		act_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0) {
					iv_clean.setVisibility(View.GONE);
				} else {
					iv_clean.setVisibility(View.VISIBLE);
				}
				// Clearing the box, whether by typing or through iv_clean, puts the full list
				// back. Nothing is restored before dataList has loaded.
				if (s.length() == 0 && dataList != null) {
					ArrayList<Map<String, Object>> list = dataList;
					if (handler != null) {
						Message msg = new Message();
						msg.what = 16385;
						msg.obj = list;
						handler.sendMessage(msg);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		rl_location_city.setOnClickListener(this);
		tv_city1.setOnClickListener(this);
		tv_city2.setOnClickListener(this);
		tv_city3.setOnClickListener(this);
		tv_city4.setOnClickListener(this);
		tv_city5.setOnClickListener(this);
		tv_city6.setOnClickListener(this);
		tv_city7.setOnClickListener(this);
		tv_city8.setOnClickListener(this);
		// The hot-city views stay unclickable until handlerMessage fills them with names.
		tv_city1.setClickable(false);
		tv_city2.setClickable(false);
		tv_city3.setClickable(false);
		tv_city4.setClickable(false);
		tv_city5.setClickable(false);
		tv_city6.setClickable(false);
		tv_city7.setClickable(false);
		tv_city8.setClickable(false);
		iv_clean.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		// Location starts once the data stage begins, in parallel with the configuration request
		// made in onResume.
		initPosition();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MyApplication) getApplication()).getConfigure(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping location here leaves the location row as it was. onResume does not restart
		// location.
		deactivate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back behaves like the title-bar arrow and reports that nothing was chosen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("isSelect", false);
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Runs on a worker thread and processes only the first item titled "AreaLib". The boolean
	 * passed to getCache picks the city file or the hot file, and both files must load to take the
	 * cache path. Otherwise the item's "text" is downloaded, with 16386 for success, 39321 for a
	 * network error and 39320 for a data error. If no such item exists, nothing is posted and the
	 * progress dialog stays up.
	 */
	@Override
	public void onGetConfigure(final Map<String, Map<String, Object>> map) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				ArrayList<Map<String, Object>> list = Resolve.getInstance().getList(map, "item");
				for (int i = 0; i < list.size(); i++) {
					if (getParse().isNull(list.get(i).get("title")).equals("AreaLib")) {
						fileName = getParse().isNull(list.get(i).get("date"));
						ArrayList<Map<String, Object>> cityList = (ArrayList<Map<String, Object>>) SaveListObject
								.getInstance().openObject(
										utils.getCache(getApplicationContext(), "configure/AreaLib", fileName, true));
						ArrayList<Map<String, Object>> hotList = (ArrayList<Map<String, Object>>) SaveListObject
								.getInstance().openObject(
										utils.getCache(getApplicationContext(), "configure/AreaLib", fileName, false));
						if (cityList != null && hotList != null) {
							if (handler != null) {
								Bundle bundle = new Bundle();
								bundle.putSerializable("cityList", cityList);
								bundle.putSerializable("hotList", hotList);
								Message msg = handler.obtainMessage();
								msg.what = 32768;
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
						} else {
							// The download result is handled by case 16386 in handlerMessage.
							new GetDataThread(getApplicationContext(), getParse().isNull(list.get(i).get("text")), handler,
									16386, 39321, 39320, false).start();
						}
						break;
					}
				}
			}
		}.start();
	}

	@Override
	public void onDataException() {
		// Configuration errors share the retry dialog whose confirm action calls determine.
		dialog.showDialog(this, getString(R.string.data_exception_isretry_zh));
		if (pd.isShowing())
			pd.dismiss();
	}

	@Override
	public void onNetworkExecption() {
		dialog.showDialog(this, getString(R.string.network_exception_isretry_zh));
		if (pd.isShowing())
			pd.dismiss();
	}

	@Override
	public void determine() {
		if (!pd.isShowing())
			pd.show();
		((MyApplication) getApplication()).getConfigure(this);
	}

	@Override
	public void cancel() {

	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// A fix counts only with error code 0 and a non-empty city. The tag decides whether
		// tapping the row selects that city or retries location.
		if (location != null && location.getAMapException().getErrorCode() == 0) {
			String city = location.getCity();
			if (!"".equals(getParse().isNull(city))) {
				tv_location_city.setText(city);
				tv_location_city.setTag(true);
				return;
			}
		}
		tv_location_city.setText("定位失败，点击重新定位");
		tv_location_city.setTag(false);
	}

	/** 拼音,首字母 */
	private synchronized ArrayList<Map<String, Object>> filledData(ArrayList<Map<String, Object>> list) {
		if (list != null) {
			cityArray = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				cityArray[i] = getParse().isNull(list.get(i).get("title"));
				String pinyin = PinYin.getPinYin(getParse().isNull(list.get(i).get("title")));
				if (pinyin.equals("")) {
					pinyin = "#";
				}
				String sortString = pinyin.substring(0, 1).toUpperCase();
				list.get(i).put("pinYin", pinyin);
				if (sortString.matches("[A-Z]")) {
					list.get(i).put("sortLetters", sortString);
				} else {
					list.get(i).put("sortLetters", "#");
				}
			}
		}
		return list == null ? new ArrayList<Map<String, Object>>() : list;
	}

	/** 初始化定位 */
	private void initPosition() {
		// The proxy is reused while location runs, so a retry tap does not create a second one.
		if (mLocationManagerProxy == null) {
			mLocationManagerProxy = LocationManagerProxy.getInstance(this);
		}
		// Requests network-based ("lbs") updates with an interval of -1 and a minimum distance of
		// 15, reported to onLocationChanged(AMapLocation).
		mLocationManagerProxy.requestLocationData("lbs", -1L, 15.0F, ChooseCityFragmentActivity.this);
		mLocationManagerProxy.setGpsEnable(false);
	}

	/** 销毁定位 */
	public void deactivate() {
		// After the proxy is destroyed and set to null, the next initPosition builds a fresh one.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
		}
		mLocationManagerProxy = null;
	}

	/**
	 * The adapter is created once with this activity as its item listener; later calls only swap
	 * its data. It is attached to the list only when the list has no adapter yet.
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list) {
		if (lv_city.getAdapter() == null) {
			if (adapter == null) {
				adapter = new CityAdapter(list, getApplicationContext(), imageLoader, options);
				adapter.setOnItemClickListener(this);
			} else {
				adapter.setData(list);
			}
			lv_city.setAdapter(adapter);
		} else {
			if (adapter == null) {
				adapter = new CityAdapter(list, getApplicationContext(), imageLoader, options);
				adapter.setOnItemClickListener(this);
			} else {
				adapter.setData(list);
			}
		}
	}

	private void query(final TextView tv) {
		// Runs on the handler's queue, so it reads dataList on that queue rather than on a worker
		// thread. If dataList is null, nothing happens.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (dataList != null) {
						for (int i = 0; i < dataList.size(); i++) {
							// Takes the first entry whose title contains the view's text, or whose
							// title is contained in that text. For example, the text "ABC" matches
							// an entry titled "AB".
							if (getParse().isNull(dataList.get(i).get("title")).contains(tv.getText().toString())
									|| tv.getText().toString().contains(getParse().isNull(dataList.get(i).get("title")))) {
								Map<String, Object> map = dataList.get(i);
								Map<String, Object> textMap = getParse().parseMap(map.get("text"));
								ArrayList<Map<String, Object>> ListObjs = getParse().parseList(textMap.get("ListObjs"));
								String title = getParse().isNull(map.get("title"));
								// An entry with no ListObjs is refused with a toast, except "中国".
								// That entry is still returned, with its "id" emptied.
								if (ListObjs == null || ListObjs.size() == 0) {
									if (!title.equals("中国")) {
										utils.showToast(getApplicationContext(), "暂无相关区域");
										return;
									}
									map.put("id", "");
								}
								Intent intent = new Intent();
								intent.putExtra("area", (Serializable) map);
								intent.putExtra("isSelect", true);
								setResult(RESULT_OK, intent);
								finish();
								overridePendingTransition(R.anim.left_in, R.anim.right_out);
								return;
							}
						}
						// Reached only when no entry matched either way.
						utils.showToast(getApplicationContext(), "抱歉，我们的服务将尽快覆盖到此城市...");
					}
				}
			});
		}
	}

	/**
	 * Runs on ResolveThread. The "P" list is filled and sorted before saving, so the cache already
	 * holds pinYin and sortLetters. The cache flags match those onGetConfigure reads: true for
	 * cities, false for hot cities. The local dataList hides the field, and the field is updated
	 * only when the posted message reaches handlerMessage.
	 */
	private void resolve(Object obj) {
		Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) obj;
		ArrayList<Map<String, Object>> dataList = Resolve.getInstance().getList(map, "P");
		dataList = filledData(dataList);
		Collections.sort(dataList, pc);
		ArrayList<Map<String, Object>> hotList = Resolve.getInstance().getList(map, "result");
		SaveListObject.getInstance().saveObject(
				utils.getCache(getApplicationContext(), "configure/AreaLib", fileName, true), dataList);
		SaveListObject.getInstance().saveObject(
				utils.getCache(getApplicationContext(), "configure/AreaLib", fileName, false), hotList);
		if (handler != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("cityList", dataList);
			bundle.putSerializable("hotList", hotList);
			Message msg = handler.obtainMessage();
			msg.what = 32768;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void itemClick(View v, ArrayList<Map<String, Object>> list, int position) {
		// The list given by the adapter is used for the lookup, so a tap picks from whatever list
		// is currently shown.
		Map<String, Object> map = list.get(position);
		Map<String, Object> textMap = getParse().parseMap(map.get("text"));
		ArrayList<Map<String, Object>> ListObjs = getParse().parseList(textMap.get("ListObjs"));
		// Unlike query, every entry without ListObjs is refused, "中国" included.
		if (ListObjs == null || ListObjs.size() == 0) {
			utils.showToast(getApplicationContext(), "暂无相关区域");
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("area", (Serializable) map);
		intent.putExtra("isSelect", true);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Carries the downloaded object so that resolve runs off the main thread.
	 */
	class ResolveThread extends Thread {
		private Object obj;

		public ResolveThread(Object obj) {
			this.obj = obj;
		}

		@Override
		public void run() {
			super.run();
			resolve(obj);
		}
	}
}
