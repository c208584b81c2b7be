// Stand-in for the app's own server, which can't be had here: the endpoints for a company user's tools: profile, store level, promotion slots, cases and products.
package com.talranix.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talranix.server.Store.Rec;

class CompanyToolsApi {
	/** Dates as the app shows them (curMebrDeadline, slot dates). */
	static final String DATE = "yyyy/MM/dd HH:mm:ss";

	static void register(Map<String, Server.Handler> r) {
		r.put("AMAPI/UpdCompany.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec u = Api.user(s, req.get("token"));
				if (u == null) {
					return Api.loggedOut();
				}
				Rec c = s.find("company", "sid", u.val("sid"));
				if (c == null) {
					c = new Rec("company");
					c.put("id", String.valueOf(Api.next(s, "company", "id")));
					c.put("sid", u.val("sid"));
					s.add(c);
				}
				// field_n -> company field, as the profile screen sends them
				String[][] fields = { { "field_1", "title" }, { "field_2", "linkman" }, { "field_3", "license" },
						{ "field_6", "area" }, { "field_7", "cate" }, { "field_8", "address" }, { "field_9", "range" },
						{ "field_10", "desc" }, { "field_11", "adimg" }, { "field_16", "lng" }, { "field_17", "lat" },
						{ "field_18", "linkphone" } };
				for (String[] f : fields) {
					if (req.params.containsKey(f[0])) {
						c.put(f[1], req.get(f[0]));
					}
				}
				return new Reply().result("200", "ok");
			}
		});
		r.put("AMAPI/UpdRecharge.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec u = Api.user(s, req.get("token"));
				if (u == null) {
					return Api.loggedOut();
				}
				JSONObject item;
				try {
					item = new JSONArray(req.get("field_9")).getJSONObject(0);
				} catch (JSONException e) {
					return new Reply().result("400", "订单内容有误");
				}
				String p = item.optString("p"), type = req.get("field_7");
				int months = Api.parse(item.optString("m"));
				Rec grade = "Vip".equals(p) ? grade(s, item.optString("i")) : null;
				int amount = grade != null ? Api.parse(grade.val("price")) * months : "AD".equals(p) ? adPrice(s, months) : 0;
				if (months <= 0 || amount <= 0 || !"2".equals(type) && !"6".equals(type) && !("5".equals(type) && grade != null)) {
					return new Reply().result("400", "没有这个套餐");
				}
				Rec c = s.find("company", "sid", u.val("sid"));
				if (c == null) {
					return new Reply().result("404", "暂无企业信息");
				}
				if ("5".equals(type)) {
					// points buy what the exchange screen offers: the lowest grade for the first time on offer
					Rec level = s.all("level").get(0), lowest = null;
					for (Rec g : level.kids) {
						if (lowest == null || Api.parse(g.val("level")) < Api.parse(lowest.val("level"))) {
							lowest = g;
						}
					}
					if (grade != lowest || months != Api.parse(level.val("month").split(":")[0])) {
						return new Reply().result("400", "没有这个套餐");
					}
					// points for a level: the app's own rule, settled here at once
					int score = Api.parse(config(s, "FreeLevelScore")), points = Api.parse(u.val("integral"));
					if (points < score) {
						return new Reply().result("400", "您的积分不足，兑换失败");
					}
					u.put("integral", String.valueOf(points - score));
					if (Api.parse(grade.val("level")) > Api.parse(c.val("level"))) {
						c.put("level", grade.val("level"));
						c.put("curMebrNameNum", grade.val("title"));
					}
					c.put("curMebrDeadline", extend(c.val("curMebrDeadline"), months));
					return new Reply().result("200", "ok");
				}
				// money: the order waits, unpaid, for the billing service
				Rec o = new Rec("order");
				o.put("odid", "OD" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + (1000 + s.all("order").size()));
				o.put("user", u.val("sid"));
				o.put("p", p);
				o.put("level", item.optString("i"));
				o.put("months", String.valueOf(months));
				o.put("amount", String.valueOf(amount));
				o.put("paytype", type);
				o.put("title", req.get("field_16"));
				o.put("state", "unpaid");
				s.add(o);
				return new Reply().result("200", "ok").row("inf", "odid", o.val("odid"), "amount", o.val("amount"));
			}
		});
		r.put("AMAPI/OptECase.aspx", opt("ecase", false));
		r.put("AMAPI/OptProduct.aspx", opt("product", true));
		Api.LISTS.put("tuiguangwei", new Api.Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				List<Rec> rows = new ArrayList<Rec>();
				for (Rec t : s.all("slot")) {
					if (t.val("user").equals(Api.value(by, "UseID"))) {
						rows.add(t);
					}
				}
				return rows;
			}
		});
	}

	/** add / edit / delete of the user's own case or product; prices are kept with three decimals (the screens drop the last four characters). */
	private static Server.Handler opt(final String tag, final boolean priced) {
		return new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec u = Api.user(s, req.get("token"));
				if (u == null) {
					return Api.loggedOut();
				}
				String opt = req.get("opt");
				Rec x = "add".equals(opt) ? null : s.find(tag, "id", req.get("ReId"));
				if (!"add".equals(opt) && (x == null || !x.val("sid").equals(u.val("sid")))) {
					return new Reply().result("404", "记录不存在");
				}
				if ("delete".equals(opt)) {
					s.all(tag).remove(x);
					return new Reply().result("200", "ok");
				}
				if (!"add".equals(opt) && !"edit".equals(opt)) {
					return new Reply().result("400", "未知的操作：" + opt);
				}
				if (req.get("field_1").length() == 0 || req.get("field_3").length() == 0) {
					return new Reply().result("400", "名称和图片不能为空");
				}
				if (x == null) {
					x = new Rec(tag);
					x.put("id", String.valueOf(Api.next(s, tag, "id")));
					x.put("sid", u.val("sid"));
					s.add(x);
				}
				x.put("title", req.get("field_1"));
				x.put("img", req.get("field_3"));
				x.put("desc", req.get("field_8"));
				if (priced) {
					x.put("pricemin", money(req.get("field_6")));
					x.put("pricemax", money(req.get("field_7")));
				}
				return new Reply().result("200", "ok");
			}
		};
	}

	static String money(String v) {
		try {
			return String.format(java.util.Locale.US, "%.3f", Double.parseDouble(v.trim()));
		} catch (NumberFormatException e) {
			return "0.000";
		}
	}

	/** The grade of that level among the configured ones, or null. */
	static Rec grade(Store s, String level) {
		for (Rec l : s.all("level")) {
			for (Rec g : l.kids) {
				if (g.val("level").equals(level) && level.length() > 0) {
					return g;
				}
			}
		}
		return null;
	}

	/** The ADRange price of a slot of that many months (field_7 "months,price"), 0 when not offered. */
	static int adPrice(Store s, int months) {
		Rec c = s.find("config", "title", "ADRange");
		for (Rec row : c == null ? new ArrayList<Rec>() : c.kids) {
			String[] tp = row.val("field_7").split(",");
			if (tp.length > 1 && Api.parse(tp[0]) == months) {
				return Api.parse(tp[1]);
			}
		}
		return 0;
	}

	static String config(Store s, String title) {
		Rec c = s.find("config", "title", title);
		return c == null ? "" : c.val("text");
	}

	/** The deadline moved on by months, from itself or from now when it has passed. */
	static String extend(String deadline, int months) {
		SimpleDateFormat f = new SimpleDateFormat(DATE);
		Calendar cal = Calendar.getInstance();
		try {
			Date d = f.parse(deadline);
			if (d.after(cal.getTime())) {
				cal.setTime(d);
			}
		} catch (ParseException e) {
			// no deadline yet: from now
		}
		cal.add(Calendar.MONTH, months);
		return f.format(cal.getTime());
	}
}
