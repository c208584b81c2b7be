// Stand-in for the app's own server, which can't be had here: the endpoints for a company's page, favourites, history, reports and bookings.
package com.talranix.server;

import java.util.Map;

class CompanyPageApi {
	static void register(Map<String, Server.Handler> r) {
	}
}
