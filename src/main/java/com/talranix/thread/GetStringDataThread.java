/*
 * Runs a GET through GetDataThread's helpers and delivers the body as text, optionally converted
 * from HTML to plain text.
 */
package com.talranix.thread;

import android.content.Context;
import android.os.Handler;
import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET 请求，返回的文本以 what 发给 handler（obj 为 String）；isHtml 为 true 时先把 HTML 转为纯文本。
 * 网络异常发 networkWhat，返回为空发 dataWhat；值为 -1 时不发送。
 */
public class GetStringDataThread extends Thread {
	private Context context;
	private String url;
	private Handler handler;
	private int what, networkWhat, dataWhat;
	private boolean isHtml;

	public GetStringDataThread(Context context, String url, Handler handler, int what, int networkWhat,
			int dataWhat, boolean isHtml) {
		this.context = context;
		this.url = url;
		this.handler = handler;
		this.what = what;
		this.networkWhat = networkWhat;
		this.dataWhat = dataWhat;
		this.isHtml = isHtml;
	}

	@Override
	public void run() {
		String text;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(GetDataThread.getUrl(context, url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// A non-200 status is reported with networkWhat like a connection failure.
			text = GetDataThread.read(conn);
		} catch (IOException e) {
			GetDataThread.send(handler, networkWhat, null);
			return;
		}
		if (isHtml) {
			// Html.fromHtml removes tags and decodes entities; trim drops the whitespace left
			// around the result.
			text = Html.fromHtml(text).toString().trim();
		}
		// A whitespace-only body counts as empty and goes to dataWhat; otherwise the text goes to
		// what, untrimmed when isHtml is false.
		if (text.trim().length() == 0) {
			GetDataThread.send(handler, dataWhat, null);
		} else {
			GetDataThread.send(handler, what, text);
		}
	}
}
