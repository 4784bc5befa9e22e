/*
 * Builds and sends XML requests for a card gateway over HTTP. A caller first passes its request
 * text through prepareXml, which fills the placeholders. It then hands the result to sendRequest,
 * which posts it, reads the whole reply and parses it into a DOM. checkResult then turns an error
 * reply into a PayException. All methods are static and hold no state.
 */
package com.taltador.android.qis.util;

import android.content.Context;

import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Requests of the card gateway's customer-profile XML API. A request text holds the
 * placeholders $xmldecl$, $xmlns$ and $merchauth$, filled here from the brand settings
 * API_LOGIN_NAME and API_KEY; it is posted to the brand setting API_URL.
 */
public class APIUtilities {

	private static final String XML_DECL = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	private static final String XMLNS = "xmlns=\"AnetApi/xml/v1/schema/AnetApiSchema.xsd\"";
	/**
	 * Used for both the connect and the read timeout, in milliseconds, so a request can wait up to
	 * thirty seconds for each.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Escapes the five XML special characters; null gives "".
	 */
	public static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		// Each character is looked at once, so an ampersand written by an earlier replacement is
		// never escaped again; for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String prepareXml(Context context, String xml) {
		// The login name and key are escaped before they go into the element, so a value holding <
		// or & cannot break the XML.
		String merchAuth = "<merchantAuthentication><name>"
				+ escapeXml(ServerConfig.getBrandsParamValue(context, "API_LOGIN_NAME"))
				+ "</name><transactionKey>"
				+ escapeXml(ServerConfig.getBrandsParamValue(context, "API_KEY"))
				+ "</transactionKey></merchantAuthentication>";
		// String.replace changes every occurrence of each placeholder, and a text without them
		// comes back unchanged.
		return xml.replace("$xmldecl$", XML_DECL).replace("$xmlns$", XMLNS).replace("$merchauth$", merchAuth);
	}

	/**
	 * Posts the request and returns the reply's document. A reply whose messages/resultCode is
	 * "Error" throws a PayException with the reply's message text.
	 */
	public static Document sendRequest(Context context, String xml) throws Exception {
		String apiUrl = ServerConfig.getBrandsParamValue(context, "API_URL");
		if (StringUtil.isEmpty(apiUrl)) {
			throw new PayException("Card payment is not set up.");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
		byte[] reply;
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			byte[] data = xml.getBytes("UTF-8");
			// Fixed-length streaming sends the body with its exact byte count, so the connection
			// does not buffer the whole request first.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("The card gateway answered HTTP " + conn.getResponseCode());
			}
			reply = readAll(conn.getInputStream());
		} finally {
			// Disconnecting in finally releases the connection also when the write, the status
			// check or the read throws.
			conn.disconnect();
		}
		int start = 0;
		// Replies may begin with a byte order mark, which the parser refuses.
		while (start < reply.length && reply[start] != '<') {
			start++;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply, start, reply.length - start));
		checkResult(doc);
		return doc;
	}

	private static void checkResult(Document doc) throws PayException {
		Element root = doc.getDocumentElement();
		NodeList messages = root.getElementsByTagName("messages");
		if (messages.getLength() == 0) {
			return;
		}
		Element first = (Element) messages.item(0);
		// Only the first messages element is read, and getElementsByTagName searches all its
		// descendants, not just its direct children.
		NodeList codes = first.getElementsByTagName("resultCode");
		if (codes.getLength() > 0 && "Error".equalsIgnoreCase(codes.item(0).getTextContent().trim())) {
			NodeList texts = first.getElementsByTagName("text");
			String text = texts.getLength() > 0 ? texts.item(0).getTextContent().trim() : "";
			throw new PayException(StringUtil.isEmpty(text) ? "The card request failed." : text);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}
}
