package com.valvorio.optimizer.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the stand-ins for the servers the app talks to (see PromoConfigServer, SdkServer,
 * DriveServer): an HTTP server on 127.0.0.1 at a free port that keeps every request it got, so a
 * test can read what the app sent.
 */
public abstract class StubServer {

	/** One request as received; text and fields hold what the server decoded from it. */
	public static final class Request {
		public final String method, path, query, body;
		public final Headers headers;
		/** The decoded body (e.g. JSON text from Base64), or null. */
		public String text;
		/** The decoded fields (JSON members, form or query parameters); empty when none. */
		public Map<String, String> fields = new LinkedHashMap<String, String>();

		Request(String method, String path, String query, String body, Headers headers) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
			this.headers = headers;
		}

		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + " " + (text != null ? text : body);
		}
	}

	/** A reply: status, content type and body text. */
	protected static final class Reply {
		final int status;
		final String type, body;

		Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private HttpServer server;
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();

	/** Answers one request; the request is recorded after this returns. */
	protected abstract Reply answer(Request request) throws Exception;

	/** Binds 127.0.0.1 at a free port and starts serving. */
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
						exchange.getRequestURI().getRawQuery(), body, exchange.getRequestHeaders());
				Reply reply;
				try {
					reply = answer(request);
				} catch (Exception e) {
					reply = new Reply(400, "text/plain; charset=UTF-8", "bad request: " + e);
				}
				requests.add(request);
				byte[] bytes = reply.body.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", reply.type);
				exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT, with no slash at the end. */
	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** Every request so far, oldest first. */
	public List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** The requests so far to this path (e.g. "/inf"). */
	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		for (Request r : requests) {
			if (r.path.equals(path)) found.add(r);
		}
		return found;
	}

	/** Waits up to timeoutMillis for a request to this path; the first one, or null. */
	public Request await(String path, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			List<Request> found = requests(path);
			if (!found.isEmpty()) return found.get(0);
			if (System.currentTimeMillis() >= end) return null;
			Thread.sleep(20);
		}
	}

	/** name=value&... (URL-encoded) read into a map. */
	protected static Map<String, String> formDecode(String form) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (form == null || form.isEmpty()) return map;
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return map;
	}

	/** The text as a JSON string literal. */
	protected static String quote(String text) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}
}
