/*
 * Serves the customer-profile XML API, the name=value API and the JSON payment-method API of three
 * card gateways from in-memory data. That data is the stored cards per profile, billing id or
 * payer, the merchant credentials from the brand's gateway settings, and a map of approved
 * transaction ids to amounts. Unlike a real gateway, any card validation or charge that passes the
 * format checks is declined while the static approving flag is false.
 */
package com.taltador.stub;

import static com.taltador.stub.Data.s;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Plain stand-ins for the card gateways (billing services), served by the backend replacement:
 * Authorize.Net's customer-profile XML API (/qis/authorize), TrustCommerce's name=value API
 * (/qis/trustcommerce/trans) and ProPay's ProtectPay REST API (/qis/propay). They keep stored
 * cards, check the merchant credentials of the seed, and decline every charge or card
 * validation unless a test's own call to approve(true) lets them approve. Approved charges are
 * remembered so that /orders/paid accepts only their transaction ids.
 */
public class Gateways {

	/**
	 * Static and volatile, so one approve call switches every Gateways instance and is seen by
	 * other threads.
	 */
	private static volatile boolean approving;

	/** Lets the gateways approve cards and charges (true) or decline them (false, the default). */
	public static void approve(boolean approve) {
		approving = approve;
	}

	private final Backend b;

	Gateways(Backend b) {
		this.b = b;
	}

	private Data d() {
		return b.data;
	}

	private JSONObject config(String gateway) {
		return (JSONObject) ((JSONObject) d().brand.get("gateways")).get(gateway);
	}

	void register() {
		String q = Backend.API;
		b.on("POST", q + "/authorize", this, "authorize");
		b.on("POST", q + "/trustcommerce/trans", this, "trust");
		b.on("GET", q + "/propay/Payers/{payerAccountId}/PaymentMethods", this, "propayList");
		b.on("PUT", q + "/propay/Payers/{payerAccountId}/PaymentMethods", this, "propayCreate");
		b.on("POST", q + "/propay/Payers/{payerAccountId}/PaymentMethods", this, "propayEdit");
		b.on("DELETE", q + "/propay/Payers/{payerAccountId}/PaymentMethods/{paymentMethodId}", this, "propayDelete");
		b.on("PUT", q + "/propay/Payers/{payerAccountId}/PaymentMethods/ProcessedTransactions", this, "propayCharge");
	}

	// ---------------------------------------------------------------- cards

	/** Digits of a card number that passes the Luhn check, or null. */
	static String cardNumber(String number) {
		String n = number == null ? "" : number.replaceAll("[\\s-]", "");
		if (!n.matches("\\d{13,19}"))
			return null;
		int sum = 0;
		for (int i = 0; i < n.length(); i++) {
			int digit = n.charAt(n.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit *= 2;
				if (digit > 9)
					digit -= 9;
			}
			sum += digit;
		}
		return sum % 10 == 0 ? n : null;
	}

	/** Whether month/year (year with 2 or 4 digits) is this month or later. */
	static boolean notExpired(int month, int year) {
		if (year < 100)
			year += 2000;
		Calendar now = Calendar.getInstance();
		int thisMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH);
		return month >= 1 && month <= 12 && year * 12 + month - 1 >= thisMonth;
	}

	static String mask(String digits) {
		return "XXXX" + digits.substring(digits.length() - 4);
	}

	private String transaction(double amount) {
		String id = "T" + d().newId();
		d().transactions.put(id, amount);
		return id;
	}

	// ---------------------------------------------------------------- Authorize.Net (XML)

	private static final String XMLNS = "AnetApi/xml/v1/schema/AnetApiSchema.xsd";

	private static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** <name>value</name>, or nothing for an empty value (the app's reader can't take empty elements). */
	private static String el(String name, String value) {
		return value == null || value.length() == 0 ? "" : "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	private static Backend.Raw xml(String root, boolean ok, String code, String text, String body) {
		String x = "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + " xmlns=\"" + XMLNS + "\"><messages><resultCode>"
				+ (ok ? "Ok" : "Error") + "</resultCode><message><code>" + code + "</code><text>" + esc(text) + "</text></message></messages>"
				+ body + "</" + root + ">";
		return new Backend.Raw("text/xml; charset=utf-8", x);
	}

	private static String text(Element root, String tag) {
		NodeList n = root.getElementsByTagName(tag);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
	}

	Backend.Raw authorize(Req r) {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
			root = doc.getDocumentElement();
		} catch (Exception e) {
			return xml("ErrorResponse", false, "E00003", "The request is not valid XML: " + e.getMessage(), "");
		}
		String request = root.getTagName();
		String reply = request.replace("Request", "Response");
		JSONObject auth = config("authorize");
		if (!s(auth, "loginId").equals(text(root, "name")) || !s(auth, "transactionKey").equals(text(root, "transactionKey")))
			return xml(reply, false, "E00007", "User authentication failed due to invalid authentication values.", "");
		JSONObject profile = d().cimProfiles.get(text(root, "customerProfileId"));
		if (profile == null)
			return xml(reply, false, "E00040", "The record cannot be found.", "");
		JSONArray cards = (JSONArray) profile.get("paymentProfiles");
		if ("getCustomerProfileRequest".equals(request)) {
			StringBuilder sb = new StringBuilder("<profile>");
			sb.append(el("merchantCustomerId", s(profile, "merchantCustomerId"))).append(el("description", s(profile, "description")))
					.append(el("email", s(profile, "email"))).append(el("customerProfileId", s(profile, "customerProfileId")));
			for (Object x : cards) {
				JSONObject c = (JSONObject) x;
				String billTo = el("firstName", s(c, "firstName")) + el("lastName", s(c, "lastName")) + el("address", s(c, "address"))
						+ el("city", s(c, "city")) + el("state", s(c, "state")) + el("zip", s(c, "zip")) + el("phoneNumber", s(c, "phoneNumber"));
				sb.append("<paymentProfiles>").append(billTo.length() == 0 ? "" : "<billTo>" + billTo + "</billTo>")
						.append(el("customerPaymentProfileId", s(c, "customerPaymentProfileId")))
						.append("<payment><creditCard>").append(el("cardNumber", mask(s(c, "cardNumber"))))
						.append("<expirationDate>XXXX</expirationDate></creditCard></payment></paymentProfiles>");
			}
			sb.append("</profile>");
			return xml(reply, true, "I00001", "Successful.", sb.toString());
		}
		if ("deleteCustomerPaymentProfileRequest".equals(request)) {
			JSONObject c = card(cards, text(root, "customerPaymentProfileId"));
			if (c == null)
				return xml(reply, false, "E00040", "The record cannot be found.", "");
			cards.remove(c);
			return xml(reply, true, "I00001", "Successful.", "");
		}
		if ("createCustomerPaymentProfileRequest".equals(request) || "updateCustomerPaymentProfileRequest".equals(request)) {
			boolean create = request.startsWith("create");
			JSONObject c = create ? new JSONObject() : card(cards, text(root, "customerPaymentProfileId"));
			if (c == null)
				return xml(reply, false, "E00040", "The record cannot be found.", "");
			String number = text(root, "cardNumber");
			String digits = number.startsWith("XXXX") && !create ? s(c, "cardNumber") : cardNumber(number);
			if (digits == null)
				return xml(reply, false, "E00013", "Card Number is invalid.", "");
			String exp = text(root, "expirationDate");
			String[] ym = exp.split("-");
			if (!(exp.startsWith("XXXX") && !create) && (ym.length != 2 || !ym[0].matches("\\d{4}") || !ym[1].matches("\\d{1,2}")
					|| !notExpired(Integer.parseInt(ym[1]), Integer.parseInt(ym[0]))))
				return xml(reply, false, "E00013", "Expiration Date is invalid.", "");
			// The outcome depends only on the approving flag and never on the card, so a
			// well-formed, unexpired card is still declined until approve(true).
			if (!approving)
				return xml(reply, false, "E00027", "This transaction has been declined.", "");
			for (String k : new String[] { "firstName", "lastName", "address", "city", "state", "zip", "phoneNumber" })
				c.put(k, text(root, k));
			c.put("cardNumber", digits);
			if (create) {
				c.put("customerPaymentProfileId", d().newId());
				cards.add(c);
			}
			// The validation reply is a fixed approved string, not one built from the card that
			// was sent.
			return xml(reply, true, "I00001", "Successful.", el("customerPaymentProfileId", s(c, "customerPaymentProfileId"))
					+ el("validationDirectResponse", "1,1,1,This transaction has been approved.,000000,Y,0,,,0.00,CC,auth_only"));
		}
		if ("createCustomerProfileTransactionRequest".equals(request)) {
			JSONObject c = card(cards, text(root, "customerPaymentProfileId"));
			if (c == null)
				return xml(reply, false, "E00040", "The record cannot be found.", "");
			double amount;
			try {
				amount = Double.parseDouble(text(root, "amount"));
			} catch (NumberFormatException e) {
				return xml(reply, false, "E00027", "A valid amount is required.", "");
			}
			if (amount <= 0)
				return xml(reply, false, "E00027", "A valid amount is required.", "");
			if (!approving)
				return xml(reply, false, "E00027", "This transaction has been declined.",
						el("directResponse", "2,2,2,This transaction has been declined.,,N,0,,," + amount + ",CC,auth_capture"));
			// The approval code A1B2C3 and the other fields are fixed for every charge; only the
			// amount and the new transaction id vary, and the id is remembered with its amount.
			String tx = transaction(amount);
			return xml(reply, true, "I00001", "Successful.",
					el("directResponse", "1,1,1,This transaction has been approved.,A1B2C3,Y," + tx + ",,," + amount + ",CC,auth_capture"));
		}
		return xml(reply, false, "E00003", "Unsupported request " + request + ".", "");
	}

	private static JSONObject card(JSONArray cards, String id) {
		for (Object x : cards)
			if (s((JSONObject) x, "customerPaymentProfileId").equals(id))
				return (JSONObject) x;
		return null;
	}

	// ---------------------------------------------------------------- TrustCommerce (name=value)

	private static Backend.Raw pairs(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2)
			sb.append(kv[i]).append('=').append(kv[i + 1]).append('\n');
		return new Backend.Raw("text/plain; charset=utf-8", sb.toString());
	}

	Backend.Raw trust(Req r) {
		JSONObject t = config("trust");
		String custid = r.p("custid"), password = r.p("password"), action = r.p("action");
		boolean master = custid.equals(s(t, "master_custId")) && password.equals(s(t, "master_password"));
		boolean store = custid.equals(s(t, "custId")) && password.equals(s(t, "password"));
		if (!master && !store)
			return pairs("status", "error", "error", "badcredentials");
		if ("store".equals(action)) {
			String digits = cardNumber(r.p("cc"));
			String exp = r.p("exp");
			if (digits == null)
				return pairs("status", "baddata", "error", "badformat", "offenders", "cc");
			if (!exp.matches("\\d{4}") || !notExpired(Integer.parseInt(exp.substring(0, 2)), Integer.parseInt(exp.substring(2))))
				return pairs("status", "baddata", "error", "badformat", "offenders", "exp");
			if (r.p("name").length() == 0)
				return pairs("status", "baddata", "error", "missingfields", "offenders", "name");
			if (!approving)
				return pairs("status", "decline", "declinetype", "decline");
			JSONObject billing = new JSONObject();
			String id = "B" + d().newId();
			billing.put("billingid", id);
			// Only the masked number is kept, unlike the real service; a later sale never uses
			// card digits and only records the amount.
			billing.put("cc", mask(digits));
			billing.put("name", r.p("name"));
			billing.put("exp", exp);
			d().trustBillings.put(id, billing);
			return pairs("status", "accepted", "billingid", id);
		}
		if ("sale".equals(action)) {
			String billingId = r.p("billingid");
			if (!d().trustBillings.containsKey(billingId))
				return pairs("status", "baddata", "error", "badformat", "offenders", "billingid");
			String amount = r.p("amount");
			if (!amount.matches("\\d+") || Long.parseLong(amount) <= 0)
				return pairs("status", "baddata", "error", "badformat", "offenders", "amount");
			if (!approving)
				return pairs("status", "decline", "declinetype", "decline");
			return pairs("status", "approved", "transid", transaction(Long.parseLong(amount) / 100.0), "billingid", billingId);
		}
		if ("unstore".equals(action)) {
			if (d().trustBillings.remove(r.p("billingid")) == null)
				return pairs("status", "baddata", "error", "badformat", "offenders", "billingid");
			return pairs("status", "accepted");
		}
		return pairs("status", "baddata", "error", "badformat", "offenders", "action");
	}

	// ---------------------------------------------------------------- ProPay (JSON)

	private static JSONObject result(boolean ok, String code, String message) {
		JSONObject rr = new JSONObject();
		rr.put("ResultValue", ok ? "SUCCESS" : "FAILURE");
		rr.put("ResultCode", code);
		rr.put("ResultMessage", message);
		JSONObject o = new JSONObject();
		o.put("RequestResult", rr);
		return o;
	}

	/** The payer's stored methods, or null when the credentials or the payer are wrong. */
	private List<JSONObject> payer(Req r) {
		JSONObject p = config("propay");
		String expected = "Basic " + java.util.Base64.getEncoder().encodeToString(
				(s(p, "billerAccountId") + ":" + s(p, "authenticationToken")).getBytes(StandardCharsets.US_ASCII));
		if (!expected.equals(r.p("Authorization")))
			return null;
		return d().propayMethods.get(r.p("payerAccountId"));
	}

	private static JSONObject body(Req r) {
		String text = r.params.get("body");
		Object o = text == null ? null : JSONValue.parse(text);
		return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
	}

	private static final JSONObject AUTH_FAILED = result(false, "300", "Authentication failed or unknown payer.");

	JSONObject propayList(Req r) {
		List<JSONObject> methods = payer(r);
		if (methods == null)
			return AUTH_FAILED;
		JSONObject o = result(true, "00", "");
		JSONArray list = new JSONArray();
		for (JSONObject m : methods) {
			JSONObject it = Data.pick(m, "PaymentMethodID", "PaymentMethodType", "ObfuscatedAccountNumber", "ExpirationDate", "AccountName",
					"BillingInformation", "Description");
			list.add(it);
		}
		o.put("PaymentMethods", list);
		return o;
	}

	/** Checks and copies a method from a create or edit body; an error text when it is not valid. */
	private String fill(JSONObject m, JSONObject body, boolean create) {
		if (create || Data.s(body, "AccountNumber").length() > 0) {
			String digits = cardNumber(s(body, "AccountNumber"));
			if (digits == null)
				return "Invalid account number.";
			m.put("ObfuscatedAccountNumber", digits.substring(0, 1) + "***********" + digits.substring(digits.length() - 4));
		}
		String exp = s(body, "ExpirationDate");
		if (create || exp.length() > 0) {
			if (!exp.matches("\\d{4}") || !notExpired(Integer.parseInt(exp.substring(0, 2)), Integer.parseInt(exp.substring(2))))
				return "Invalid expiration date.";
			m.put("ExpirationDate", exp);
		}
		if (create && s(body, "AccountName").trim().length() == 0)
			return "Account name is required.";
		for (String k : new String[] { "PaymentMethodType", "AccountName", "Description" })
			if (body.containsKey(k))
				m.put(k, body.get(k));
		if (body.get("BillingInformation") instanceof JSONObject)
			m.put("BillingInformation", body.get("BillingInformation"));
		return null;
	}

	JSONObject propayCreate(Req r) {
		List<JSONObject> methods = payer(r);
		if (methods == null)
			return AUTH_FAILED;
		JSONObject m = new JSONObject();
		String error = fill(m, body(r), true);
		if (error != null)
			return result(false, "301", error);
		if (!approving)
			return result(false, "58", "Declined.");
		m.put("PaymentMethodID", "PM" + d().newId());
		methods.add(m);
		JSONObject o = result(true, "00", "");
		o.put("PaymentMethodId", s(m, "PaymentMethodID"));
		return o;
	}

	JSONObject propayEdit(Req r) {
		List<JSONObject> methods = payer(r);
		if (methods == null)
			return AUTH_FAILED;
		JSONObject body = body(r);
		JSONObject m = method(methods, s(body, "PaymentMethodId"));
		if (m == null)
			return result(false, "301", "Unknown payment method.");
		String error = fill(m, body, false);
		return error == null ? result(true, "00", "") : result(false, "301", error);
	}

	private static JSONObject method(List<JSONObject> methods, String id) {
		for (JSONObject m : methods)
			if (s(m, "PaymentMethodID").equals(id))
				return m;
		return null;
	}

	JSONObject propayDelete(Req r) {
		List<JSONObject> methods = payer(r);
		if (methods == null)
			return AUTH_FAILED;
		JSONObject m = method(methods, r.p("paymentMethodId"));
		if (m == null)
			return result(false, "301", "Unknown payment method.");
		methods.remove(m);
		return result(true, "00", "");
	}

	JSONObject propayCharge(Req r) {
		List<JSONObject> methods = payer(r);
		if (methods == null)
			return AUTH_FAILED;
		JSONObject body = body(r);
		if (method(methods, s(body, "PaymentMethodID")) == null)
			return result(false, "301", "Unknown payment method.");
		if (Data.i(body, "MerchantProfileId") != Data.i(config("propay"), "merchantProfileId"))
			return result(false, "301", "Unknown merchant profile.");
		int cents = Data.i(body, "Amount");
		if (cents <= 0)
			return result(false, "301", "Invalid amount.");
		if (!approving)
			return result(false, "58", "Declined.");
		JSONObject o = result(true, "00", "");
		JSONObject t = new JSONObject();
		t.put("TransactionId", transaction(cents / 100.0));
		// The authorization code and the USD currency are fixed values in this stub.
		t.put("AuthorizationCode", "A1B2C3");
		t.put("CurrencyConvertedAmount", cents);
		t.put("CurrencyConvertedCurrencyCode", "USD");
		JSONObject rc = new JSONObject();
		rc.put("ResultValue", "SUCCESS");
		rc.put("ResultCode", "00");
		rc.put("ResultMessage", "");
		t.put("ResultCode", rc);
		o.put("Transaction", t);
		return o;
	}
}
