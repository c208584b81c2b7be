// Stand-in for the app's own server, which can't be had here: the points a user claims for sharing the app or a
// company, once a day. Each claim is kept as a `point` record (the user's sid, the day, the points added).
package com.talranix.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.talranix.server.Store.Rec;

class ShareApi {
	/** Points a day's first claim adds to the user's integral. */
	static final int SHARE_POINTS = 10;

	static void register(Map<String, Server.Handler> r) {
		Api.CMDS.put("AddPoint", new Server.Handler() {
			@Override
			public Reply handle(Request req, Store s) {
				Rec u = Api.user(s, req.get("data"));
				if (u == null) {
					return Api.loggedOut();
				}
				String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				for (Rec p : s.all("point")) {
					if (p.val("sid").equals(u.val("sid")) && p.val("day").equals(today)) {
						return new Reply().result("400", "您今天已经领取过积分了");
					}
				}
				Rec p = new Rec("point");
				p.put("sid", u.val("sid"));
				p.put("day", today);
				p.put("points", String.valueOf(SHARE_POINTS));
				s.add(p);
				u.put("integral", String.valueOf(Api.parse(u.val("integral")) + SHARE_POINTS));
				return new Reply().result("200", "ok").row("userinf", Api.userRow(u));
			}
		});
	}
}
