// Stand-in for the app's own server (the one the string resource `ip` names), which can't be had here:
// an HTTP server on this machine that routes each path to a handler answering in XML, and serves any
// other GET path from the files it holds. Tests and the start runner run it in their own JVM.
package com.talranix.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Server {

	/** Answers one request from what the store holds. */
	public interface Handler {
		Reply handle(Request req, Store store);
	}

	/** path under the root -> handler; Api fills it, later work adds to it. */
	public static final Map<String, Handler> ROUTES = new HashMap<String, Handler>();

	private static HttpServer http;
	private static ExecutorService pool;
	private static Store store;

	/** Starts on the port with fresh seed data; does nothing when already running. */
	public static synchronized void start(int port) throws IOException {
		if (http != null) {
			return;
		}
		if (ROUTES.isEmpty()) {
			Api.register(ROUTES);
		}
		store = Store.seed();
		http = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "talranix-server");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					answer(ex);
				} finally {
					ex.close();
				}
			}
		});
		http.start();
	}

	/** Stops and drops what was held; a later start begins from the seed again. */
	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			pool.shutdownNow();
			http = null;
			pool = null;
			store = null;
		}
	}

	/** The records of the running server (null when stopped). */
	public static synchronized Store store() {
		return store;
	}

	private static void answer(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		// the request line as sent: a doubled slash ("ip" + "/AMAPI/...") must not read as a host
		String uri = ex.getRequestURI().toString();
		int q = uri.indexOf('?');
		String path = URLDecoder.decode((q < 0 ? uri : uri.substring(0, q)).replace("+", "%2B"), "UTF-8");
		Request req = new Request(ex.getRequestMethod(), path, q < 0 ? null : uri.substring(q + 1),
				ex.getRequestHeaders().getFirst("Content-Type"), body.toByteArray());
		Handler h = ROUTES.get(req.path);
		// a route may name one path segment "*" (xml/Company/*/index.xml)
		for (Map.Entry<String, Handler> e : ROUTES.entrySet()) {
			if (h == null && e.getKey().contains("*") && req.path.matches(e.getKey().replace(".", "\\.").replace("*", "[^/]+"))) {
				h = e.getValue();
			}
		}
		byte[] out;
		String type;
		int status = 200;
		synchronized (Server.class) {
			if (store == null) {
				return;
			}
			// a handler answering null leaves the path to the files
			Reply rp = h == null ? null : h.handle(req, store);
			if (rp != null) {
				out = rp.toString().getBytes("UTF-8");
				type = "text/xml; charset=utf-8";
			} else {
				out = "GET".equals(req.method) ? store.file(req.path) : null;
				type = contentType(req.path);
				if (out == null) {
					status = 404;
					out = ("not found: " + req.path).getBytes("UTF-8");
					type = "text/plain; charset=utf-8";
				}
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String contentType(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".png")) {
			return "image/png";
		} else if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (p.endsWith(".xml")) {
			return "text/xml; charset=utf-8";
		}
		return "application/octet-stream";
	}
}
