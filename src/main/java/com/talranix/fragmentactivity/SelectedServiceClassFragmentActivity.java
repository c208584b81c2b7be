/*
 * Lets the user pick a service category from a grid passed in the intent, filter it by title or
 * pinyin, and then pick sub-categories in a dialog. getData annotates the intent's list off the
 * main thread and posts it as message 32768, which the handler stores in dataList and binds
 * through setAdapter. A search posts a filtered copy as 16384, and emptying the search box reposts
 * dataList as 32768. Tapping a grid item builds its sub-category list, led by an entry for the
 * whole category, and shows it in showDialog. When the intent's ID extra is 3 the dialog is
 * multi-select: it collects checks in typeMaps and returns them as the result, and otherwise a
 * single tap opens ClassListFragmentActivity.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talranix.adapter.SelectedServiceClassAdapter;
import com.talranix.base.MyBaseAdapter;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.sidebar.PinYin;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**选择服务分类界面*/
public class SelectedServiceClassFragmentActivity extends MyBaseFragmentActivity {
	/**标题*/
	private MyTitleBar mtb_title;
	/**搜索*/
	private AutoCompleteTextView act_search;
	/**清空*/
	private ImageView iv_clean;
	/**分类*/
	private GridView gv_class;
	/**分类数据集合*/
	private ArrayList<Map<String, Object>> dataList;
	/**适配器*/
	private SelectedServiceClassAdapter adapter;
	/**分类项*/
	private Map<String, Object> typeMaps;
	/**消息内容*/
	private String msg;
	/**区域数据*/
	private Map<String, Object> area;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the clear icon is handled here; emptying the text fires the TextWatcher, which
		// restores the full list.
		case R.id.iv_clean:// 清空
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
	
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		// 32768 carries the full list, from getData or from clearing the search; it replaces
		// dataList, and an empty list shows a toast while the grid keeps what it showed before.
		case 32768 :
			dataList = (ArrayList<Map<String, Object>>) msg.obj;
			if (dataList != null && dataList.size() > 0) {
				setAdapter(dataList);
			} else {
				utils.showToast(getApplicationContext(), "暂无分类数据");
			}
			break;
		// 16384 carries a search result; it rebinds the grid but leaves dataList as it was, so
		// each later search still runs over the full list, and an empty result shows an empty
		// grid.
		case 16384 :
			ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) msg.obj;
			if (dataList != null) {
				setAdapter(list);
			}
			break;
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_service_class);
		// area is only forwarded to ClassListFragmentActivity when a single category is chosen.
		area = (Map<String, Object>) getIntent().getSerializableExtra("area");
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		act_search = (AutoCompleteTextView) findViewById(R.id.act_search);
		iv_clean = (ImageView) findViewById(R.id.iv_clean);
		gv_class = (GridView) findViewById(R.id.gv_class);
	}

	@Override
	protected void setViewData() {
		// 标题
		mtb_title.setText(getIntent().getStringExtra("title"));
		mtb_title.setTopHeight(statusBarHeight);
		
		// 搜索
		act_search.setHint(R.string.please_enter_keywords_zh);
	}

	@Override
	protected void initEvent() {
		// 返回
		mtb_title.setLeftImageOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes with the same slide animation used by the hardware back key in onKeyDown.
				finish();
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});
		
		act_search.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 获取焦点
				act_search.setFocusable(true);
				act_search.setFocusableInTouchMode(true);
				// Returning false lets the view go on handling the touch as usual once focus is
				// enabled.
				return false;
			}
		});
		
		// 搜索触发
		act_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Accepts either the soft keyboard's search action or a hardware search key; an
				// empty query returns false so the editor's default handling runs and the keyboard
				// stays open.
				if((actionId == EditorInfo.IME_ACTION_SEARCH) || ((actionId == EditorInfo.IME_NULL) && event != null && (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH))){
					// 软键盘搜索键或者键盘上搜索键被点击
					if(act_search.getText() == null || act_search.getText().toString().length() == 0){
						return false;
					}
					// 搜索过滤操作. The worker reads the text taken here, not the view.
					final String text = act_search.getText().toString();
					// Filtering runs on a worker thread: a row matches when its title contains the
					// query as typed or its pinyin contains the lower-cased query, so the query
					// "Ab" tests titles for "Ab" and pinyin for "ab".
					new Thread(){
						@Override
						public void run() {
							super.run();
							if(dataList != null){
								ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
								for (int i = 0; i < dataList.size(); i++) {
									if(getParse().isNull(dataList.get(i).get("title")).contains(text) ||
											getParse().isNull(dataList.get(i).get("pinYin")).contains(text.toLowerCase())){
										list.add(dataList.get(i));
									}
								}
								// The result goes back as 16384 so the adapter is only changed on
								// the handler's thread.
								if(handler != null){
									Message msg = new Message();
									msg.what = 16384;
									msg.obj = list;
									handler.sendMessage(msg);
								}
							}
						}
					}.start();
				}
				// Reached for every editor action, search or not, so the keyboard is hidden and
				// the action is consumed.
				utils.setKeyBoardGone(getApplicationContext(), act_search);
				return true;
			}
		});
		
		// 搜索框输入改变
		act_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s.length() == 0){
					iv_clean.setVisibility(View.GONE);
				}else{
					iv_clean.setVisibility(View.VISIBLE);
				}
				// 初始化显示列表
				if(s.length() == 0){
					// Emptying the box reposts the unfiltered dataList as 32768, which rebinds the
					// grid to it.
					if(dataList != null){
						ArrayList<Map<String, Object>> list = dataList;
						if(handler != null){
							Message msg = new Message();
							msg.what = 32768;
							msg.obj = list;
							handler.sendMessage(msg);
						}
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		gv_class.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is taken from the adapter's current data, so the position also matches
				// a filtered grid.
				Map<String, Object> item = ((SelectedServiceClassAdapter)parent.getAdapter()).getData().get(position);
				Map<String, Object> textMap = getParse().parseMap(item.get("text"));
				ArrayList<Map<String, Object>> list = getParse().parseList(textMap.get("ListObjs"));
				String qbSid = getParse().isNull(item.get("id"));
				// With no sub-categories the list gets one entry for the category itself: its
				// title as tag, its id as sid, and dat set to "null".
				if(list == null || list.size() == 0){
					if(list == null){
						list = new ArrayList<Map<String, Object>>();
					}
					Map<String, Object> qbMap = new HashMap<String, Object>();
					qbMap.put("tag", getParse().isNull(item.get("title")));
					qbMap.put("sid", qbSid);
					qbMap.put("dat", "null");
					list.add(0, qbMap);
				}
				// An entry for the whole category is put first unless the first entry already has
				// the category's sid; after the block above the first entry always has it, so an
				// empty list ends up with exactly one entry.
				if(!getParse().isNull(list.get(0).get("sid")).equals(qbSid)){
					Map<String, Object> qbMap = new HashMap<String, Object>();
					qbMap.put("tag", getParse().isNull(item.get("title")));
					qbMap.put("sid", qbSid);
					qbMap.put("dat", "null");
					list.add(0, qbMap);
				}
				if(getIntent().getIntExtra("ID", 0) == 3){
					// The text is the intent's msg and the chosen title joined by a space, so "A"
					// and "B" give "A B".
					msg = getIntent().getStringExtra("msg") + " " + getParse().isNull(item.get("title"));
				}
				showDialog(list);
			}
		});
		iv_clean.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		new Thread(){
			@Override
			public void run() {
				super.run();
				// The local dataList hides the field; the field is only set when the handler
				// receives 32768.
				ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) getIntent().getSerializableExtra("class");
				dataList = filledData(dataList);
				if(handler != null){
					Message msg = new Message();
					msg.what = 32768;
					msg.obj = dataList;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed so the screen closes with the same slide-out animation as the title-bar
		// arrow.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 配置适配器
	 * @param list
	 */
	private void setAdapter(ArrayList<Map<String, Object>> list){
		// The adapter is created once and then reused, and later lists only replace its data, so
		// the grid is bound a single time.
		if(gv_class.getAdapter() == null){
			if(adapter == null){
				adapter = new SelectedServiceClassAdapter(list, getApplicationContext());
			}else{
				adapter.setData(list);
			}
			gv_class.setAdapter(adapter);
		}else{
			adapter.setData(list);
		}
	}
	
	/**
	 * 显示弹出框
	 */
	private void showDialog(ArrayList<Map<String, Object>> list){
		// typeMaps is reset for each dialog, so checks never carry over from one category to the
		// next.
		typeMaps = new HashMap<String, Object>();
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("选择分类");
		
		ListView listView = new ListView(getApplicationContext());
		listView.setDivider(getResources().getDrawable(R.drawable.bg_cccccc));
		listView.setDividerHeight(utils.dp2px(getApplicationContext(), 0.5f));
		listView.setSelector(R.drawable.bg_cccccc);
		listView.setAdapter(new MyAdapter(list, getApplicationContext()));
		ab.setView(listView);
		ab.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Only multi-select mode gets an OK button. It joins the checked tags with "," and the
		// sids with "$", so tags A, B with sids 1, 2 return msg "A,B" and a tag map holding sid
		// "1$2". The order follows HashMap iteration, not the order of taps, and with nothing
		// checked both strings are empty.
		if(getIntent().getIntExtra("ID", 0) == 3){
			ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String nameStr = "";
					String sidStr = "";
					Map<String, Object> map = new HashMap<String, Object>();
					 Set set=typeMaps.entrySet(); 
					 Iterator iterator=set.iterator(); 
					 ArrayList<Map<String, Object>> maplist = new ArrayList<Map<String,Object>>();
				      while(iterator.hasNext()){ 
				          Map.Entry mapentry=(Map.Entry)iterator.next(); 
				          Map<String, Object> selectedMap = getParse().parseMap(mapentry.getValue());
				          maplist.add(selectedMap);
				      } 
				   for (int i = 0; i < maplist.size(); i++) {
					   if (i == maplist.size() - 1) {
							nameStr += getParse().isNull(maplist.get(i).get("tag"));
							sidStr += getParse().isNull(maplist.get(i).get("sid"));
					   } else {
							nameStr += getParse().isNull(maplist.get(i).get("tag")) + ",";
							sidStr += getParse().isNull(maplist.get(i).get("sid")) + "$";
					   }
				   }
				   map.put("sid", sidStr);
					Intent in = new Intent();
					in.putExtra("msg", nameStr);
					in.putExtra("tag", (Serializable)map);
					setResult(RESULT_OK, in);
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				}
			});
		}
		
		// The row listener is set after show() because it needs the dialog instance to dismiss it.
		AlertDialog dialog = ab.show();
		// 分类点击监听器
		listView.setOnItemClickListener(new MyOnItemClickListener(dialog));
	}

	@SuppressWarnings("unchecked")
	private synchronized ArrayList<Map<String, Object>> filledData(ArrayList<Map<String, Object>> list){
		if(list != null){
			for(int i = 0; i < list.size(); i++){
				//汉字转换成拼音
				String pinYin = PinYin.getPinYin(getParse().isNull(list.get(i).get("title")));
				if(pinYin.equals("")){
					pinYin = "#";
				}
				String sortString = pinYin.substring(0, 1).toUpperCase();
				// 正则表达式，判断首字母是否是英文字母
				list.get(i).put("pinYin", pinYin);
				if(sortString.matches("[A-Z]")){
					list.get(i).put("sortLetters", sortString);
				}else{
					list.get(i).put("sortLetters", "#");
				}
			}
		}
		return list == null ? new ArrayList<Map<String, Object>>() : list;
	}
	
	/**分类项点击监听器*/
	class MyOnItemClickListener implements AdapterView.OnItemClickListener{
		/**对话框*/
		private AlertDialog dialog; 
		
		public MyOnItemClickListener(AlertDialog dialog) {
			this.dialog = dialog;
		}

		/**
		 * In ID 3 mode a tap toggles the row: the TextView's tag holds its checked flag, and
		 * typeMaps, keyed by the entry's tag text, holds the checked entries, so entries with the
		 * same tag share one key. In any other mode the tap closes the dialog and opens
		 * ClassListFragmentActivity with the entry's sid and the area.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, Object> map = ((MyAdapter)parent.getAdapter()).getData().get(position);
			if(getIntent().getIntExtra("ID", 0) == 3){
				TextView tv = (TextView) view;
				Drawable checked_true = getResources().getDrawable(R.drawable.checked_true);
                checked_true.setBounds(0, 0, checked_true.getMinimumWidth(), checked_true.getMinimumHeight());
                Drawable checked_false = getResources().getDrawable(R.drawable.checked_false);
                checked_false.setBounds(0, 0, checked_false.getMinimumWidth(), checked_false.getMinimumHeight());
                if(getParse().parseBool(tv.getTag())){
					tv.setCompoundDrawables(checked_false, null, null, null);
					tv.setTag(false);
					typeMaps.remove(getParse().isNull(map.get("tag")));
				}else{
					tv.setCompoundDrawables(checked_true, null, null, null);
					tv.setCompoundDrawablePadding(10);
					tv.setTag(true);
					typeMaps.put(getParse().isNull(map.get("tag")), map);
				}
			}else{
				dialog.dismiss();
				Intent intent = new Intent(getApplicationContext(), ClassListFragmentActivity.class);
				intent.putExtra("fwsid", getParse().isNull(map.get("sid")));
				intent.putExtra("area", (Serializable)area);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}
		
	}
	
	/**分类适配器*/
	class MyAdapter extends MyBaseAdapter{
		/**键*/
		private final String [] KEY = {"tag"};

		public MyAdapter(ArrayList<Map<String, Object>> list, Context context) {
			super(list, context);
		}

		public MyAdapter(ArrayList<Map<String, Object>> list, Context context,ImageLoader imageLoader, DisplayImageOptions options) {
			super(list, context, imageLoader, options);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are plain single-line TextViews built in code, and displayText fills in the
			// "tag" value.
			TextView textView = null;
			if(convertView == null){
				textView = new TextView(context);
				textView.setSingleLine(true);
				textView.setTextSize(14);
				textView.setPadding(utils.dp2px(getApplicationContext(), 8), utils.dp2px(getApplicationContext(), 13), utils.dp2px(getApplicationContext(), 8), utils.dp2px(getApplicationContext(), 13));
				textView.setTextColor(0xff27262b);
				convertView = textView;
			}else{
				textView = (TextView) convertView;
			}
			displayText(KEY, position, textView);
			// In ID 3 mode a row, new or recycled, shows the check of its own entry, as typeMaps
			// holds it.
			if(getIntent().getIntExtra("ID", 0) == 3){
				boolean checked = typeMaps.containsKey(getParse().isNull(list.get(position).get("tag")));
				Drawable checked_true = getResources().getDrawable(R.drawable.checked_true);
				checked_true.setBounds(0, 0, checked_true.getMinimumWidth(), checked_true.getMinimumHeight());
				textView.setCompoundDrawables(checked ? checked_true : null, null, null, null);
				textView.setCompoundDrawablePadding(10);
				textView.setTag(checked);
			}
			return convertView;
		}
		
	}
}
