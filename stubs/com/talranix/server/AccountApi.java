// Stand-in for the app's own server, which can't be had here: the endpoints for accounts and settings, and the
// file upload. Text messages can't be sent from here: each one asked for is kept as an `sms` record and listed
// by a GET of SMS_LIST (e.g. http://localhost:8765/CAPool/SentSMS.aspx?mphone=13800000001).
package com.talranix.server;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import com.talranix.server.Store.Rec;

class AccountApi {
	/** The plain listing of the text messages the server was asked to send. */
	static final String SMS_LIST = "CAPool/SentSMS.aspx";
	private static final Random RANDOM = new Random();

	static void register(Map<String, Server.Handler> r) {
		r.put("CAPool/ClientLogin.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				JSONObject d = data(req);
				if (d.has("dsf")) {
					// a third-party sign-in (qq_, xl_, wx_ + the service's id): the user of that id, made on the first one
					Rec u = s.find("user", "dsf", d.optString("dsf"));
					if (u == null) {
						u = newUser(s, d.optString("tfn"));
						u.put("dsf", d.optString("dsf"));
						u.put("headimg", d.optString("tx"));
						u.put("sex", d.optString("sex"));
					}
					return session(u, d.optString("dwc"));
				}
				Rec u = s.find("user", "uid", d.optString("uid"));
				// a third-party user has no password to log in with
				if (u == null || u.val("pwd").length() == 0 || !u.val("pwd").equals(d.optString("pwd"))) {
					return new Reply().result("400", "账号或密码错误");
				}
				return session(u, d.optString("dwc"));
			}
		});
		r.put("CAPool/ClientRegister.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				JSONObject d = data(req);
				String phone = d.optString("mbp"), pwd = d.optString("pwd");
				if (!phone.matches("\\d{11}") || pwd.length() < 6 || pwd.length() > 20) {
					return new Reply().result("400", "手机号或密码格式不正确");
				}
				if (s.find("user", "uid", phone) != null) {
					return new Reply().result("409", "该手机号已注册");
				}
				Rec u = newUser(s, d.optString("tfn"));
				u.put("uid", phone);
				u.put("pwd", pwd);
				return session(u, d.optString("dwc"));
			}
		});
		r.put("CAPool/SendSMSCode.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				if (s.find("user", "uid", req.get("mphone")) == null) {
					return new Reply().result("404", "此手机号还未注册");
				}
				String code = String.format("%06d", RANDOM.nextInt(1000000));
				Rec m = new Rec("sms");
				m.put("mphone", req.get("mphone"));
				m.put("type", req.get("type"));
				m.put("code", code);
				m.put("text", req.get("msg").replace("$vcode$", code));
				s.add(m);
				return new Reply().result("200", "ok");
			}
		});
		r.put(SMS_LIST, new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Reply rp = new Reply().result("200", "ok");
				for (Rec m : s.all("sms")) {
					if (req.get("mphone").length() == 0 || req.get("mphone").equals(m.val("mphone"))) {
						rp.row("item", "mphone", m.val("mphone"), "type", m.val("type"), "text", m.val("text"));
					}
				}
				return rp;
			}
		});
		r.put("CAPool/GetTokenBySMS.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec u = s.find("user", "uid", req.get("mphone"));
				for (Rec m : s.all("sms")) {
					// a code is good once, for the phone it was sent to
					if (u != null && m.val("mphone").equals(req.get("mphone")) && m.val("code").equals(req.get("smscode"))
							&& !m.containsKey("used")) {
						m.put("used", "1");
						Reply rp = session(u, u.val("dwc"));
						// the session it opens may set a new password without the old one
						m.put("session", u.val("token"));
						return rp;
					}
				}
				return new Reply().result("400", "验证码不正确");
			}
		});
		r.put("CAPool/ComHtmlPage.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec p = s.find("page", "name", req.get("pagename"));
				final String text = p == null ? "" : p.val("text");
				// the page itself, not an XML reply
				return new Reply() {
					@Override
					public String toString() {
						return text;
					}
				};
			}
		});
		r.put("AFU2012/PostFilesTS.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				if ("GET".equals(req.method)) {
					// the ticket: a lock and a licence for one file
					Rec t = new Rec("upload");
					t.put("lock", "L" + (s.all("upload").size() + 1) + "-" + RANDOM.nextInt(100000));
					t.put("license", "F" + Long.toString(Math.abs(RANDOM.nextLong()), 36));
					t.put("app", req.get("AppName"));
					s.add(t);
					return new Reply().row("result", "code", "200", "msg", "ok", "AppLockID", t.val("lock"), "text", t.val("license"));
				}
				Map<String, Object> parts = multipart(req);
				Rec t = s.find("upload", "license", req.get("LicenseID"));
				byte[] file = (byte[]) parts.get("file");
				if (t == null || !t.val("lock").equals(parts.get("AppLockID"))) {
					return new Reply().result("403", "上传许可无效");
				}
				if (file == null || file.length == 0) {
					return new Reply().result("400", "没有收到文件");
				}
				String name = (String) parts.get("filename");
				// one ticket may carry several files (the company profile sends its pictures under one)
				t.put("files", String.valueOf(Api.parse(t.val("files")) + 1));
				t.put("path", "upload/" + (t.val("app").length() > 0 ? t.val("app") : "0") + "/" + t.val("license")
						+ "-" + t.val("files") + (name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : ".jpeg"));
				s.files.put(t.val("path"), file);
				return new Reply().result("200", "ok").row("item", "SFilePath", t.val("path"));
			}
		});
	}

	/** The form field data as JSON (empty when absent or unreadable). */
	private static JSONObject data(Request req) {
		try {
			return new JSONObject(req.get("data"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/** A new private user kept in the store, with a sid no user has, no points and no head image. */
	private static Rec newUser(Store s, String nickname) {
		Rec u = new Rec("user");
		u.put("sid", "u" + Api.next(s, "user", "sid"));
		u.put("nickname", nickname);
		u.put("headimg", "");
		u.put("integral", "0");
		u.put("role", role(s, "个人用户"));
		s.add(u);
		return u;
	}

	/** A new session of the user on the device: a fresh token, so a token given before no longer holds. */
	private static Reply session(Rec u, String device) {
		u.put("dwc", device);
		u.put("token", "tok-" + u.val("sid") + "-" + Long.toString(Math.abs(RANDOM.nextLong()), 36));
		return new Reply().result("200", "ok").row("userinf", Api.userRow(u));
	}

	/** The roleSid of the UserRole configuration's role of that name. */
	private static String role(Store s, String name) {
		for (Rec c : s.all("config")) {
			for (Rec k : c.kids) {
				if ("UserRole".equals(c.val("title")) && name.equals(k.val("roleName"))) {
					return k.val("roleSid");
				}
			}
		}
		return "";
	}

	/** The fields of a multipart/form-data body; a file part's bytes under "file", its name under "filename". */
	private static Map<String, Object> multipart(Request req) {
		Map<String, Object> parts = new java.util.HashMap<String, Object>();
		int b = req.contentType.indexOf("boundary=");
		if (b < 0) {
			return parts;
		}
		try {
			// ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body
			String body = new String(req.body, "ISO-8859-1"), sep = "--" + req.contentType.substring(b + 9).replace("\"", "");
			for (int i = body.indexOf(sep); i >= 0;) {
				int head = i + sep.length() + 2, next = body.indexOf(sep, head), end = body.indexOf("\r\n\r\n", head);
				if (next < 0 || end < 0 || end > next) {
					break;
				}
				String h = new String(req.body, head, end - head, "UTF-8");
				String name = h.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
				int from = end + 4, to = next - 2;
				if (h.contains("filename=\"")) {
					byte[] f = new byte[to - from];
					System.arraycopy(req.body, from, f, 0, f.length);
					parts.put(name, f);
					parts.put("filename", h.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
				} else {
					parts.put(name, new String(req.body, from, to - from, "UTF-8"));
				}
				i = next;
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return parts;
	}
}
