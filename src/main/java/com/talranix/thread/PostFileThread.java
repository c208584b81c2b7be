/*
 * Uploads files as one multipart/form-data POST in chunked mode. The form fields go first, each as
 * its own part, then one part per path named "file" with the single contentType set in the
 * constructor, then the closing boundary. File sizes are summed beforehand so progress can be
 * reported as a percentage while bytes are copied. The reply is parsed with Resolve.xml and sent
 * under what, and any exception is reported under failWhat.
 */
package com.talranix.thread;

import android.os.Handler;

import com.talranix.application.MyApplication;
import com.talranix.utils.Resolve;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * 以 multipart/form-data 上传文件（每个文件一个 "file" 部分，后跟表单字段），
 * 返回的 XML 由 Resolve 解析后以 what 发给 handler；任何异常发 failWhat；
 * progressWhat 发送上传进度（arg1 为 0~100）；值为 -1 时不发送。
 */
public class PostFileThread extends Thread {
	private static final String BOUNDARY = "----PostFileThreadBoundary";
	private String url;
	private Map<String, String> params;
	private ArrayList<String> filePaths;
	private int what, failWhat, progressWhat;
	private String contentType;
	private Handler handler;

	public PostFileThread(String url, Map<String, String> params, ArrayList<String> filePaths, int what,
			int failWhat, int progressWhat, String contentType, Handler handler) {
		this.url = url;
		this.params = params;
		this.filePaths = filePaths;
		this.what = what;
		this.failWhat = failWhat;
		this.progressWhat = progressWhat;
		// "jpeg" 之类只给出子类型的按图片处理
		this.contentType = contentType.contains("/") ? contentType : "image/" + contentType;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			// total is the sum of File.length() over all paths; a missing path counts as 0 here
			// and then fails when it is opened below.
			long total = 0, sent = 0;
			for (String path : filePaths) {
				total += new File(path).length();
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(
					GetDataThread.getUrl(MyApplication.context, url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Chunked streaming lets the body be sent without knowing its length up front and
			// without buffering whole files in memory.
			conn.setChunkedStreamingMode(8192);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream os = conn.getOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"\r\n\r\n" + (entry.getValue() == null ? "" : entry.getValue()) + "\r\n")
							.getBytes("UTF-8"));
				}
			}
			for (String path : filePaths) {
				File file = new File(path);
				os.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
				InputStream is = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
					sent += len;
					if (handler != null && progressWhat != -1) {
						// The percentage covers all files together: with 30000 bytes in total,
						// after the first 8192-byte read arg1 is 819200 / 30000 = 27. sent is a
						// long, so sent * 100 does not overflow for large files.
						handler.sendMessage(handler.obtainMessage(progressWhat, (int) (sent * 100 / total), 0));
					}
				}
				is.close();
				// Each file part ends with CRLF before the next boundary line starts.
				os.write("\r\n".getBytes("UTF-8"));
			}
			os.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			os.close();
			GetDataThread.send(handler, what, Resolve.getInstance().xml(GetDataThread.read(conn)));
		} catch (Exception e) {
			GetDataThread.send(handler, failWhat, null);
		}
	}
}
