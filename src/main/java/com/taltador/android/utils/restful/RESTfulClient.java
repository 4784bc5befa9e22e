/*
 * Gives every service interface one cached dynamic proxy whose handler turns each method call into
 * a Call, a Callable that builds, sends and parses one HTTP request on TaskFactory's worker
 * thread. The URL is settled on the calling thread: arguments are sorted into path variables, form
 * fields and the callback, the HandlerUri hooks run, placeholders are filled and the base is
 * prepended. All Calls share one pooled HttpClient, built lazily under a lock. Normally the caller
 * receives a CallOperation, which pairs the queued task with its Call so that one cancel both
 * silences the callback and aborts the request.
 */
package com.taltador.android.utils.restful;

import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.annotation.Endpoint;
import com.taltador.android.utils.restful.annotation.Outside;
import com.taltador.android.utils.restful.annotation.Param;
import com.taltador.android.utils.restful.annotation.PathVariable;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.utils.thread.AsyncOperation;
import com.taltador.android.utils.thread.TaskFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Turns a service interface into a live object. Each method carries @Endpoint(method, uri); its
 * @PathVariable arguments fill the {name} placeholders of the uri (URL-encoded, null as empty),
 * its @Param arguments become form fields and the AsyncCallback argument receives the parsed JSON
 * reply (JSONObject or JSONArray) on the main thread, or the failure (I/O, a status outside 2xx, a
 * body that is not JSON). The variables also pass through HttpAssistant's two HandlerUri hooks
 * first, which put shared values such as token. The base is the interface's @Outside uri, or its
 * proxy's uri(), or HttpAssistant.getServerURL(). PUT and DELETE go out as POST with a _method
 * form field. Each call returns an AsyncOperation; once it is cancelled the callback is not told.
 */
public class RESTfulClient {

	private static final String TAG = RESTfulClient.class.getSimpleName();
	/**
	 * Group 1 is the name inside the braces, which may not itself hold a brace; in "/a/{b{c}}"
	 * only {c} is found and replaced.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");
	/**
	 * One limit used three ways: to connect, between socket reads, and while waiting for a free
	 * pooled connection.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	private static final RESTfulClient instance = new RESTfulClient();

	private final Map<Class<?>, Object> proxies = new ConcurrentHashMap<Class<?>, Object>();
	private CloseableHttpClient httpClient;

	public static RESTfulClient getInstance() {
		return instance;
	}

	/**
	 * Proxy.newProxyInstance needs service to be an interface and throws IllegalArgumentException
	 * otherwise; the unchecked cast holds because the proxy implements service.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getClientProxy(Class<T> service) {
		Object proxy = proxies.get(service);
		if (proxy == null) {
			proxy = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
					new ServiceHandler(service));
			proxies.put(service, proxy);
		}
		return (T) proxy;
	}

	/**
	 * Builds the client once: timeouts from TIMEOUT_MILLIS, a scheme registry with http and, when
	 * its factory can be built, https, and a connection pool shared by all calls.
	 */
	private synchronized CloseableHttpClient getHttpClient() {
		if (httpClient == null) {
			RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS)
					.setSocketTimeout(TIMEOUT_MILLIS).setConnectionRequestTimeout(TIMEOUT_MILLIS).build();
			RegistryBuilder<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory> create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory());
			try {
				schemes.register("https", SSLConnectionSocketFactory.getSocketFactory());
			} catch (Throwable t) {
				// A runtime whose own older org.apache.http classes shadow the library's can't
				// build the TLS factory; plain http still works there.
				Logger.w(TAG, "No https support: " + t);
			}
			PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(schemes.build());
			connections.setMaxTotal(20);
			connections.setDefaultMaxPerRoute(10);
			httpClient = HttpClients.custom().setConnectionManager(connections).setDefaultRequestConfig(config)
					.build();
		}
		return httpClient;
	}

	private class ServiceHandler implements InvocationHandler {
		private final Class<?> service;

		ServiceHandler(Class<?> service) {
			this.service = service;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Object's own methods are answered without a request: equality is identity, the hash
			// is the identity hash and toString names the interface, so proxies work as map keys.
			if (method.getDeclaringClass() == Object.class) {
				String name = method.getName();
				if ("equals".equals(name))
					return proxy == args[0];
				if ("hashCode".equals(name))
					return System.identityHashCode(proxy);
				if ("toString".equals(name))
					return service.getName() + "@RESTfulClient";
				return method.invoke(this, args);
			}
			Endpoint endpoint = method.getAnnotation(Endpoint.class);
			if (endpoint == null)
				throw new UnsupportedOperationException(method + " has no @Endpoint");

			Map<String, Object> variables = new HashMap<String, Object>();
			List<ParamPair> params = new ArrayList<ParamPair>();
			AsyncCallback<?> callback = null;
			Annotation[][] annotations = method.getParameterAnnotations();
			int count = args == null ? 0 : args.length;
			// args is null for a method with no parameters, hence count. An argument may carry
			// both annotations and is then bound twice. Unannotated AsyncCallback arguments become
			// the callback, the last one winning; with none, callback stays null and TaskFactory
			// delivers no outcome.
			for (int i = 0; i < count; i++) {
				Object arg = args[i];
				boolean bound = false;
				for (Annotation a : annotations[i]) {
					if (a instanceof PathVariable) {
						variables.put(((PathVariable) a).value(), arg);
						bound = true;
					} else if (a instanceof Param) {
						params.add(new ParamPair(((Param) a).value(), arg));
						bound = true;
					}
				}
				if (bound)
					continue;
				if (arg instanceof AsyncCallback)
					callback = (AsyncCallback<?>) arg;
			}

			String url;
			try {
				// Exceptions here, from a hook, an encoding or an @Outside proxy that cannot be
				// instantiated, are queued as a plain task: it has no request to abort, and its
				// failure still reaches the callback.
				url = buildUrl(endpoint.uri(), variables);
			} catch (final Exception e) {
				// A URI that can't be built is reported like any other failure of the call.
				return TaskFactory.submit(new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						throw e;
					}
				}, callback, method.getName());
			}
			Call call = new Call(endpoint.method(), url, params);
			if (HttpAssistant.DEBUG_ENABLED)
				Logger.d(TAG, endpoint.method() + " " + call.url);
			// The method name becomes the id handed to the callback, so one callback can tell
			// several calls apart.
			return new CallOperation(call, TaskFactory.submit(call, callback, method.getName()));
		}

		/**
		 * Each hook gets the previous one's uri and the same variables map, so a hook may add
		 * variables that placeholders use. Example: "/users/{id}" with id "a b" becomes
		 * "/users/a%20b"; a placeholder with no variable becomes empty, so "/x/{y}" gives "/x/".
		 */
		private String buildUrl(String uri, Map<String, Object> variables) throws Exception {
			HandlerUri h1 = HttpAssistant.getHandlerUri();
			if (h1 != null)
				uri = h1.handler(uri, variables);
			HandlerUri h2 = HttpAssistant.getHandlerUri2();
			if (h2 != null)
				uri = h2.handler(uri, variables);

			Matcher m = PLACEHOLDER.matcher(uri);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				Object value = variables.get(m.group(1));
				m.appendReplacement(sb, Matcher.quoteReplacement(encode(value)));
			}
			m.appendTail(sb);
			// The base is joined with no separator, so a base ending "/api" and uri "/users" give
			// "/api/users".
			return getBase() + sb.toString();
		}

		/**
		 * A named proxy class wins and is instantiated afresh on every call through its
		 * no-argument constructor; otherwise a non-empty fixed uri; otherwise the app server. A
		 * null from a proxy or the server becomes empty, leaving a relative URL.
		 */
		private String getBase() throws Exception {
			Outside outside = service.getAnnotation(Outside.class);
			if (outside != null) {
				if (outside.proxy() != OutsideProxy.class)
					return nullToEmpty(outside.proxy().newInstance().uri());
				if (outside.uri().length() > 0)
					return outside.uri();
			}
			return nullToEmpty(HttpAssistant.getServerURL());
		}
	}

	/**
	 * One request: built, sent and read on a worker thread; the parsed reply is its result.
	 */
	private class Call implements Callable<Object> {
		private final HttpMethod method;
		private final String url;
		private final List<ParamPair> params;
		private volatile HttpRequestBase request;
		private volatile boolean aborted;

		Call(HttpMethod method, String url, List<ParamPair> params) {
			this.method = method;
			this.url = url;
			this.params = params;
		}

		/**
		 * Publishing request before checking aborted closes the gap with abort: if abort ran
		 * first, the check throws; if it runs later, it finds request and aborts it. The finally
		 * returns the connection to the pool whether the reply succeeds, has a bad status or fails
		 * to parse.
		 */
		@Override
		public Object call() throws Exception {
			HttpRequestBase req = buildRequest();
			HttpAssistant.assemblingJSONRequest(req, null);
			request = req;
			if (aborted)
				throw new IOException("Request cancelled");
			HttpResponse response = getHttpClient().execute(req);
			try {
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String body = entity == null ? "" : EntityUtils.toString(entity, HttpAssistant.HTTP_CODING);
				if (status < 200 || status >= 300)
					throw new HttpResponseException(status, "HTTP " + status + " from " + url);
				if (HttpAssistant.DEBUG_ENABLED)
					Logger.d(TAG, "Reply from " + url + ": " + body);
				return parse(body);
			} finally {
				req.releaseConnection();
			}
		}

		/**
		 * GET carries params in its query string; every other method posts a form entity
		 * HttpAssistant builds for that method, plain POST taking the default branch.
		 */
		private HttpRequestBase buildRequest() throws IOException {
			HttpEntity entity;
			switch (method) {
			case GET:
				return new HttpGet(params.isEmpty() ? url : appendQuery(url, params));
			case PUT:
				entity = HttpAssistant.buildPUTHttpEntity(params);
				break;
			case DELETE:
				entity = HttpAssistant.buildDELETEHttpEntity(params);
				break;
			case MultipartPOST:
				entity = HttpAssistant.buildMultipartHttpEntity(params);
				break;
			default:
				entity = HttpAssistant.buildHttpEntity(params);
				break;
			}
			if (entity == null)
				throw new IOException("Could not encode the form of " + url);
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			return post;
		}

		void abort() {
			aborted = true;
			HttpRequestBase req = request;
			if (req != null)
				req.abort();
		}
	}

	/**
	 * Cancel stops the task first, so no outcome is delivered, then aborts the HTTP request so one
	 * already on the wire is cut off. isCancelled reflects the task only.
	 */
	private static class CallOperation implements AsyncOperation {
		private final Call call;
		private final AsyncOperation task;

		CallOperation(Call call, AsyncOperation task) {
			this.call = call;
			this.task = task;
		}

		@Override
		public void cancel() {
			task.cancel();
			call.abort();
		}

		@Override
		public boolean isCancelled() {
			return task.isCancelled();
		}
	}

	/**
	 * Reads a reply body strictly as JSON; only an object or an array counts as a reply.
	 */
	static Object parse(String body) throws ParseException {
		// Example: "[1]" returns a JSONArray, while a body that parses to a bare string or number
		// is refused below.
		Object value = new JSONParser(JSONParser.MODE_RFC4627).parse(body);
		if (value instanceof JSONObject || value instanceof JSONArray)
			return value;
		throw new ParseException(0, ParseException.ERROR_UNEXPECTED_TOKEN, value);
	}

	/**
	 * Appends with & when url already has a query. Example: "/s?a=1" with q = "x y" gives
	 * "/s?a=1&q=x%20y"; a null value gives "q="; names are encoded too.
	 */
	private static String appendQuery(String url, List<ParamPair> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder(url);
		char sep = url.indexOf('?') < 0 ? '?' : '&';
		for (ParamPair p : params) {
			sb.append(sep).append(encode(p.getName())).append('=').append(encode(p.getValue()));
			sep = '&';
		}
		return sb.toString();
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Null becomes empty; anything else goes through String.valueOf and URLEncoder. Example: "a+b
	 * c" gives "a%2Bb%20c", since the literal plus is already %2B before the replace runs.
	 */
	private static String encode(Object value) throws UnsupportedEncodingException {
		if (value == null)
			return "";
		// "+" stands for a space only in a query, so spaces are sent as %20 to suit paths too.
		return URLEncoder.encode(String.valueOf(value), HttpAssistant.HTTP_CODING).replace("+", "%20");
	}
}
