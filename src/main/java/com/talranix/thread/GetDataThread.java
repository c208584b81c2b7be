/*
 * Resolves the url against the configured server, reads the body, parses it with Resolve and hands
 * the map to the Handler or to OnUpdateData. The static helpers getUrl, read and send are also
 * used by the other request threads. The saved copy is read back only when the connection or HTTP
 * status fails; a parse failure never falls back to it.
 */
package com.talranix.thread;

import android.content.Context;
import android.os.Handler;

import com.talranix.utils.MyUtils;
import com.talranix.utils.Resolve;
import com.talranix.utils.SaveListObject;
import com.talranix.waibao.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * GET 请求，返回的 XML 由 Resolve 解析后以 what 发给 handler（obj 为 mapXML）；
 * 网络异常发 networkWhat，数据异常发 dataWhat；值为 -1 时不发送。
 * isCache 为 true 时保存每次的结果，网络异常时改为发出上次保存的结果。
 */
public class GetDataThread extends Thread {
	private Context context;
	private String url;
	private Handler handler;
	private int what, networkWhat, dataWhat;
	private boolean isCache;
	private OnUpdateData onUpdateData;

	public GetDataThread(Context context, String url, Handler handler, int what, int networkWhat, int dataWhat) {
		this(context, url, handler, what, networkWhat, dataWhat, false);
	}

	public GetDataThread(Context context, String url, Handler handler, int what, int networkWhat, int dataWhat,
			boolean isCache) {
		this.context = context;
		this.url = url;
		this.handler = handler;
		this.what = what;
		this.networkWhat = networkWhat;
		this.dataWhat = dataWhat;
		this.isCache = isCache;
	}

	/**
	 * 结果交给 onUpdateData（在本线程中调用），异常仍发给 handler；结果会被保存，网络异常时交出保存的结果
	 */
	public GetDataThread(Context context, String url, Handler handler, int what, int networkWhat, int dataWhat,
			OnUpdateData onUpdateData) {
		this(context, url, handler, what, networkWhat, dataWhat, true);
		this.onUpdateData = onUpdateData;
	}

	/** 创建并启动 */
	public static GetDataThread startThread(Context context, String url, Handler handler, int what,
			int networkWhat, int dataWhat, boolean isCache) {
		GetDataThread thread = new GetDataThread(context, url, handler, what, networkWhat, dataWhat, isCache);
		thread.start();
		return thread;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void run() {
		// The file name is the MD5 of the url as given, so each distinct request has its own saved
		// result.
		File cache = isCache ? MyUtils.getInstance().getCache(context, "data", MyUtils.getInstance().MD5(url), false)
				: null;
		String text;
		try {
			// Any IOException here, including a non-200 status thrown by read, takes the
			// saved-result path.
			HttpURLConnection conn = (HttpURLConnection) new URL(getUrl(context, url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			text = read(conn);
		} catch (IOException e) {
			Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) SaveListObject
					.getInstance().openObject(cache);
			// Without a saved map, networkWhat is sent. Otherwise the callback gets
			// updateCacheData, or the map is sent with what like fresh data.
			if (mapXML == null) {
				send(handler, networkWhat, null);
			} else if (onUpdateData != null) {
				onUpdateData.updateCacheData(mapXML);
			} else {
				send(handler, what, mapXML);
			}
			return;
		}
		Map<String, Map<String, Object>> mapXML;
		try {
			// Any parse error reports dataWhat and leaves the saved file untouched.
			mapXML = Resolve.getInstance().xml(text);
		} catch (Exception e) {
			send(handler, dataWhat, null);
			return;
		}
		if (isCache) {
			// Saved before delivery, so the next network failure returns this result.
			SaveListObject.getInstance().saveObject(cache, mapXML);
		}
		if (onUpdateData != null) {
			// The callback runs on this request thread, so a receiver that touches views must
			// switch to the UI thread itself.
			onUpdateData.updateNetworkData(mapXML);
		} else {
			send(handler, what, mapXML);
		}
	}

	/**
	 * 服务器地址（字符串 ip）与 path 之间只留一个 "/"，完整的 http(s) 地址原样返回
	 */
	static String getUrl(Context context, String path) {
		// Example: a server string ending in "/" and the path "/a.aspx" are both trimmed and
		// joined with exactly one "/".
		if (path.startsWith("http://") || path.startsWith("https://")) {
			return path;
		}
		String ip = context.getString(R.string.ip);
		while (ip.endsWith("/")) {
			ip = ip.substring(0, ip.length() - 1);
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return ip + "/" + path;
	}

	/** 读出返回的文本（UTF-8），HTTP 状态不是 200 时抛出 IOException */
	static String read(HttpURLConnection conn) throws IOException {
		try {
			// A non-200 status becomes an IOException, so callers handle server errors like
			// network failures.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// The whole body is buffered before decoding, so multibyte UTF-8 characters split
			// across reads decode correctly.
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			return bos.toString("UTF-8");
		} finally {
			// Runs on success and failure alike.
			conn.disconnect();
		}
	}

	static void send(Handler handler, int what, Object obj) {
		// -1 or a null handler means nobody is told.
		if (handler != null && what != -1) {
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}

	/**
	 * 数据回调（在请求线程中调用）
	 */
	public interface OnUpdateData {
		/** 网络返回的数据 */
		void updateNetworkData(Map<String, Map<String, Object>> mapXML);

		/** 网络异常时上次保存的数据 */
		void updateCacheData(Map<String, Map<String, Object>> mapXML);
	}
}
