// Stand-in for the app's own server, which can't be had here: the endpoints for accounts and settings.
package com.talranix.server;

import java.util.Map;

class AccountApi {
	static void register(Map<String, Server.Handler> r) {
	}
}
