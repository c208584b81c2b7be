// Stand-in for the app's own server, which can't be had here: the endpoints for finding companies: city, search, category lists.
package com.talranix.server;

import java.util.Map;

class FindApi {
	static void register(Map<String, Server.Handler> r) {
	}
}
