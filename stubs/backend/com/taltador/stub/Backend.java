package com.taltador.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A replacement of the app's backend for local runs and tests: one HTTP server on 127.0.0.1 that
 * serves the app's API under /qis (every endpoint that the app's screens call), plus plain
 * stand-ins for the outside servers the app talks to (card gateways, game server, geocoder, crash
 * upload). State lives in memory, seeded from seed.json.
 */
public class Backend {

	public static final int PORT = 18089;
	public static final String API = "/qis";

	private static Backend running;

	private final HttpServer server;
	private final int port;
	private final List<Route> routes = new ArrayList<Route>();
	final Data data;

	/**
	 * Starts the server once (port 0 picks a free port); later calls return the running instance.
	 */
	public static synchronized Backend start(int port) {
		if (running != null)
			return running;
		try {
			running = new Backend(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
		}
		return running;
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		Backend b = start(port);
		System.out.println("Backend replacement on " + b.base() + API + " (gateways decline); seed users:");
		for (JSONObject u : b.data.users)
			System.out.println("  " + u.get("email") + " / " + u.get("password"));
	}

	private Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.port = server.getAddress().getPort();
		this.data = new Data(base());
		server.setExecutor(Executors.newFixedThreadPool(4, new java.util.concurrent.ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}
		}));
		new StoreApi(this).register();
		new BookingApi(this).register();
		new AccountApi(this).register();
		new RewardApi(this).register();
		new Gateways(this).register();
		new Outside(this).register();
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		server.start();
	}

	/** http://127.0.0.1:port, the address the app and the settings use. */
	public String base() {
		return "http://127.0.0.1:" + port;
	}

	// ---------------------------------------------------------------- routing

	/**
	 * Routes method and path pattern ({name} matches one segment) to the handler method of target
	 * named name, taking a Req and returning a JSONObject, a String (HTML) or a Raw.
	 */
	void on(String method, String pattern, Object target, String name) {
		try {
			Method m = target.getClass().getDeclaredMethod(name, Req.class);
			m.setAccessible(true);
			routes.add(new Route(method, pattern, target, m));
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("no handler " + name, e);
		}
	}

	private static class Route {
		final String method;
		final String[] segs;
		final Object target;
		final Method handler;

		Route(String method, String pattern, Object target, Method handler) {
			this.method = method;
			this.segs = split(pattern);
			this.target = target;
			this.handler = handler;
		}

		/** -1 when the path does not match; else a score, literal segments first. */
		long score(String[] path) {
			if (path.length != segs.length)
				return -1;
			long score = 0;
			for (int i = 0; i < segs.length; i++) {
				if (isVar(segs[i]))
					continue;
				if (!segs[i].equals(path[i]))
					return -1;
				score |= 1L << (40 - i);
			}
			return score;
		}
	}

	static boolean isVar(String seg) {
		return seg.startsWith("{") && seg.endsWith("}");
	}

	static String[] split(String path) {
		List<String> list = new ArrayList<String>();
		for (String s : path.split("/"))
			if (s.length() > 0)
				list.add(s);
		return list.toArray(new String[list.size()]);
	}

	private void serve(HttpExchange ex) throws IOException {
		Object out;
		int status = 200;
		Req req = null;
		try {
			req = new Req(this, ex, readAll(ex.getRequestBody()));
			String[] path = split(req.path);
			Route best = null;
			long bestScore = -1;
			boolean pathKnown = false;
			for (Route r : routes) {
				long s = r.score(path);
				if (s < 0)
					continue;
				pathKnown = true;
				if (!r.method.equals(req.method))
					continue;
				if (s > bestScore) {
					best = r;
					bestScore = s;
				}
			}
			if (best == null) {
				status = pathKnown ? 405 : 404;
				out = fail((pathKnown ? "Method not allowed: " : "No such endpoint: ") + req.method + " " + req.path);
			} else {
				for (int i = 0; i < best.segs.length; i++)
					if (isVar(best.segs[i]))
						req.vars.put(best.segs[i].substring(1, best.segs[i].length() - 1), Req.decode(path[i]));
				synchronized (this) {
					out = best.handler.invoke(best.target, req);
				}
			}
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof Fail) {
				out = ((Fail) t).reply();
			} else {
				t.printStackTrace();
				status = 500;
				out = fail("Server error: " + t);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = fail("Server error: " + e);
		}
		Raw raw;
		if (out instanceof Raw)
			raw = (Raw) out;
		else if (out instanceof String)
			raw = new Raw("text/html; charset=utf-8", (String) out);
		else
			raw = new Raw("application/json; charset=utf-8", ((JSONObject) out).toJSONString());
		if (raw.status != 0)
			status = raw.status;
		ex.getResponseHeaders().set("Content-Type", raw.type);
		ex.sendResponseHeaders(status, raw.body.length == 0 ? -1 : raw.body.length);
		OutputStream os = ex.getResponseBody();
		os.write(raw.body);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			bos.write(buf, 0, n);
		in.close();
		return bos.toByteArray();
	}

	// ---------------------------------------------------------------- replies

	/** A reply that is not the JSON envelope: XML, text, an image. */
	static class Raw {
		final String type;
		final byte[] body;
		int status;

		Raw(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		Raw(String type, String body) {
			this(type, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
	}

	/** A failure answered in the envelope: respCode "1" (or "9": signed in on another phone). */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String message) {
			this("1", message);
		}

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}

		JSONObject reply() {
			JSONObject o = ok(getMessage());
			o.put("respCode", code);
			return o;
		}
	}

	/** The envelope of a successful reply. */
	static JSONObject ok(String desc) {
		JSONObject o = new JSONObject();
		o.put("respCode", "0");
		o.put("respDesc", desc == null ? "" : desc);
		o.put("tipMsg", "");
		o.put("results", new JSONArray());
		o.put("properties", new JSONObject());
		o.put("totalPage", 0);
		o.put("currentPage", 0);
		return o;
	}

	static JSONObject fail(String desc) {
		return new Fail(desc).reply();
	}

	/** ok(desc) with the given item's keys at the top level. */
	static JSONObject ok(String desc, Map<String, ?> item) {
		JSONObject o = ok(desc);
		o.putAll(item);
		return o;
	}

	/**
	 * A list reply: the page of items that page and pageSize select (pages from 1; a pageSize of
	 * 0 or less means all), with totalPage and currentPage.
	 */
	static JSONObject page(String desc, List<? extends Object> items, Req r) {
		int size = r.i("pageSize", 0);
		int page = Math.max(1, r.i("page", 1));
		if (size <= 0)
			size = Math.max(1, items.size());
		int total = (items.size() + size - 1) / size;
		JSONArray results = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++)
			results.add(items.get(i));
		JSONObject o = ok(items.isEmpty() ? desc : "");
		o.put("results", results);
		o.put("totalPage", total);
		o.put("currentPage", page);
		return o;
	}
}
