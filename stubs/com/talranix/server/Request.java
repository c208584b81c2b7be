// Stand-in for the app's own server, which can't be had here: one request to the replacement server, with
// its query parameters and urlencoded form fields decoded as UTF-8.
package com.talranix.server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Request {
	public final String method;
	/** The path under the server root, without leading or doubled slashes, e.g. "AMAPI/Configure.aspx". */
	public final String path;
	/** Query parameters, then form fields (a field overrides a parameter of the same name). */
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	public final String contentType;
	public final byte[] body;

	public Request(String method, String rawPath, String rawQuery, String contentType, byte[] body) {
		this.method = method;
		this.path = rawPath.replaceAll("/+", "/").replaceAll("^/", "");
		this.contentType = contentType == null ? "" : contentType;
		this.body = body;
		decode(rawQuery);
		if (this.contentType.startsWith("application/x-www-form-urlencoded")) {
			try {
				decode(new String(body, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private void decode(String s) {
		if (s == null || s.length() == 0) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			try {
				params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			} catch (IllegalArgumentException e) {
				params.put(k, v);
			}
		}
	}

	/** The parameter's value, "" when absent. */
	public String get(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}
}
