// Stand-in for the app's own server, which can't be had here: the endpoints for a company's page, favourites, history, reports and bookings.
package com.talranix.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.talranix.server.Store.Rec;

class CompanyPageApi {
	static void register(Map<String, Server.Handler> r) {
		// the company's page: its record as userinf
		r.put("xml/Company/*/index.xml", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec c = s.find("company", "id", req.path.split("/")[2]);
				if (c == null) {
					return null;
				}
				return new Reply().row("userinf", Api.companyRow(s, c));
			}
		});
		Api.LISTS.put("product", new Api.Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				return owned(s, "product", Api.value(by, "Company"));
			}
		});
		Api.LISTS.put("ecase_", new Api.Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				return owned(s, "ecase", Api.value(by, "Company"));
			}
		});
		// favourites (binders): cmd=adit adds the company field_6 (its csid) for the user field_5, cmd=delt drops one by sid
		r.put("CAPool/UpdUABinder.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				if ("delt".equals(req.get("cmd"))) {
					Rec b = s.find("binder", "bdsid", req.get("sid"));
					if (b == null) {
						return new Reply().result("404", "该收藏不存在");
					}
					s.all("binder").remove(b);
					return new Reply().result("200", "取消收藏成功");
				}
				if (s.find("user", "sid", req.get("field_5")) == null || company(s, req.get("field_6")) == null) {
					return new Reply().result("404", "用户或商家不存在");
				}
				for (Rec b : s.all("binder")) {
					if (b.val("uid").equals(req.get("field_5")) && b.val("csid").equals(req.get("field_6"))) {
						return new Reply().result("300", "已收藏");
					}
				}
				Rec b = new Rec("binder");
				b.put("bdsid", "b" + Api.next(s, "binder", "bdsid"));
				b.put("uid", req.get("field_5"));
				b.put("usetype", req.get("field_3"));
				b.put("csid", req.get("field_6"));
				s.add(b);
				return new Reply().result("200", "收藏成功");
			}
		});
		// the user's favourites, newest first: the AppType names the user after UseType
		Api.LISTS.put("bdlb", new Api.Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (Rec b : s.all("binder")) {
					Rec c = company(s, b.val("csid"));
					if (c != null && b.val("uid").equals(Api.value(by, "UseType"))) {
						Map<String, String> m = Api.companyRow(s, c);
						m.put("bdsid", b.val("bdsid"));
						rows.add(0, m);
					}
				}
				return rows;
			}
		});
		// a report on a company (appid) or the app's feedback (no appid): kept as sent
		r.put("CAPool/PostCGMessage.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				if (req.get("message").trim().length() == 0) {
					return new Reply().result("400", "请填写内容");
				}
				Rec m = new Rec("cgmessage");
				for (String f : new String[] { "userid", "dtoken", "appid", "contact", "message" }) {
					m.put(f, req.get(f));
				}
				m.put("date", now());
				s.add(m);
				return new Reply().result("200", "提交成功");
			}
		});
		// bookings: opt add (field_2 the company's sid, field_3 what for), confirm and ping (field_4, statu), delete (field_4)
		r.put("AMAPI/OptAppointment.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec u = Api.user(s, req.get("token"));
				if (u == null) {
					return Api.loggedOut();
				}
				String opt = req.get("opt"), statu = req.get("statu");
				if ("add".equals(opt)) {
					if (s.find("company", "sid", req.get("field_2")) == null) {
						return new Reply().result("404", "商家不存在");
					} else if (u.val("sid").equals(req.get("field_2"))) {
						return new Reply().result("403", "不能预约自己");
					} else if (req.get("field_3").trim().length() == 0) {
						return new Reply().result("400", "请填写预约说明");
					}
					Rec a = new Rec("appointment");
					a.put("sid", "a" + Api.next(s, "appointment", "sid"));
					a.put("PromoterUid", u.val("sid"));
					a.put("TargetUid", req.get("field_2"));
					a.put("status", "0");
					a.put("comment", "0");
					a.put("desc", req.get("field_3"));
					a.put("CreateDate", now());
					s.add(a);
					return new Reply().result("200", "预约成功");
				}
				Rec a = s.find("appointment", "sid", req.get("field_4"));
				boolean promoter = a != null && a.val("PromoterUid").equals(u.val("sid"));
				boolean target = a != null && a.val("TargetUid").equals(u.val("sid"));
				if (!promoter && !target) {
					return new Reply().result("404", "预约不存在");
				} else if ("confirm".equals(opt) && target && "0".equals(a.val("status")) && statu.matches("[12]")) {
					a.put("status", statu);
					return new Reply().result("200", "1".equals(statu) ? "应约成功" : "拒绝应约成功");
				} else if ("ping".equals(opt) && promoter && "1".equals(a.val("status")) && "0".equals(a.val("comment"))
						&& statu.matches("[12]")) {
					a.put("comment", statu);
					return new Reply().result("200", "评价成功");
				} else if ("delete".equals(opt) && "0".equals(a.val("status"))) {
					return new Reply().result("403", "预约进行中，不可删除");
				} else if ("delete".equals(opt)) {
					// each side deletes its own record of it
					a.put(promoter ? "pdel" : "tdel", "1");
					return new Reply().result("200", "删除成功");
				}
				return new Reply().result("403", "该预约不能这样操作");
			}
		});
		// bookings a user made (_byPromoterUid) or a company received (_byTargetUid), by status when given, newest first
		Api.LISTS.put("appointment", new Api.Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				String pmtr = Api.value(by, "PromoterUid"), target = Api.value(by, "TargetUid"), status = Api.value(by, "Status");
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (Rec a : s.all("appointment")) {
					boolean mine = pmtr.length() > 0 ? pmtr.equals(a.val("PromoterUid")) && !a.containsKey("pdel")
							: target.length() > 0 && target.equals(a.val("TargetUid")) && !a.containsKey("tdel");
					if (!mine || status.length() > 0 && !status.equals(a.val("status"))) {
						continue;
					}
					Rec p = s.find("user", "sid", a.val("PromoterUid"));
					Rec c = s.find("company", "sid", a.val("TargetUid"));
					Map<String, String> m = new LinkedHashMap<String, String>(a);
					m.put("PmtrImg", p.val("headimg"));
					m.put("PmtrName", p.val("nickname"));
					m.put("PmtrMobile", p.val("uid"));
					m.put("TargetImg", c.val("license"));
					m.put("TargetName", c.val("title"));
					m.put("TargetMobile", c.val("linkphone"));
					m.put("address", c.val("address"));
					rows.add(0, m);
				}
				return rows;
			}
		});
	}

	/** The records of the tag belonging to the company owned by the user sid. */
	static List<Rec> owned(Store s, String tag, String sid) {
		List<Rec> l = new ArrayList<Rec>();
		for (Rec p : s.all(tag)) {
			if (sid.length() > 0 && p.val("sid").equals(sid)) {
				l.add(p);
			}
		}
		return l;
	}

	/** The company of a csid (as companyRow gives it: csid, or else id). */
	static Rec company(Store s, String csid) {
		for (Rec c : s.all("company")) {
			if (csid.length() > 0 && csid.equals(c.containsKey("csid") ? c.val("csid") : c.val("id"))) {
				return c;
			}
		}
		return null;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
