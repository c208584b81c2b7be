/*
 * Runs one form POST on its own thread. It URL-encodes the params map as UTF-8 key=value pairs
 * joined by "&" and sends them to the address built by GetDataThread.getUrl. The reply is parsed
 * by Resolve.xml and handed to handler under what. Any exception in encoding, connecting, reading
 * or parsing is caught and reported under failWhat with a null obj.
 */
package com.talranix.thread;

import android.os.Handler;

import com.talranix.application.MyApplication;
import com.talranix.utils.Resolve;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * POST 表单（UTF-8），返回的 XML 由 Resolve 解析后以 what 发给 handler（obj 为 mapXML）；
 * 网络或数据异常都发 failWhat；值为 -1 时不发送。
 */
public class PostDataThread extends Thread {
	private String url;
	private Map<String, String> params;
	private Handler handler;
	private int what, failWhat;

	public PostDataThread(String url, Map<String, String> params, Handler handler, int what, int failWhat) {
		this.url = url;
		this.params = params;
		this.handler = handler;
		this.what = what;
		this.failWhat = failWhat;
	}

	@Override
	public void run() {
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (body.length() > 0) {
						body.append("&");
					}
					// A null value becomes an empty string, so {"a":"x y","b":null} encodes as
					// a=x+y&b=; the order of the pairs follows the map's iteration.
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
							.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
				}
			}
			byte[] data = body.toString().getBytes("UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(
					GetDataThread.getUrl(MyApplication.context, url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Content-Length is fixed to the encoded byte count, so exactly data.length bytes must
			// be written before the response is read.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			GetDataThread.send(handler, what, Resolve.getInstance().xml(GetDataThread.read(conn)));
		} catch (Exception e) {
			GetDataThread.send(handler, failWhat, null);
		}
	}
}
