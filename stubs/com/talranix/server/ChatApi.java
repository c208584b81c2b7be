// Stand-in for the app's own server, which can't be had here: the endpoints for chat and groups.
// One-to-one messages are `chat` records, group messages `gchat`, groups `chatgroup`, members `gmember`.
// Each message remembers in `got` the users it has been handed over to (by a history page or a poll),
// so a poll, which sends no last id, hands each message over once per user.
package com.talranix.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.talranix.server.Store.Rec;

class ChatApi {
	/** Group messages a poll hands over at most at once (the app asks for psize=8); the rest wait for the next poll. */
	static final int INCREMENT = 8;

	static void register(Map<String, Server.Handler> r) {
		r.put("AMAPI/PostChatSimple.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec me = Api.user(s, req.get("token")), to = s.find("user", "sid", req.get("field_5"));
				if (me == null) {
					return Api.loggedOut();
				} else if (to == null || to == me) {
					return new Reply().result("404", "没有这个聊天对象");
				}
				Rec m = message(s, "chat", me, "content", req.get("field_10"));
				m.put("talkto", to.val("sid"));
				return new Reply().result("200", "ok");
			}
		});
		r.put("AMAPI/PostGroupChatMsg.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec me = Api.user(s, req.get("token")), g = s.find("chatgroup", "id", req.get("gsid"));
				if (me == null) {
					return Api.loggedOut();
				} else if (g == null || member(s, g.val("id"), me.val("sid")) == null) {
					return new Reply().result("404", "您不在这个群里");
				}
				message(s, "gchat", me, "msg", req.get("field_2")).put("gid", g.val("id"));
				return new Reply().result("200", "ok");
			}
		});
		r.put("AMAPI/OptChatGroup.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec me = Api.user(s, req.get("token"));
				if (me == null) {
					return Api.loggedOut();
				}
				if ("add".equals(req.get("opt"))) {
					if (req.get("field_1").trim().length() == 0) {
						return new Reply().result("400", "请输入群名称");
					}
					Rec g = new Rec("chatgroup");
					String id = String.valueOf(Api.next(s, "chatgroup", "id"));
					g.put("id", id);
					g.put("sid", "g" + id);
					g.put("name", req.get("field_1"));
					g.put("pic", req.get("field_3"));
					g.put("Member", me.val("sid"));
					s.add(g);
					join(s, id, me.val("sid"));
					return new Reply().row("result", "code", "200", "msg", "ok", "gid", id);
				}
				Rec g = s.find("chatgroup", "sid", req.get("field_4"));
				if (!"delete".equals(req.get("opt")) || g == null || !g.val("Member").equals(me.val("sid"))) {
					return new Reply().result("403", "只有群主可以删除这个群");
				}
				s.all("chatgroup").remove(g);
				for (String tag : new String[] { "gmember", "gchat" }) {
					for (Iterator<Rec> it = s.all(tag).iterator(); it.hasNext();) {
						if (it.next().val("gid").equals(g.val("id"))) {
							it.remove();
						}
					}
				}
				return new Reply().result("200", "ok");
			}
		});
		r.put("AMAPI/OptChatGroupMember.aspx", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec me = Api.user(s, req.get("token")), g = s.find("chatgroup", "id", req.get("gsid"));
				if (me == null) {
					return Api.loggedOut();
				} else if (g == null || !g.val("Member").equals(me.val("sid"))) {
					return new Reply().result("403", "只有群主可以管理群成员");
				}
				for (String sid : req.get("usidlist").split(",")) {
					Rec m = member(s, g.val("id"), sid);
					if ("add".equals(req.get("opt")) && m == null && s.find("user", "sid", sid) != null) {
						join(s, g.val("id"), sid);
					} else if ("delete".equals(req.get("opt")) && m != null && !sid.equals(me.val("sid"))) {
						s.all("gmember").remove(m);
					}
				}
				return new Reply().result("200", "ok");
			}
		});
		Api.CMDS.put("getContactList", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				// the people I have chatted with, newest first, then those in my groups; data1 leaves out a group's members
				String me = req.get("data");
				Set<String> sids = new LinkedHashSet<String>();
				List<Rec> chats = new ArrayList<Rec>(s.all("chat"));
				Collections.reverse(chats);
				for (Rec c : chats) {
					if (c.val("talkfrom").equals(me) || c.val("talkto").equals(me)) {
						sids.add(c.val("talkfrom").equals(me) ? c.val("talkto") : c.val("talkfrom"));
					}
				}
				for (Rec m : mine(s, me)) {
					for (Rec o : s.all("gmember")) {
						if (o.val("gid").equals(m.val("gid"))) {
							sids.add(o.val("usid"));
						}
					}
				}
				sids.remove(me);
				Reply rp = new Reply().result("200", "ok");
				for (String sid : sids) {
					Rec u = s.find("user", "sid", sid);
					if (u != null && (req.get("data1").length() == 0 || member(s, req.get("data1"), sid) == null)) {
						rp.row("item", "usersid", sid, "name", u.val("nickname"), "pic", u.val("headimg"));
					}
				}
				return rp;
			}
		});
		Api.LISTS.put("chats", new Api.Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				// _byOneOnOne<me>:<other>[_byNew]; no other party: what came to me from anyone, for the background poll
				String[] pair = Api.value(by, "OneOnOne").split(":", 2);
				String me = pair[0], other = pair.length > 1 ? pair[1] : "";
				boolean poll = by.containsKey("New");
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (Rec c : s.all("chat")) {
					boolean toMe = c.val("talkto").equals(me) && (other.length() == 0 || c.val("talkfrom").equals(other));
					if (poll && other.length() == 0) {
						// the background poll tells of each message once and leaves it to the chat screen
						if (toMe && !c.val("got").contains("," + me + ",") && handOver(c, "told", me)) {
							rows.add(row(s, c, "pic", "name", "content", "CreateDate"));
						}
					} else if (poll ? toMe && handOver(c, "got", me)
							: toMe || c.val("talkfrom").equals(me) && c.val("talkto").equals(other)) {
						handOver(c, "got", me);
						rows.add(row(s, c, "pic", "name", "content", "CreateDate"));
					}
				}
				if (!poll) {
					Collections.reverse(rows);
				}
				return rows;
			}
		});
		Api.LISTS.put("gchat", new Api.Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				// _byGID<gid>_USID<me>: the history, newest first; _byGID<gid>_byIncrement<me>: what others sent since
				String[] gid = Api.value(by, "GID").split("_USID", 2);
				String me = gid.length > 1 ? gid[1] : Api.value(by, "Increment");
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				if (member(s, gid[0], me) == null) {
					return rows;
				}
				for (Rec c : s.all("gchat")) {
					if (c.val("gid").equals(gid[0]) && (gid.length > 1 || rows.size() < INCREMENT && handOver(c, "got", me))) {
						handOver(c, "got", me);
						rows.add(row(s, c, "img", "uname", "msg", "createdate"));
					}
				}
				if (gid.length > 1) {
					Collections.reverse(rows);
				}
				return rows;
			}
		});
		Api.LISTS.put("chatgroup", new Api.Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				// _byOwnerID<sid>: the groups I own; _byMemberID<sid>: the groups I am in
				List<Rec> rows = new ArrayList<Rec>();
				for (Rec g : s.all("chatgroup")) {
					if (by.containsKey("OwnerID" + g.val("Member"))) {
						rows.add(g);
					}
				}
				for (Rec m : mine(s, Api.value(by, "MemberID"))) {
					rows.add(s.find("chatgroup", "id", m.val("gid")));
				}
				return rows;
			}
		});
		Api.LISTS.put("chtgmeber", new Api.Lister() {
			@Override
			public List<? extends Map<String, String>> list(Map<String, String> by, Store s) {
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (Rec m : s.all("gmember")) {
					Rec u = s.find("user", "sid", m.val("usid"));
					if (m.val("gid").equals(Api.value(by, "GID")) && u != null) {
						Map<String, String> row = new LinkedHashMap<String, String>();
						row.put("sid", u.val("sid"));
						row.put("uname", u.val("nickname"));
						row.put("img", u.val("headimg"));
						rows.add(row);
					}
				}
				return rows;
			}
		});
	}

	static Rec member(Store s, String gid, String usid) {
		for (Rec m : s.all("gmember")) {
			if (m.val("gid").equals(gid) && m.val("usid").equals(usid)) {
				return m;
			}
		}
		return null;
	}

	/** The membership records of the user. */
	static List<Rec> mine(Store s, String usid) {
		List<Rec> l = new ArrayList<Rec>();
		for (Rec m : s.all("gmember")) {
			if (m.val("usid").equals(usid)) {
				l.add(m);
			}
		}
		return l;
	}

	static void join(Store s, String gid, String usid) {
		Rec m = new Rec("gmember");
		m.put("gid", gid);
		m.put("usid", usid);
		s.add(m);
	}

	/** A new message from the user, already handed over to its sender. */
	static Rec message(Store s, String tag, Rec from, String field, String text) {
		Rec m = new Rec(tag);
		m.put("id", String.valueOf(Api.next(s, tag, "id")));
		m.put("talkfrom", from.val("sid"));
		m.put(field, text);
		m.put("date", new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date()));
		m.put("got", "," + from.val("sid") + ",");
		s.add(m);
		return m;
	}

	/** Marks the message handed over to the user in the field; false when it already was. */
	static boolean handOver(Rec m, String field, String usid) {
		if (m.val(field).contains("," + usid + ",")) {
			return false;
		}
		m.put(field, (m.val(field).length() == 0 ? "," : m.val(field)) + usid + ",");
		return true;
	}

	/** A message as the app reads it: sender, sender's picture and name, text and time under the given names. */
	static Map<String, String> row(Store s, Rec c, String pic, String name, String text, String date) {
		Rec u = s.find("user", "sid", c.val("talkfrom"));
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("id", c.val("id"));
		m.put("talkfrom", c.val("talkfrom"));
		m.put("talkto", c.val("talkto"));
		m.put(pic, u == null ? "" : u.val("headimg"));
		m.put(name, u == null ? "" : u.val("nickname"));
		m.put(text, c.val(text));
		m.put(date, c.val("date"));
		return m;
	}
}
