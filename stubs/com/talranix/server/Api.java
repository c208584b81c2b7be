// Stand-in for the app's own server, which can't be had here: the endpoints of the replacement server.
// Every answer is computed from the records the store holds and the parameters sent.
package com.talranix.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.talranix.server.Store.Rec;

public class Api {
	/** Paths of the catalogue and the area library, named by the configuration's items. */
	public static final String SERVICE_LIB = "xml/ServiceLib.xml";
	public static final String AREA_LIB = "xml/AreaLib.xml";

	/** Rows of one DataListCenter AppType base, given its _by filters (name -> value). */
	public interface Lister {
		List<? extends Map<String, String>> list(Map<String, String> by, Store s);
	}

	/** AppType base ("adi_", "company", ...) -> lister. */
	public static final Map<String, Lister> LISTS = new HashMap<String, Lister>();
	/** SimplePlanCmd cmd -> handler. */
	public static final Map<String, Server.Handler> CMDS = new HashMap<String, Server.Handler>();
	/** Filter names an AppType may carry as _by<Name><value>. */
	public static final String[] FILTERS = { "AreaSID", "Cate", "KWords", "StarLevel", "MemberLevel", "UseID", "Company", "AD" };

	static void register(Map<String, Server.Handler> r) {
		r.put("AMAPI/AppVersion.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec a = s.all("app").get(0);
				return new Reply().row("result", "code", "200", "msg", "ok", "version", a.val("version"),
						"url", a.val("url"), "text", a.val("text"));
			}
		});
		r.put("AMAPI/Configure.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Reply rp = new Reply().result("200", "ok");
				for (Rec c : s.all("config")) {
					String title = c.val("title");
					String text = c.containsKey("text") ? c.val("text") : "ServiceLib".equals(title) ? SERVICE_LIB
							: "AreaLib".equals(title) ? AREA_LIB : Reply.json(c.kids);
					rp.row("item", "title", title, "date", c.val("date"), "text", text);
				}
				for (Rec l : s.all("level")) {
					Map<String, String> f = new LinkedHashMap<String, String>();
					f.put("month", l.val("month"));
					rp.row("level", f, "item", prices(l));
				}
				return rp;
			}
		});
		r.put(SERVICE_LIB, new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Reply rp = new Reply();
				for (Rec kind : s.all("kind")) {
					List<Map<String, String>> cats = new ArrayList<Map<String, String>>();
					for (Rec c : kind.kids) {
						Map<String, String> m = new LinkedHashMap<String, String>(c);
						m.put("text", "{\"ListObjs\":" + Reply.json(c.kids) + "}");
						cats.add(m);
					}
					Map<String, String> f = new LinkedHashMap<String, String>();
					f.put("title", kind.val("title"));
					rp.row("P", f, "C", cats);
				}
				return rp;
			}
		});
		r.put(AREA_LIB, new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				StringBuilder hot = new StringBuilder();
				for (Rec c : s.all("city")) {
					if ("1".equals(c.val("hot"))) {
						hot.append(hot.length() > 0 ? "," : "").append(c.val("title"));
					}
				}
				Reply rp = new Reply().row("result", "code", "200", "msg", "ok", "hotcitys", hot.toString());
				for (Rec c : s.all("city")) {
					rp.row("P", "id", c.val("id"), "title", c.val("title"), "text", "{\"ListObjs\":" + Reply.json(c.kids) + "}");
				}
				return rp;
			}
		});
		r.put("AMAPI/DataListCenter.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				String at = req.get("AppType");
				int i = at.indexOf("_by");
				Lister l = LISTS.get(i < 0 ? at : at.substring(0, i));
				if (l == null) {
					return new Reply().result("404", "未知的AppType：" + at);
				}
				List<? extends Map<String, String>> rows = l.list(filters(i < 0 ? "" : at.substring(i)), s);
				int pos = Math.max(1, parse(req.get("pos"))), psize = parse(req.get("psize"));
				int from = psize > 0 ? Math.min(rows.size(), (pos - 1) * psize) : 0;
				int to = psize > 0 ? Math.min(rows.size(), from + psize) : rows.size();
				Reply rp = new Reply().result("200", "ok");
				for (Map<String, String> row : rows.subList(from, to)) {
					rp.row("item", row);
				}
				return rp;
			}
		});
		r.put("CAPool/UpdClienter.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec u = user(s, req.get("token"));
				if (u == null) {
					return loggedOut();
				}
				// a new password needs the old one (oldpwd), unless the session was opened by a code texted to the phone
				if (req.params.containsKey("field_11") && !u.val("pwd").equals(req.get("oldpwd"))
						&& s.find("sms", "session", u.val("token")) == null) {
					return new Reply().result("400", "您输入的旧密码有误");
				}
				// a POST changes the fields sent: field_3 head image, field_11 password, field_12 nickname
				String[][] fields = { { "field_3", "headimg" }, { "field_11", "pwd" }, { "field_12", "nickname" } };
				for (String[] f : fields) {
					if (req.params.containsKey(f[0])) {
						u.put(f[1], req.get(f[0]));
					}
				}
				return new Reply().result("200", "ok").row("userinf", userRow(u));
			}
		});
		r.put("AMAPI/SimplePlanCmd.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Server.Handler h = CMDS.get(req.get("cmd"));
				return h == null ? new Reply().result("404", "未知的命令：" + req.get("cmd")) : h.handle(req, s);
			}
		});
		CMDS.put("GetCompanyBI", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec c = req.get("data").length() > 0 ? s.find("company", "sid", req.get("data")) : null;
				return c == null ? new Reply().result("404", "暂无企业信息") : new Reply().result("200", "ok").row("userinf", companyRow(s, c));
			}
		});
		LISTS.put("adi_", new Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				return s.all("banner");
			}
		});
		LISTS.put("vip_", new Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				List<Rec> grades = new ArrayList<Rec>();
				for (Rec l : s.all("level")) {
					grades.addAll(l.kids);
				}
				return grades;
			}
		});
		LISTS.put("company", new Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				String area = value(by, "AreaSID"), cate = value(by, "Cate"), kw = value(by, "KWords");
				List<Rec> found = new ArrayList<Rec>();
				for (Rec c : s.all("company")) {
					if (by.containsKey("AD") && !"1".equals(c.val("ad"))
							|| area.length() > 0 && !area.equals(c.val("area")) && !area.equals(city(s, c.val("area")).val("id"))
							|| cate.length() > 0 && !inCategory(s, c, cate)
							|| kw.length() > 0 && !(c.val("title") + c.val("desc") + c.val("range") + c.val("address")).contains(kw)) {
						continue;
					}
					found.add(c);
				}
				if (by.containsKey("StarLevel") || by.containsKey("MemberLevel")) {
					final String key = by.containsKey("StarLevel") ? "stars" : "level";
					Collections.sort(found, new Comparator<Rec>() {
						@Override
						public int compare(Rec a, Rec b) {
							return parse(b.val(key)) - parse(a.val(key));
						}
					});
				}
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (Rec c : found) {
					rows.add(companyRow(s, c));
				}
				return rows;
			}
		});
		AccountApi.register(r);
		CompanyPageApi.register(r);
		ChatApi.register(r);
		CompanyToolsApi.register(r);
		ShareApi.register(r);
	}

	/** The user holding the token, or null (an empty token holds none). */
	static Rec user(Store s, String token) {
		return token.length() > 0 ? s.find("user", "token", token) : null;
	}

	/** The answer to a token that holds no user. */
	static Reply loggedOut() {
		return new Reply().result("401", "您的登录已失效，请重新登录");
	}

	/** One more than the largest number in the field of the tag's records ("a12" counts as 12). */
	static int next(Store s, String tag, String field) {
		int n = 0;
		for (Rec r : s.all(tag)) {
			n = Math.max(n, parse(r.val(field).replaceAll("\\D", "")));
		}
		return n + 1;
	}

	/** "_byAD_byAreaSID110000" -> {AD: "", AreaSID: "110000"}. */
	static Map<String, String> filters(String s) {
		Map<String, String> by = new HashMap<String, String>();
		for (String seg : s.split("_by")) {
			if (seg.length() == 0) {
				continue;
			}
			String name = seg;
			for (String f : FILTERS) {
				if (seg.startsWith(f)) {
					name = f;
					break;
				}
			}
			by.put(name, seg.substring(name.length()));
		}
		return by;
	}

	/** The value of an AppType filter, with or without the name among FILTERS ("UseTypeu1" -> "u1"), "" when none. */
	static String value(Map<String, String> by, String name) {
		for (Map.Entry<String, String> e : by.entrySet()) {
			if (e.getKey().startsWith(name)) {
				return e.getKey().substring(name.length()) + e.getValue();
			}
		}
		return "";
	}

	static int parse(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The configuration's level prices: one row per grade and month count, key "<level>&<months>". */
	static List<Map<String, String>> prices(Rec level) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String m : level.val("month").split(":")) {
			for (Rec g : level.kids) {
				Map<String, String> p = new LinkedHashMap<String, String>();
				p.put("key", g.val("level") + "&" + m);
				p.put("price", String.valueOf(parse(g.val("price")) * parse(m)));
				p.put("desc", g.val("title") + " " + m + "个月");
				rows.add(p);
			}
		}
		return rows;
	}

	/** The user as the app receives it: every field but the password. */
	static Map<String, String> userRow(Rec u) {
		Map<String, String> m = new LinkedHashMap<String, String>(u);
		m.remove("pwd");
		return m;
	}

	/** The company as the app receives it: areaname and typenames worked out from its area and categories. */
	static Map<String, String> companyRow(Store s, Rec c) {
		Map<String, String> m = new LinkedHashMap<String, String>(c);
		m.remove("cate");
		if (!m.containsKey("csid")) {
			m.put("csid", c.val("id"));
		}
		Rec city = city(s, c.val("area"));
		for (Rec d : city.kids) {
			if (d.val("sid").equals(c.val("area"))) {
				m.put("areaname", city.val("title") + " " + d.val("tag"));
			}
		}
		List<Map<String, String>> types = new ArrayList<Map<String, String>>();
		for (String sid : c.val("cate").split("\\$")) {
			Rec[] sub = sub(s, sid);
			if (sub != null) {
				Map<String, String> t = new LinkedHashMap<String, String>();
				t.put("id", sid);
				t.put("nm", sub[1].val("tag"));
				types.add(t);
			}
		}
		m.put("typenames", Reply.json(types));
		return m;
	}

	/** The city holding the district sid (or being that city); an empty record when none. */
	static Rec city(Store s, String sid) {
		for (Rec c : s.all("city")) {
			if (c.val("id").equals(sid) && sid.length() > 0) {
				return c;
			}
			for (Rec d : c.kids) {
				if (d.val("sid").equals(sid)) {
					return c;
				}
			}
		}
		return new Rec("city");
	}

	/** {category, sub-category} of a sub-category sid, or null. */
	static Rec[] sub(Store s, String sid) {
		for (Rec kind : s.all("kind")) {
			for (Rec c : kind.kids) {
				for (Rec sc : c.kids) {
					if (sc.val("sid").equals(sid)) {
						return new Rec[] { c, sc };
					}
				}
			}
		}
		return null;
	}

	/** Whether the company is listed under the id: one of its sub-categories or their category. */
	static boolean inCategory(Store s, Rec c, String id) {
		for (String sid : c.val("cate").split("\\$")) {
			Rec[] sub = sub(s, sid);
			if (sid.equals(id) || sub != null && sub[0].val("id").equals(id)) {
				return true;
			}
		}
		return false;
	}
}
