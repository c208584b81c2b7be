// Stand-in for the app's own server, which can't be had here: the endpoints for chat and groups.
package com.talranix.server;

import java.util.Map;

class ChatApi {
	static void register(Map<String, Server.Handler> r) {
	}
}
