/*
 * Posts a URL-encoded form through GetDataThread's helpers. The code of the first result row is
 * mapped to the obj sent with what.
 */
package com.talranix.thread;

import android.os.Handler;

import com.talranix.application.MyApplication;
import com.talranix.utils.Parse;
import com.talranix.utils.Resolve;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * 请服务器给手机号发送短信验证码：POST CAPool/SendSMSCode.aspx，字段 mphone、msg（短信内容，
 * 验证码处为 $vcode$）、type。返回 result 行：code "200" 为已发出（验证码只在短信里），code "404" 为手机号未注册。
 * 以 what 发给 handler，obj："200" 已发出；"W" 未注册；"EXCEPTION" 数据异常；null 网络异常。
 */
public class GetMSGCodeThread extends Thread {
	private Handler handler;
	private int what;
	private String phone, msg, type;

	public GetMSGCodeThread(Handler handler, int what, String phone, String msg, String type) {
		this.handler = handler;
		this.what = what;
		this.phone = phone;
		this.msg = msg;
		this.type = type;
	}

	@Override
	public void run() {
		String text;
		try {
			// Each value is encoded separately so "&" or "=" inside msg cannot split the form; the
			// body is UTF-8 to match the content type header.
			byte[] data = ("mphone=" + URLEncoder.encode(phone, "UTF-8") + "&msg=" + URLEncoder.encode(msg, "UTF-8")
					+ "&type=" + URLEncoder.encode(type, "UTF-8")).getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(
					GetDataThread.getUrl(MyApplication.context, "CAPool/SendSMSCode.aspx")).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			// read throws for non-200 statuses, so HTTP errors are reported like network failures,
			// with obj null.
			text = GetDataThread.read(conn);
		} catch (IOException e) {
			GetDataThread.send(handler, what, null);
			return;
		}
		// Stays as the result when the list is empty, the code is neither 200 nor 404, or parsing
		// throws.
		String code = "EXCEPTION";
		try {
			// Any exception while parsing or reading the row is swallowed, leaving EXCEPTION.
			ArrayList<Map<String, Object>> result = Resolve.getInstance().getList(Resolve.getInstance().xml(text),
					"result");
			if (result.size() > 0) {
				String resultCode = Parse.getInstance().isNull(result.get(0).get("code"));
				if ("200".equals(resultCode)) {
					code = resultCode;
				} else if ("404".equals(resultCode)) {
					code = "W";
				}
			}
		} catch (Exception e) {
		}
		// Every parsed outcome uses the same what; only obj differs.
		GetDataThread.send(handler, what, code);
	}
}
