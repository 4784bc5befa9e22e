package com.taltador.android.qis.utils;

import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the TrustCommerce card gateway: a request is name=value pairs posted as a form, the
 * reply is one name=value pair per line (status, transid, billingid, error, declinetype,
 * offenders). Cards are stored once ("store" gives a billing id) and charged by billing id
 * ("sale"). The gateway's address is the brand setting TRUST_URL (or the TRUST_URL property of
 * res/raw/config); without one, requests go to the app's own server under /trustcommerce/trans.
 */
public class TrustUtil {

	public static final String KEY_URL = "TRUST_URL";

	private static final int TIMEOUT = 30000;

	/**
	 * Stores a card in the vault of the master account. exp is "MMYY".
	 */
	public static Map storeBilling(String custid, String password, String name, String cc, String exp,
			String address1, String city, String state, String zip, String phone) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("custid", custid);
		params.put("password", password);
		params.put("action", "store");
		params.put("media", "cc");
		params.put("name", name);
		params.put("cc", cc);
		params.put("exp", exp);
		params.put("address1", address1);
		params.put("city", city);
		params.put("state", state);
		params.put("zip", zip);
		params.put("phone", phone);
		return send(params);
	}

	/**
	 * Charges a stored card; amount is in cents ("1999" for $19.99). The sale runs on the store's
	 * account; the master account is used when the store has none.
	 */
	public static Map saleBilling(String masterCustid, String masterPassword, String custid, String password,
			String billingId, String amount) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		boolean ownAccount = !StringUtil.isEmpty(custid);
		params.put("custid", ownAccount ? custid : masterCustid);
		params.put("password", ownAccount ? password : masterPassword);
		params.put("action", "sale");
		params.put("billingid", billingId);
		params.put("amount", amount);
		return send(params);
	}

	public static boolean isSuccessful(Map result) {
		if (result == null) {
			return false;
		}
		Object status = result.get("status");
		return "approved".equals(status) || "accepted".equals(status);
	}

	public static String getTransId(Map result) {
		return value(result, "transid");
	}

	public static String getBilling(Map result) {
		return value(result, "billingid");
	}

	/**
	 * The reason of a failed request: the decline type, the error, or the fields at fault.
	 */
	public static String getError(Map result) {
		String status = value(result, "status");
		if ("decline".equals(status) && !StringUtil.isEmpty(value(result, "declinetype"))) {
			return "The card was declined: " + value(result, "declinetype");
		}
		if (!StringUtil.isEmpty(value(result, "offenders"))) {
			return "Please check: " + value(result, "offenders");
		}
		if (!StringUtil.isEmpty(value(result, "error"))) {
			return "The payment failed: " + value(result, "error");
		}
		return "The payment failed.";
	}

	private static String value(Map result, String key) {
		Object v = result == null ? null : result.get(key);
		return v == null ? "" : v.toString();
	}

	static String getUrl() {
		String url = "";
		if (QISApplication.getInstance() != null) {
			url = ServerConfig.getBrandsParamValue(QISApplication.getInstance(), KEY_URL);
		}
		if (StringUtil.isEmpty(url) && ServerConfig.props != null) {
			url = ServerConfig.props.getProperty(KEY_URL, "");
		}
		if (StringUtil.isEmpty(url)) {
			url = ServerConfig.CLIENT_DEFAULT_URL + "/trustcommerce/trans";
		}
		return url;
	}

	/**
	 * Posts the pairs and reads the reply's pairs. Empty values are left out, as the gateway
	 * wants.
	 */
	static Map<String, String> send(Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (StringUtil.isEmpty(e.getValue())) {
				continue;
			}
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(getUrl()).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			byte[] data = body.toString().getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("TrustCommerce answered HTTP " + conn.getResponseCode());
			}
			Map<String, String> result = new HashMap<String, String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					result.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
			reader.close();
			return result;
		} finally {
			conn.disconnect();
		}
	}
}
