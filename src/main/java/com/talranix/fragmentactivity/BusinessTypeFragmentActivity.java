/*
 * Lets the user pick a business category, either outsourcing ("外包") or service ("服务"), from data
 * passed in the "data" extra. getData shows a progress dialog and parses that extra on a
 * background thread. It stores each category's sub-list as the tag of its button, then sends
 * 0x8000, which enables both buttons and dismisses the dialog. A tap opens
 * SelectedServiceClassFragmentActivity with that sub-list, and a RESULT_OK from it is passed
 * straight back to this screen's caller.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.utils.Resolve;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.util.ArrayList;
import java.util.Map;

/*
 * 业务类型
 */
public class BusinessTypeFragmentActivity extends MyBaseFragmentActivity {
	private MyTitleBar mtb_title;
	private ProgressDialog pd;
	/**
	 * Each button's tag holds its category's sub-list, set during parsing; a null tag means the
	 * data had no such category.
	 */
	private TextView tv_waibao, tv_fuwu;
	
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
		setContentView(R.layout.fragmentactivity_business_type);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		tv_waibao = (TextView) findViewById(R.id.tv_waibao);
		tv_fuwu = (TextView) findViewById(R.id.tv_fuwu);
	}

	@Override
	protected void setViewData() {
		mtb_title.setText("业务类型");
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
		tv_waibao.setOnClickListener(this);
		tv_fuwu.setOnClickListener(this);
		// setOnClickListener makes a view clickable, so disabling must come after it; the buttons
		// stay off until parsing finishes and sends 0x8000.
		tv_waibao.setClickable(false);
		tv_fuwu.setClickable(false);
	}

	@Override
	protected void getData() {
		pd.show();
		new Thread() {
			public void run() {
				Map<String, Map<String, Object>> data = (Map<String, Map<String, Object>>) getIntent().getSerializableExtra("data");
				// Entries are taken from the nested "P" and "C" levels of the extra, and each
				// title is matched exactly against the two Chinese category names.
				ArrayList<Map<String, Object>> list = Resolve.getInstance().getList(data, "P", "C");
				for (int i = 0; i < list.size(); i++) {
					// If several entries share a title, the last one's sub-list wins, because each
					// match overwrites the tag.
					if ("外包".equals(getParse().isNull(list.get(i).get("title")))) {
						ArrayList<Map<String, Object>> dataList=getParse().parseList(list.get(i).get("subList"));
						tv_waibao.setTag(dataList);
					}
					if ("服务".equals(getParse().isNull(list.get(i).get("title")))) {
						ArrayList<Map<String, Object>> dataList=getParse().parseList(list.get(i).get("subList"));
						tv_fuwu.setTag(dataList);
					}
				}
				if (handler!=null) {
					handler.sendEmptyMessage(0x8000);
				}
				super.run();
			}
		}.start();
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 0x8000:
			tv_waibao.setClickable(true);
			tv_fuwu.setClickable(true);
			break;
		default:
			break;
		}
		// Any message dismisses the dialog, not only 0x8000.
		if (pd.isShowing())
			pd.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_waibao:
			// A category missing from the data shows a "no data" toast instead of opening the next
			// screen.
			if (tv_waibao.getTag()==null) {
				utils.showToast(getApplicationContext(), "暂无数据");
				break;
			}
			Intent waibaoIntent=new Intent(getApplicationContext(),SelectedServiceClassFragmentActivity.class);
			waibaoIntent.putExtra("title", "业务类型");
			// The button's own text goes as "msg", with the fixed ID 3 and the sub-list as
			// "class".
			waibaoIntent.putExtra("msg",tv_waibao.getText().toString());
			waibaoIntent.putExtra("ID", 3);
			waibaoIntent.putExtra("class",(ArrayList<Map<String, Object>>)tv_waibao.getTag());
			startActivityForResult(waibaoIntent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.tv_fuwu:
			if (tv_fuwu.getTag()==null) {
				utils.showToast(getApplicationContext(), "暂无数据");
				break;
			}
			Intent fuwuIntent=new Intent(getApplicationContext(),SelectedServiceClassFragmentActivity.class);
			fuwuIntent.putExtra("title", "业务类型");
			fuwuIntent.putExtra("msg",tv_fuwu.getText().toString());
			fuwuIntent.putExtra("ID", 3);
			fuwuIntent.putExtra("class",(ArrayList<Map<String, Object>>)tv_fuwu.getTag());
			startActivityForResult(fuwuIntent, 1);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The chosen result is forwarded unchanged to this screen's caller and this screen closes,
		// so the selection passes through it.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key is handled like the title bar's left button.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}

	}
}
