// Stand-in for the app's own server, which can't be had here: the endpoints for a company user's tools: profile, store level, promotion slots, cases and products.
package com.talranix.server;

import java.util.Map;

class CompanyToolsApi {
	static void register(Map<String, Server.Handler> r) {
	}
}
