/*
 * Shows a text page chosen by the KEY extra, 1 for the user agreement and 2 for about-us, each
 * with its own cache file, relative URL and title. init reads the cached copy so setViewData can
 * show it at once, and the progress dialog appears only when nothing is cached. getData always
 * fetches the page with GetStringDataThread, which reports through the handler. A success, message
 * 32768, is saved to the cache and displayed, while the error codes show a toast only when no text
 * is already on screen.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.thread.GetStringDataThread;
import com.talranix.utils.SaveListObject;
import com.talranix.waibao.R;
import com.talranix.widget.MyTitleBar;

import java.io.File;

/**String类型的数据显示界面(说明、协议等)*/
public class StringDataContentFragmentActivity extends
		MyBaseFragmentActivity {
	/**标题*/
	private MyTitleBar mtb_title;
	/**协议说明*/
	private TextView tv_user_protocol;
	/**数据*/
	private String data;
	/**缓存文件*/
	private File fileProtocol;
	/**链接地址*/
	private String URL;
	/**标题*/
	private String title;
	/**加载对话框*/
	private ProgressDialog pd;
	

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	protected boolean isUserMapNull() {
		// KEY 2 answers true to this hook and to isToken; KEY 1 and every other value answer
		// false.
		switch (getIntent().getIntExtra("KEY", 0)) {
		case 1:// 用户协议
			return false;
			
		case 2:// 关于我们
			return true;

		default:
			return false;
		}
	}
	
	@Override
	protected boolean isToken() {
		switch (getIntent().getIntExtra("KEY", 0)) {
		case 1:// 用户协议
			return false;
			
		case 2:// 关于我们
			return true;

		default:
			return false;
		}
	}
	
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32768:// 用户协议
			data = (String) msg.obj;
			if(data != null){
				SaveListObject.getInstance().saveObject(fileProtocol, data);
				tv_user_protocol.setText(data);
			}
			break;
		case 39321:// 网络异常
			if(data == null){
				utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			}
			break;
		case 39320:// 数据异常
			if(data == null){
				utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			}
			break;
		}
		// The progress dialog is closed after any message, so it goes away whether the fetch
		// succeeded or failed.
		if(pd.isShowing()){
			pd.dismiss();
		}
	}
	
	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.fragmentactivity_string_data_content);
		// Only KEY 1 and 2 set the cache file, URL and title; any other value leaves them null.
		switch (getIntent().getIntExtra("KEY", 0)) {
		case 1:// 用户协议
			fileProtocol = utils.getCache(getApplicationContext(), "USER/user", "userProtocol", true);
			URL = "CAPool/ComHtmlPage.aspx?pagename=ServiceAgreement";
			title = getString(R.string.user_protocol_zh);
			break;
		case 2:// 关于我们
			fileProtocol = utils.getCache(getApplicationContext(), "USER/user", "AboutUS", true);
			URL = "CAPool/ComHtmlPage.aspx?pagename=AboutUS";
			title = getString(R.string.about_zh);
			break;
		}
		// When a cached copy is read here, a later failed fetch shows no toast and the cached text
		// stays.
		data = (String) SaveListObject.getInstance().openObject(fileProtocol);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
	}

	@Override
	protected void initView() {
		mtb_title = (MyTitleBar) findViewById(R.id.mtb_title);
		tv_user_protocol = (TextView) findViewById(R.id.tv_user_protocol);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void setViewData() {
		mtb_title.setText(title);
		mtb_title.setTopHeight(statusBarHeight);
		if(data != null){
			tv_user_protocol.setText(data);
		}
		if(data == null){
			pd.show();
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
	}

	@Override
	protected void getData() {
		// The codes passed are the ones handlerMessage handles: 32768 for success, 39321 for a
		// network error and 39320 for a data error. The fetch runs even when cached data exists,
		// so the cache is refreshed.
		new GetStringDataThread(getApplicationContext(), URL, handler, 32768, 39321, 39320, true).start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.left_in, R.anim.right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
