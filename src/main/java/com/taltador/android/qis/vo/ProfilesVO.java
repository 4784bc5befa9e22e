/*
 * Holds one stored payment card and converts it to and from the JSON of two gateways. The two
 * static parsers build card lists, one from a ProPay payment-method reply and one from the
 * backend's TrustCommerce reply. Each parser fills only the fields its gateway sends and leaves
 * the others null. In the other direction, getProPayCreateBody turns a card the user typed in
 * through the setters into the body that stores it. getProPayProcessBody then charges a stored
 * card by the paymentMethodID that parseProPaymentList read. Every value goes through
 * Response.getStringValue, so a missing key becomes null rather than an error.
 */
package com.taltador.android.qis.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * A payment card of the user, whatever the brand's gateway: Authorize.Net (customer and payment
 * profile ids, billing name and address), TrustCommerce (billingId; master_custid and
 * master_password are the account to use) or ProPay (payerAccountId, paymentMethodID and the
 * authorization header value). Screens pass it between them, so it is Serializable.
 */
public class ProfilesVO implements Serializable {
    private static final long serialVersionUID = 1L;
    // Keys of a stored TrustCommerce card, the names its add call sends
    private static final String TRUST_BILLING_ID = "billingId";
    private static final String TRUST_CC = "cc";
    private static final String TRUST_NAME = "name";
    private static final String TRUST_ADDRESS1 = "address1";
    private static final String TRUST_CITY = "city";
    private static final String TRUST_STATE = "state";
    private static final String TRUST_ZIP = "zip";
    private static final String TRUST_PHONE = "phone";

    // ProPay (ProtectPay) payment method keys
    private static final String PP_PAYMENT_METHODS = "PaymentMethods";
    private static final String PP_PAYMENT_METHOD_ID = "PaymentMethodID";
    private static final String PP_OBFUSCATED_ACCOUNT_NUMBER = "ObfuscatedAccountNumber";
    private static final String PP_ACCOUNT_NUMBER = "AccountNumber";
    private static final String PP_PAYMENT_METHOD_TYPE = "PaymentMethodType";
    private static final String PP_EXPIRATION_DATE = "ExpirationDate";
    private static final String PP_ACCOUNT_NAME = "AccountName";
    private static final String PP_ACCOUNT_COUNTRY_CODE = "AccountCountryCode";
    private static final String PP_BILLING_INFORMATION = "BillingInformation";
    private static final String PP_ADDRESS1 = "Address1";
    private static final String PP_CITY = "City";
    private static final String PP_STATE = "State";
    private static final String PP_ZIP_CODE = "ZipCode";
    private static final String PP_COUNTRY = "Country";
    private static final String PP_TELEPHONE_NUMBER = "TelephoneNumber";
    private static final String PP_EMAIL = "Email";
    private static final String PP_DESCRIPTION = "Description";
    private static final String PP_DUPLICATE_ACTION = "DuplicateAction";
    private static final String PP_AMOUNT = "Amount";
    private static final String PP_CURRENCY_CODE = "CurrencyCode";
    private static final String PP_MERCHANT_PROFILE_ID = "MerchantProfileId";
    private static final String PP_IS_RECURRING_PAYMENT = "IsRecurringPayment";

    /**
     * Authorize.Net ids; nothing in this class fills them, so they hold only what a caller set.
     */
    private String customerProfileId;
    private String customerPaymentProfileId;
    private String firstName;
    private String lastName;
    /**
     * Full card-holder name; parseProPaymentList also splits it into firstName and lastName, while
     * parseAllTrust keeps it whole and leaves the two parts null.
     */
    private String name;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String phoneNumber;
    /**
     * After either parser this holds the masked number the gateway returned; only a card filled
     * through setCardNumber carries a full number for getProPayCreateBody.
     */
    private String cardNumber;
    /**
     * Passed to the create body exactly as stored, with no reformatting here.
     */
    private String expirationDate;
    private String cvv;
    /**
     * Set only by parseAllTrust.
     */
    private String billingId;
    private String authorization;
    private String payerAccountId;
    /**
     * Set only by parseProPaymentList, and getProPayProcessBody sends it, so only a card that came
     * from that parser has an id to charge.
     */
    private String paymentMethodID;
    private String master_custid;
    private String master_password;

    /**
     * The cards of a ProPay payer: the "PaymentMethods" array of the gateway's reply. The account
     * name is also split at its first space into first and last name.
     */
    public static List<ProfilesVO> parseProPaymentList(Object result) {
        // Stays empty and is returned as is when "PaymentMethods" is missing or is not an array.
        List<ProfilesVO> results = new ArrayList<ProfilesVO>();
        // result must be a non-null JSONObject; a null result makes the get call throw
        // NullPointerException.
        Object methods = ((JSONObject) result).get(PP_PAYMENT_METHODS);
        if (methods instanceof JSONArray) {
            JSONArray jArray = (JSONArray) methods;
            for (int i = 0; i < jArray.size(); i++) {
                // Every element must be a JSON object; any other value throws ClassCastException.
                JSONObject jObj = (JSONObject) jArray.get(i);
                ProfilesVO vo = new ProfilesVO();
                vo.paymentMethodID = Response.getStringValue(PP_PAYMENT_METHOD_ID, jObj);
                vo.cardNumber = Response.getStringValue(PP_OBFUSCATED_ACCOUNT_NUMBER, jObj);
                vo.expirationDate = Response.getStringValue(PP_EXPIRATION_DATE, jObj);
                vo.name = Response.getStringValue(PP_ACCOUNT_NAME, jObj);
                // With no account name, firstName and lastName stay null.
                if (vo.name != null) {
                    int space = vo.name.indexOf(' ');
                    // Splits at the first space only: "First Middle Last" gives firstName "First"
                    // and lastName "Middle Last", and "Single" gives firstName "Single" and
                    // lastName "".
                    vo.firstName = space < 0 ? vo.name : vo.name.substring(0, space);
                    vo.lastName = space < 0 ? "" : vo.name.substring(space + 1);
                }
                // Billing is optional; without an object here, address, city, state, zip and
                // phoneNumber stay null.
                Object billing = jObj.get(PP_BILLING_INFORMATION);
                if (billing instanceof JSONObject) {
                    JSONObject bObj = (JSONObject) billing;
                    vo.address = Response.getStringValue(PP_ADDRESS1, bObj);
                    vo.city = Response.getStringValue(PP_CITY, bObj);
                    vo.state = Response.getStringValue(PP_STATE, bObj);
                    vo.zip = Response.getStringValue(PP_ZIP_CODE, bObj);
                    vo.phoneNumber = Response.getStringValue(PP_TELEPHONE_NUMBER, bObj);
                }
                results.add(vo);
            }
        }
        return results;
    }

    /**
     * The user's stored TrustCommerce cards, from the "results" array of the backend's reply. The
     * card number is masked ("XXXX" and the last four digits).
     */
    public static List<ProfilesVO> parseAllTrust(Response response) {
        List<ProfilesVO> results = new ArrayList<ProfilesVO>();
        // basicParse never leaves this null, so a reply with no "results" array gives an empty
        // list.
        JSONArray jArray = response.getResultBody();
        for (int i = 0; i < jArray.size(); i++) {
            JSONObject jObj = (JSONObject) jArray.get(i);
            ProfilesVO vo = new ProfilesVO();
            vo.billingId = Response.getStringValue(TRUST_BILLING_ID, jObj);
            vo.cardNumber = Response.getStringValue(TRUST_CC, jObj);
            vo.name = Response.getStringValue(TRUST_NAME, jObj);
            vo.address = Response.getStringValue(TRUST_ADDRESS1, jObj);
            vo.city = Response.getStringValue(TRUST_CITY, jObj);
            vo.state = Response.getStringValue(TRUST_STATE, jObj);
            vo.zip = Response.getStringValue(TRUST_ZIP, jObj);
            vo.phoneNumber = Response.getStringValue(TRUST_PHONE, jObj);
            results.add(vo);
        }
        return results;
    }

    /**
     * The JSON body that creates this card as a ProPay payment method of the payer. The expiry must
     * already be "MMYY".
     */
    public String getProPayCreateBody(String email) {
        // Billing goes nested under BillingInformation; the country is fixed to "USA", and the
        // email comes from the argument because the class keeps no email field.
        JSONObject billing = new JSONObject();
        billing.put(PP_ADDRESS1, address);
        billing.put(PP_CITY, city);
        billing.put(PP_STATE, state);
        billing.put(PP_ZIP_CODE, zip);
        billing.put(PP_COUNTRY, "USA");
        billing.put(PP_TELEPHONE_NUMBER, phoneNumber);
        billing.put(PP_EMAIL, email);
        JSONObject body = new JSONObject();
        // The type is derived from cardNumber, so the full number must be set before this call,
        // not the masked one a parser leaves.
        body.put(PP_PAYMENT_METHOD_TYPE, getCardType(cardNumber));
        body.put(PP_ACCOUNT_NUMBER, cardNumber);
        body.put(PP_EXPIRATION_DATE, expirationDate);
        body.put(PP_ACCOUNT_COUNTRY_CODE, "USA");
        body.put(PP_ACCOUNT_NAME, name);
        body.put(PP_BILLING_INFORMATION, billing);
        // Description and DuplicateAction go out as fixed values on every create.
        body.put(PP_DESCRIPTION, "");
        body.put(PP_DUPLICATE_ACTION, "SaveNew");
        return body.toJSONString();
    }

    /**
     * The JSON body that charges this payment method amountCents cents in US dollars.
     */
    public String getProPayProcessBody(int merchantProfileId, int amountCents) {
        // Amount is an integer in cents, so getProPayProcessBody(7, 1250) gives Amount 1250 (12.50
        // USD), MerchantProfileId 7, IsRecurringPayment false and this card's PaymentMethodID.
        JSONObject body = new JSONObject();
        body.put(PP_PAYMENT_METHOD_ID, paymentMethodID);
        body.put(PP_IS_RECURRING_PAYMENT, false);
        body.put(PP_AMOUNT, amountCents);
        body.put(PP_CURRENCY_CODE, "USD");
        body.put(PP_MERCHANT_PROFILE_ID, merchantProfileId);
        return body.toJSONString();
    }

    /**
     * ProPay's card type from the number's first digits: 4 Visa, 51-55 MasterCard, 34 or 37 AMEX,
     * 6 Discover.
     */
    private static String getCardType(String number) {
        // Non-digits are stripped first, so "4111 1111-..." is read as starting with 4; a null
        // number becomes "" and falls through to the final return.
        String n = number == null ? "" : number.replaceAll("\\D", "");
        if (n.startsWith("4")) {
            return "Visa";
        } else if (n.matches("5[1-5].*")) {
            return "MasterCard";
        } else if (n.startsWith("34") || n.startsWith("37")) {
            return "AMEX";
        } else if (n.startsWith("6")) {
            return "Discover";
        }
        // Any other prefix, including an empty number, gives "Visa"; for example "5012..." or
        // "3530..." both end here.
        return "Visa";
    }

    public String getCustomerProfileId() {
        return customerProfileId;
    }

    public void setCustomerProfileId(String customerProfileId) {
        this.customerProfileId = customerProfileId;
    }

    public String getCustomerPaymentProfileId() {
        return customerPaymentProfileId;
    }

    public void setCustomerPaymentProfileId(String customerPaymentProfileId) {
        this.customerPaymentProfileId = customerPaymentProfileId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getBillingId() {
        return billingId;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getPayerAccountId() {
        return payerAccountId;
    }

    public void setPayerAccountId(String payerAccountId) {
        this.payerAccountId = payerAccountId;
    }

    public String getPaymentMethodID() {
        return paymentMethodID;
    }

    public String getMaster_custid() {
        return master_custid;
    }

    public void setMaster_custid(String master_custid) {
        this.master_custid = master_custid;
    }

    public String getMaster_password() {
        return master_password;
    }

    public void setMaster_password(String master_password) {
        this.master_password = master_password;
    }

    /*
     * The callers also hand over these values (an Authorize.Net profile's merchant customer id,
     * description and email; TrustCommerce's custid and password), but nothing reads them back.
     */

    public void setMerchantCustomerId(String merchantCustomerId) {
    }

    public void setDescription(String description) {
    }

    public void setEmail(String email) {
    }

    public void setCustid(String custid) {
    }

    public void setPassword(String password) {
    }
}
