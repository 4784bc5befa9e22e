/*
 * Holds brand-wide settings read from one server response: feature flags, order and payment modes,
 * sharing texts and keys, authorize login, URL and key, family-member limits and six named links.
 * parseAll takes a Response and passes its jObj to parseVO, which copies one value per field by
 * JSON key. After that the object is a plain holder, read through getters and changed only through
 * setters. Every value stays a String, including flags and counts, and the public constants give
 * the codes those strings are compared against.
 */
package com.taltador.android.qis.vo;

import net.minidev.json.JSONObject;

/**
 * Built by parseAll or by hand through setters; unlike Bulletin.parseBulletin and
 * DealsCheckoutVO.parseAll, parseAll here never calls basicParse, so inherited Response state is
 * left as the constructor made it.
 */
public class BrandsVO extends Response {
   /**
    * The digit "1" is reused in nearly every group below with a different meaning, so compare a
    * field only against the constants of its own group, and use equals because the values are
    * Strings.
    */
   public static final String REWARD_OPTIONS_CONVERSION_RATIO = "1";

    public static final String REWARD_OPTIONS_REDEMPTION_COUPON = "2";

    /**
     * A three-way choice, so code that branches on orderFlow needs a case for each value plus a
     * fallback for a null or unknown string, since nothing in this class validates it.
     */
    public static final String ORDER_FLOW_NORMAL = "1";
    public static final String ORDER_FLOW_PIZZA = "2";
    public static final String ORDER_FLOW_STEP = "3";

    /**
     * Each pair from here on uses "0" for off and "1" for on; the pairs are separate constants
     * with identical strings, so NO_ALLOW_FAMILY_MEMBER.equals(CATERING_NOT_SUPPORT) is true.
     */
    public static final String NO_ALLOW_FAMILY_MEMBER = "0";
    public static final String YES_ALLOW_FAMILY_MEMBER = "1";

    public static final String CATERING_NOT_SUPPORT = "0";
    public static final String CATERING_SUPPORT = "1";

  public static final String ARRIVED_WITH_POINT_NOT_SUPPORT = "0";
  public static final String ARRIVED_WITH_POINT_SUPPORT = "1";

  public static final String PROMOTION_CODE_NOT_SUPPORT = "0";
  public static final String PROMOTION_CODE_SUPPORT = "1";

  /**
   * Declared on-first, unlike the other pairs, but "1" still means on and "0" off.
   */
  public static final String SHOW_TIP_SUPPORT = "1";
  public static final String SHOW_TIP_NOT_SUPPORT = "0";

    /**
     * Three-way like ORDER_FLOW_*; PAY_TYPE_AUTHORIZE shares the string "1" with ORDER_FLOW_NORMAL
     * and REWARD_OPTIONS_CONVERSION_RATIO.
     */
    public static final String PAY_TYPE_AUTHORIZE = "1";
    public static final String PAY_TYPE_TRUST = "2";
    public static final String PAY_TYPE_PROPAY = "3";

    public static final String NO_SUPPORT_ORDER_SERVICE= "0";
  public static final String YES_SUPPORT_ORDER_SERVICE= "1";

  public static final String NO_SUPPORT_ORDER_DEAL= "0";
  public static final String YES_SUPPORT_ORDER_DEAL= "1";

  public static final String NO_SUPPORT_GIFT_CARD= "0";
  public static final String YES_SUPPORT_GIFT_CARD= "1";


  /** Checkout payment options: pay now, pay now and in store, pay in store. */
  public static final String Pay_Now_Only= "1";
  /**
   * Values do not follow declaration order: the mixed option is "3" and in-store only is "2", so
   * never derive these codes from position.
   */
  public static final String Pay_Now_and_Pay_in_Store= "3";
  public static final String Pay_in_Store_Only= "2";

    /**
     * None of these fields is converted to a number or boolean, so any numeric use must convert
     * first, for example Integer.parseInt on maxNumOfFamilyMember.
     */
    private String stylistName;
    private String isSupportOrderService;
    private String isSupportOrderDeal;
    private String isSupportGiftCard;
    private String paymentOption;
    private String loyaltyName;
    private String msgRates;
    private String isSupportCatering;

    /**
     * Each sharing channel has its own URL, key, secret and info text, read from JSON keys spelled
     * exactly like these field names.
     */
    private String shareFacebookUrl;
    private String shareFacebookKey;
    private String shareFacebookSecret;
    private String shareFacebookInfo;
    private String shareTwitterUrl;
    private String shareTwitterKey;
    private String shareTwitterSecret;
    private String shareTwitterInfo;
    private String shareEmail;
    private String shareEmailTitle;
    private String shareEmailInfo;
    private String shareLogoUrl;
    /**
     * The three authorize values are read from three separate keys and stored independently, so
     * one can be present while another is missing.
     */
    private String authorizeLoginId;
    private String authorizeUrl;
    private String authorizeKey;
    private String loyaltyTip;
    /** One of the ORDER_FLOW_* values. */
    private String orderFlow;
    private String isSupportCode;
    /**
     * Six fixed slots rather than a list; slot n pairs linkNameN with linkUrlN and nothing else
     * ties them together.
     */
    private String linkName1;
    private String linkName2;
    private String linkName3;
    private String linkName4;
    private String linkName5;
    private String linkName6;
    private String linkUrl1;
    private String linkUrl2;
    private String linkUrl3;
    private String linkUrl4;
    private String linkUrl5;
    private String linkUrl6;
    /**
     * The key string in parseVO uses this same spelling, Authorzie; editing that literal changes
     * which JSON value is read, while renaming the field alone does not.
     */
    private String maxAuthorzieStoreNum;

    private String arrivedWithPoint;

    private String showTip;


    /** One of the REWARD_OPTIONS_* values. */
    private String rewardOptions;

    /**
     * Holds a YES_ALLOW_FAMILY_MEMBER or NO_ALLOW_FAMILY_MEMBER code; the limit in
     * maxNumOfFamilyMember is a separate text count.
     */
    private String allowFamilyMember;

    private String maxNumOfFamilyMember;
    private String guidingTextOfHBC;

    private String helpTextOfHBC;

    /** One of the PAY_TYPE_* values. */
    private String payType;

    /**
     * Reads response.jObj directly, so a null response throws NullPointerException before any
     * field is set; each call returns a new object.
     */
    public static BrandsVO parseAll(Response response) {
        BrandsVO results = new BrandsVO();

        parseVO(results, response.jObj);

        return results;
    }

    /**
     * Every one of the 47 fields is assigned here, each from a literal key, so a new field needs
     * its own line or it stays null after parsing; what getStringValue yields for an absent key is
     * decided in Response.
     */
    private static void parseVO(BrandsVO results, JSONObject jobj) {
        results.shareFacebookUrl = Response.getStringValue("shareFacebookUrl", jobj);
        results.shareFacebookKey = Response.getStringValue("shareFacebookKey", jobj);
        results.shareFacebookSecret = Response.getStringValue("shareFacebookSecret", jobj);
        results.shareFacebookInfo = Response.getStringValue("shareFacebookInfo", jobj);
        results.shareTwitterUrl = Response.getStringValue("shareTwitterUrl", jobj);
        results.shareTwitterKey = Response.getStringValue("shareTwitterKey", jobj);
        results.shareTwitterSecret = Response.getStringValue("shareTwitterSecret", jobj);
        results.shareTwitterInfo = Response.getStringValue("shareTwitterInfo", jobj);
        results.shareEmail = Response.getStringValue("shareEmail", jobj);
        results.shareEmailTitle = Response.getStringValue("shareEmailTitle", jobj);
        results.shareEmailInfo = Response.getStringValue("shareEmailInfo", jobj);
        results.shareLogoUrl = Response.getStringValue("shareLogoUrl", jobj);
        results.authorizeLoginId = Response.getStringValue("authorizeLoginId", jobj);
        results.authorizeUrl = Response.getStringValue("authorizeUrl", jobj);
        results.authorizeKey = Response.getStringValue("authorizeKey", jobj);
        results.loyaltyTip = Response.getStringValue("loyaltyTip", jobj);
        // These codes are stored as raw text and are not checked against ORDER_FLOW_* or the
        // support constants.
        results.orderFlow = Response.getStringValue("orderFlow", jobj);
        results.isSupportCatering = Response.getStringValue("isSupportCatering", jobj);
        results.isSupportCode = Response.getStringValue("isSupportCode", jobj);

        results.isSupportOrderService = Response.getStringValue("isSupportOrderService", jobj);
        results.isSupportOrderDeal = Response.getStringValue("isSupportOrderDeal", jobj);
        results.isSupportGiftCard = Response.getStringValue("isSupportGiftCard", jobj);
        results.allowFamilyMember = Response.getStringValue("allowFamilyMember", jobj);
        results.maxNumOfFamilyMember = Response.getStringValue("maxNumOfFamilyMember", jobj);

        results.guidingTextOfHBC =  Response.getStringValue("guidingTextOfHBC", jobj);
        results.helpTextOfHBC =  Response.getStringValue("helpTextOfHBC", jobj);

        // JSON keys put the number before Name, as in link1Name, while fields put it after, as in
        // linkName1; the URL keys follow the same pattern, link1Url for linkUrl1.
        results.linkName1 = Response.getStringValue("link1Name", jobj);
        results.linkName2 = Response.getStringValue("link2Name", jobj);
        results.linkName3 = Response.getStringValue("link3Name", jobj);
        results.linkName4 = Response.getStringValue("link4Name", jobj);
        results.linkName5 = Response.getStringValue("link5Name", jobj);
        results.linkName6 = Response.getStringValue("link6Name", jobj);

        results.linkUrl1 = Response.getStringValue("link1Url", jobj);
        results.linkUrl2 = Response.getStringValue("link2Url", jobj);
        results.linkUrl3 = Response.getStringValue("link3Url", jobj);
        results.linkUrl4 = Response.getStringValue("link4Url", jobj);
        results.linkUrl5 = Response.getStringValue("link5Url", jobj);
        results.linkUrl6 = Response.getStringValue("link6Url", jobj);

        results.maxAuthorzieStoreNum = Response.getStringValue("maxAuthorzieStoreNum", jobj);

        results.msgRates = Response.getStringValue("msgRates", jobj);
        results.loyaltyName = Response.getStringValue("loyaltyName", jobj);
        results.stylistName = Response.getStringValue("stylistName", jobj);
        results.showTip = Response.getStringValue("showTip", jobj);
        results.arrivedWithPoint = Response.getStringValue("arrivedWithPoint", jobj);
        // rewardOptions, payType and paymentOption are kept exactly as received, so an unknown
        // code survives parsing instead of being rejected.
        results.rewardOptions = Response.getStringValue("rewardOptions", jobj);
        results.payType = Response.getStringValue("payType", jobj);
        results.paymentOption = Response.getStringValue("paymentOption", jobj);
    }

  public String getStylistName() {
    return stylistName;
  }

  /**
   * Setters overwrite parsed values without any check, so a later set call replaces what parseVO
   * stored.
   */
  public void setStylistName(String stylistName) {
    this.stylistName = stylistName;
  }

  /**
   * Returns a raw "0" or "1" code; write YES_SUPPORT_ORDER_SERVICE.equals(value) so a null value
   * yields false instead of throwing, and the same form suits the deal and gift card flags below.
   */
  public String getIsSupportOrderService() {
    return isSupportOrderService;
  }

  public void setIsSupportOrderService(String isSupportOrderService) {
    this.isSupportOrderService = isSupportOrderService;
  }

  public String getIsSupportOrderDeal() {
    return isSupportOrderDeal;
  }

  public void setIsSupportOrderDeal(String isSupportOrderDeal) {
    this.isSupportOrderDeal = isSupportOrderDeal;
  }

  public String getIsSupportGiftCard() {
    return isSupportGiftCard;
  }

  public void setIsSupportGiftCard(String isSupportGiftCard) {
    this.isSupportGiftCard = isSupportGiftCard;
  }

  /**
   * Holds Pay_Now_Only, Pay_in_Store_Only or Pay_Now_and_Pay_in_Store, for example "3" when both
   * paying now and in store are offered.
   */
  public String getPaymentOption() {
    return paymentOption;
  }

  public void setPaymentOption(String paymentOption) {
    this.paymentOption = paymentOption;
  }

  public String getLoyaltyName() {
    return loyaltyName;
  }

  public void setLoyaltyName(String loyaltyName) {
    this.loyaltyName = loyaltyName;
  }

  public String getMsgRates() {
        return msgRates;
    }

    public void setMsgRates(String msgRates) {
        this.msgRates = msgRates;
    }

    public String getShareFacebookUrl() {
        return shareFacebookUrl;
    }

    public void setShareFacebookUrl(String shareFacebookUrl) {
        this.shareFacebookUrl = shareFacebookUrl;
    }

    public String getShareFacebookKey() {
        return shareFacebookKey;
    }

    public void setShareFacebookKey(String shareFacebookKey) {
        this.shareFacebookKey = shareFacebookKey;
    }

    public String getShareFacebookSecret() {
        return shareFacebookSecret;
    }

    public void setShareFacebookSecret(String shareFacebookSecret) {
        this.shareFacebookSecret = shareFacebookSecret;
    }

    public String getShareFacebookInfo() {
        return shareFacebookInfo;
    }

    public void setShareFacebookInfo(String shareFacebookInfo) {
        this.shareFacebookInfo = shareFacebookInfo;
    }

    public String getShareTwitterUrl() {
        return shareTwitterUrl;
    }

    public void setShareTwitterUrl(String shareTwitterUrl) {
        this.shareTwitterUrl = shareTwitterUrl;
    }

    public String getShareTwitterKey() {
        return shareTwitterKey;
    }

    public void setShareTwitterKey(String shareTwitterKey) {
        this.shareTwitterKey = shareTwitterKey;
    }

    public String getShareTwitterSecret() {
        return shareTwitterSecret;
    }

    public void setShareTwitterSecret(String shareTwitterSecret) {
        this.shareTwitterSecret = shareTwitterSecret;
    }

    public String getShareTwitterInfo() {
        return shareTwitterInfo;
    }

    public void setShareTwitterInfo(String shareTwitterInfo) {
        this.shareTwitterInfo = shareTwitterInfo;
    }

    public String getShareEmail() {
        return shareEmail;
    }

    public void setShareEmail(String shareEmail) {
        this.shareEmail = shareEmail;
    }

    public String getShareEmailTitle() {
        return shareEmailTitle;
    }

    public void setShareEmailTitle(String shareEmailTitle) {
        this.shareEmailTitle = shareEmailTitle;
    }

    public String getShareEmailInfo() {
        return shareEmailInfo;
    }

    public void setShareEmailInfo(String shareEmailInfo) {
        this.shareEmailInfo = shareEmailInfo;
    }

    public String getShareLogoUrl() {
        return shareLogoUrl;
    }

    public void setShareLogoUrl(String shareLogoUrl) {
        this.shareLogoUrl = shareLogoUrl;
    }

    public String getAuthorizeLoginId() {
        return authorizeLoginId;
    }

    public void setAuthorizeLoginId(String authorizeLoginId) {
        this.authorizeLoginId = authorizeLoginId;
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public void setAuthorizeUrl(String authorizeUrl) {
        this.authorizeUrl = authorizeUrl;
    }

    public String getAuthorizeKey() {
        return authorizeKey;
    }

    public void setAuthorizeKey(String authorizeKey) {
        this.authorizeKey = authorizeKey;
    }

    public String getLoyaltyTip() {
        return loyaltyTip;
    }

    public void setLoyaltyTip(String loyaltyTip) {
        this.loyaltyTip = loyaltyTip;
    }

    /**
     * Compare with CATERING_SUPPORT or CATERING_NOT_SUPPORT; any other string matches neither.
     */
    public String getIsSupportCatering() {
        return isSupportCatering;
    }

    public void setIsSupportCatering(String isSupportCatering) {
        this.isSupportCatering = isSupportCatering;
    }

    public String getIsSupportCode() {
        return isSupportCode;
    }

    public void setIsSupportCode(String isSupportCode) {
        this.isSupportCode = isSupportCode;
    }

    /**
     * Slot getters are independent; pair each name with the URL of the same index, for example
     * getLinkName1 with getLinkUrl1.
     */
    public String getLinkName1() {
        return linkName1;
    }

    public void setLinkName1(String linkName1) {
        this.linkName1 = linkName1;
    }

    public String getLinkName2() {
        return linkName2;
    }

    public void setLinkName2(String linkName2) {
        this.linkName2 = linkName2;
    }

    public String getLinkName3() {
        return linkName3;
    }

    public void setLinkName3(String linkName3) {
        this.linkName3 = linkName3;
    }

    public String getLinkName4() {
        return linkName4;
    }

    public void setLinkName4(String linkName4) {
        this.linkName4 = linkName4;
    }

    public String getLinkName5() {
        return linkName5;
    }

    public void setLinkName5(String linkName5) {
        this.linkName5 = linkName5;
    }

    public String getLinkName6() {
        return linkName6;
    }

    public void setLinkName6(String linkName6) {
        this.linkName6 = linkName6;
    }

    public String getLinkUrl1() {
        return linkUrl1;
    }

    public void setLinkUrl1(String linkUrl1) {
        this.linkUrl1 = linkUrl1;
    }

    public String getLinkUrl2() {
        return linkUrl2;
    }

    public void setLinkUrl2(String linkUrl2) {
        this.linkUrl2 = linkUrl2;
    }

    public String getLinkUrl3() {
        return linkUrl3;
    }

    public void setLinkUrl3(String linkUrl3) {
        this.linkUrl3 = linkUrl3;
    }

    public String getLinkUrl4() {
        return linkUrl4;
    }

    public void setLinkUrl4(String linkUrl4) {
        this.linkUrl4 = linkUrl4;
    }

    public String getLinkUrl5() {
        return linkUrl5;
    }

    public void setLinkUrl5(String linkUrl5) {
        this.linkUrl5 = linkUrl5;
    }

    public String getLinkUrl6() {
        return linkUrl6;
    }

    public void setLinkUrl6(String linkUrl6) {
        this.linkUrl6 = linkUrl6;
    }

    /**
     * Returned as text: Integer.parseInt("5") gives 5, while a non-numeric or null value makes
     * parseInt throw NumberFormatException.
     */
    public String getMaxAuthorzieStoreNum() {
        return maxAuthorzieStoreNum;
    }

    public void setMaxAuthorzieStoreNum(String maxAuthorzieStoreNum) {
        this.maxAuthorzieStoreNum = maxAuthorzieStoreNum;
    }

    /**
     * Match with equals against the ORDER_FLOW_* constants; null or any other string matches none
     * of them.
     */
    public String getOrderFlow() {
        return orderFlow;
    }

    public void setOrderFlow(String orderFlow) {
        this.orderFlow = orderFlow;
    }

    /**
     * "1" matches SHOW_TIP_SUPPORT and "0" SHOW_TIP_NOT_SUPPORT; other values match neither.
     */
    public String getShowTip() {
        return showTip;
    }

    public void setShowTip(String showTip) {
        this.showTip = showTip;
    }

    /**
     * Compare with ARRIVED_WITH_POINT_SUPPORT or ARRIVED_WITH_POINT_NOT_SUPPORT by equals.
     */
    public String getArrivedWithPoint() {
        return arrivedWithPoint;
    }

    public void setArrivedWithPoint(String arrivedWithPoint) {
        this.arrivedWithPoint = arrivedWithPoint;
    }

    /**
     * Values other than REWARD_OPTIONS_CONVERSION_RATIO or REWARD_OPTIONS_REDEMPTION_COUPON match
     * neither code.
     */
    public String getRewardOptions() {
        return rewardOptions;
    }

    public void setRewardOptions(String rewardOptions) {
        this.rewardOptions = rewardOptions;
    }

    public String getAllowFamilyMember() {
        return allowFamilyMember;
    }

    public void setAllowFamilyMember(String allowFamilyMember) {
        this.allowFamilyMember = allowFamilyMember;
    }

    /**
     * A count kept as text; parse it before comparing, since "10" sorts before "9" as a String.
     */
    public String getMaxNumOfFamilyMember() {
        return maxNumOfFamilyMember;
    }

    public void setMaxNumOfFamilyMember(String maxNumOfFamilyMember) {
        this.maxNumOfFamilyMember = maxNumOfFamilyMember;
    }

    public String getGuidingTextOfHBC() {
        return guidingTextOfHBC;
    }

    public void setGuidingTextOfHBC(String guidingTextOfHBC) {
        this.guidingTextOfHBC = guidingTextOfHBC;
    }

    public String getHelpTextOfHBC() {
        return helpTextOfHBC;
    }

    public void setHelpTextOfHBC(String helpTextOfHBC) {
        this.helpTextOfHBC = helpTextOfHBC;
    }

    /**
     * Only the PAY_TYPE_* constants give this value its meaning; a "1" here is not the "1" of any
     * other group.
     */
    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }
}
