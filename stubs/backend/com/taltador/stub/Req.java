package com.taltador.stub;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import net.minidev.json.JSONObject;

/**
 * One request to the backend replacement: the effective method (a POST with form field _method
 * counts as that method), path, path variables, query and form values, body, and the user that
 * the token query value names.
 */
class Req {

	final Backend backend;
	final String method;
	final String path;
	final Map<String, String> vars = new HashMap<String, String>();
	final Map<String, String> params = new HashMap<String, String>();
	final byte[] body;
	final String contentType;
	final HttpExchange exchange;

	Req(Backend backend, HttpExchange ex, byte[] body) {
		this.backend = backend;
		this.exchange = ex;
		this.body = body;
		this.path = ex.getRequestURI().getRawPath();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		this.contentType = ct == null ? "" : ct.toLowerCase();
		parseQuery(ex.getRequestURI().getRawQuery());
		if (contentType.startsWith("application/x-www-form-urlencoded"))
			parseQuery(text());
		else if (contentType.startsWith("multipart/form-data"))
			parseMultipart();
		String m = ex.getRequestMethod().toUpperCase();
		String fake = params.get("_method");
		if ("POST".equals(m) && fake != null && fake.length() > 0)
			m = fake.toUpperCase();
		this.method = m;
	}

	private void parseQuery(String q) {
		if (q == null || q.length() == 0)
			return;
		for (String pair : q.split("&")) {
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			params.put(k, v);
		}
	}

	/** Keeps the text fields of a multipart body (file parts only count as present). */
	private void parseMultipart() {
		int b = contentType.indexOf("boundary=");
		if (b < 0)
			return;
		String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").substring(b + 9).replace("\"", "");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0)
				continue;
			String head = part.substring(0, headEnd);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!m.find())
				continue;
			String value = part.substring(headEnd + 4);
			if (value.endsWith("\r\n"))
				value = value.substring(0, value.length() - 2);
			params.put(m.group(1), head.contains("filename=") ? "(file " + value.length() + " bytes)"
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/**
	 * A path variable or query/form value, trimmed; "" when absent, empty, "null" or an unfilled
	 * {placeholder}.
	 */
	String p(String name) {
		String v = vars.get(name);
		if (v == null)
			v = params.get(name);
		if (v == null)
			return "";
		v = v.trim();
		if ("null".equals(v) || (v.startsWith("{") && v.endsWith("}") && !v.contains("\"")))
			return "";
		return v;
	}

	/** p(name), or a Fail with the message when it is empty. */
	String need(String name, String message) {
		String v = p(name);
		if (v.length() == 0)
			throw new Backend.Fail(message);
		return v;
	}

	int i(String name, int def) {
		String v = p(name);
		try {
			return v.length() == 0 ? def : (int) Double.parseDouble(v);
		} catch (NumberFormatException e) {
			throw new Backend.Fail("Invalid value for " + name + ": " + v);
		}
	}

	long l(String name) {
		String v = p(name);
		try {
			return v.length() == 0 ? 0 : (long) Double.parseDouble(v);
		} catch (NumberFormatException e) {
			throw new Backend.Fail("Invalid value for " + name + ": " + v);
		}
	}

	double d(String name) {
		String v = p(name);
		try {
			return v.length() == 0 ? 0 : Double.parseDouble(v);
		} catch (NumberFormatException e) {
			throw new Backend.Fail("Invalid value for " + name + ": " + v);
		}
	}

	boolean b(String name) {
		String v = p(name);
		return "true".equalsIgnoreCase(v) || "1".equals(v) || "yes".equalsIgnoreCase(v);
	}

	String token() {
		return p("token");
	}

	/** The signed-in user, or null for a guest (no token, an unknown or a replaced one). */
	JSONObject userOrNull() {
		return backend.data.userByToken(token());
	}

	/**
	 * The signed-in user; a Fail with respCode "9" when the token was replaced by a sign-in on
	 * another phone, "1" when there is none.
	 */
	JSONObject user() {
		String t = token();
		JSONObject u = backend.data.userByToken(t);
		if (u != null)
			return u;
		if (t.length() > 0 && backend.data.replacedTokens.containsKey(t))
			throw new Backend.Fail("9", "Your account has been signed in on another phone. Please sign in again.");
		throw new Backend.Fail("Please sign in first.");
	}
}
