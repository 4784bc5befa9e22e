/*
 * Turns a parsed customer-profile response into ProfilesVO objects, and builds, sends and reads
 * three XML requests for stored payment profiles. AnalyzeCardList walks the children of the first
 * profile element in document order. It holds the customer-level fields in locals and copies them
 * into a new ProfilesVO each time it meets a paymentProfiles element. Each request method fills
 * its own $name$ placeholders with escaped values, then passes the string to
 * APIUtilities.prepareXml and APIUtilities.sendRequest, treating a non-null Document as success.
 * The transaction request also reads its result through analyzeTransactionId.
 */
package com.taltador.android.qis.util;

import android.content.Context;

import com.taltador.android.qis.vo.ProfilesVO;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomXmlUtils {
	
	/**
	 * 解析卡片的列表
	 */
	public static List<ProfilesVO> AnalyzeCardList(Element root) {
		
		List<ProfilesVO> reusltList = new ArrayList<ProfilesVO>();
		// Only the first profile element is read and only its direct children are scanned, so any
		// later profile elements contribute nothing.
		NodeList itemI =root.getElementsByTagName("profile").item(0).getChildNodes();
		
		Logg.e("itemI.length : "+itemI.getLength());
		
		// These locals carry the customer-level values forward. A paymentProfiles element copies
		// whatever has been seen so far, so a value that appears after it in the document is not
		// applied to that card.
		String customerProfileId = null;
		String merchantCustomerId =  null;
		String email =  null;
		String description = null;
		
		for(int j=0; j<itemI.getLength(); j++) {
			// get merchantCustomerId
			if(itemI.item(j).getNodeName().equals("merchantCustomerId")) {
				// merchantCustomerId, description and email use getTextContent, which joins all
				// descendant text, while customerProfileId below reads only its first child node's
				// value.
				merchantCustomerId = itemI.item(j).getTextContent();
			}else
			// get description
			if(itemI.item(j).getNodeName().equals("description")) {
				description = itemI.item(j).getTextContent();
			}
			else
			// get email	
			if(itemI.item(j).getNodeName().equals("email")) {
				email = itemI.item(j).getTextContent();
			}else
			// get customerProfileId
			if(itemI.item(j).getNodeName().equals("customerProfileId")) {
				customerProfileId = itemI.item(j).getChildNodes().item(0).getNodeValue();
				Logg.e(" customerProfileId : "+itemI.item(j).getChildNodes().item(0).getNodeValue());
			}
			
			// The element's first child decides whether it is treated as a nested block: that
			// child must itself have children, that is, be an element with content. Plain text
			// fields such as email, and any element whose first child is a whitespace text node,
			// are passed over here.
			if(itemI.item(j).hasChildNodes()) {
				/**第二级结点**/
				if(itemI.item(j).getChildNodes().item(0).hasChildNodes()) {
					NodeList itemII =itemI.item(j).getChildNodes();
					if(itemI.item(j).getNodeName().equals("paymentProfiles")) {
						// One ProfilesVO is made per paymentProfiles element, seeded with the
						// customer-level fields collected so far.
						ProfilesVO profilesVO = new ProfilesVO();
						// set the merchant customer id
						profilesVO.setMerchantCustomerId(merchantCustomerId);
						// set tHe user description
						profilesVO.setDescription(description);
						// set the email
						profilesVO.setEmail(email);
						// set the customer profiles id
						profilesVO.setCustomerProfileId(customerProfileId);
						Logg.e("itemII.length : "+itemII.getLength()+" name : "+itemI.item(j).getNodeName());
						for(int k=0; k<itemII.getLength(); k++) {
							/**第三级结点**/
							NodeList itemIII = itemII.item(k).getChildNodes();
							
							if(itemII.item(k).getNodeName().equals("billTo") 
							|| itemII.item(k).getNodeName().equals("payment")
							|| itemII.item(k).getNodeName().equals("customerPaymentProfileId")) {
								// customerPaymentProfileId holds plain text, so its first child
								// has no children and both field loops below are skipped for it;
								// its value is read after them.
								if(itemII.item(k).getChildNodes().item(0).hasChildNodes()) {
									
									// Scans the direct children of billTo or payment; only billTo
									// has the name and address children matched here.
									for(int i=0; i<itemIII.getLength(); i++) {
										Node node = itemIII.item(i);
										
										// An element with no text child makes item(0) null, and
										// the resulting exception is ignored, so that field stays
										// unset.
										try{
											if(node.getNodeName().equals("firstName")) {
												profilesVO.setFirstName(node.getChildNodes().item(0).getNodeValue());
											}else if(node.getNodeName().equals("lastName")) {
												profilesVO.setLastName(node.getChildNodes().item(0).getNodeValue());
											}else if(node.getNodeName().equals("address")) {
												profilesVO.setAddress(node.getChildNodes().item(0).getNodeValue());
											}else if(node.getNodeName().equals("city")) {
												profilesVO.setCity(node.getChildNodes().item(0).getNodeValue());
											}else if(node.getNodeName().equals("state")) {
												profilesVO.setState(node.getChildNodes().item(0).getNodeValue());
											}else if(node.getNodeName().equals("zip")) {
												profilesVO.setZip(node.getChildNodes().item(0).getNodeValue());
											}else if(node.getNodeName().equals("phoneNumber")) {
												profilesVO.setPhoneNumber(node.getChildNodes().item(0).getNodeValue());
											}
										}catch(Exception e) {
											
										}
										
									}
								
									// Goes one level deeper through the first child. For payment
									// that child is creditCard, whose children are cardNumber and
									// expirationDate. For billTo it is firstName, whose only child
									// is text, which matches nothing.
									NodeList itemIIII = itemII.item(k).getChildNodes().item(0).getChildNodes();
									Logg.e(" payment cardNumber : "+itemIIII.getLength()+" name : "+itemIIII.item(0).getNodeName());
									
									for(int i=0; i<itemIIII.getLength(); i++) {
										Node node = itemIIII.item(i);
										
										try{
											if(node.getNodeName().equals("cardNumber")) {
												profilesVO.setCardNumber(node.getChildNodes().item(0).getNodeValue());
											}else if(node.getNodeName().equals("expirationDate")) {
												profilesVO.setExpirationDate(node.getChildNodes().item(0).getNodeValue());
											}
										}catch(Exception e) {
											
										}
										
									}
								}
							
							
								if(itemII.item(k).getNodeName().equals("customerPaymentProfileId")) {
									Logg.e("customerPaymentProfileId is  : "+itemII.item(k).getChildNodes().item(0).getNodeValue());
									profilesVO.setCustomerPaymentProfileId(itemII.item(k).getChildNodes().item(0).getNodeValue());
								}
								
							}	
							
							// The object is added when the payment child is reached. Because the
							// list holds the same reference, a customerPaymentProfileId that
							// follows payment still reaches the added entry. A paymentProfiles
							// without a payment child adds nothing.
							if(itemII.item(k).getNodeName().equals("payment")) {
								reusltList.add(profilesVO);
							}
							
						}
						
					}else {
						Logg.e("other");
					}
				}					
			}
				
		}
		
		Logg.e("reusltList.size : "+reusltList.size());
		
		
		return reusltList;
	}
	
	/**
	 * Returns true whenever sendRequest yields a non-null Document; the content of the response is
	 * not inspected. String.replace changes every occurrence of a token, and each placeholder
	 * appears once in this template.
	 */
	public static boolean updateCustomerPaymentProfileRequest(Context context,ProfilesVO profilesVO) throws Exception{
		
		// Make an XML request:
		String xml = "$xmldecl$\r\n" +
		"<updateCustomerPaymentProfileRequest $xmlns$>" +
			"$merchauth$" +
			"<customerProfileId>$customerProfileId$</customerProfileId>" +
			"<paymentProfile>" +
				"<billTo>" +
					"<firstName>$firstName$</firstName>" + 
					"<lastName>$lastName$</lastName>" +
					"<address>$address$</address>" +
					"<city>$city$</city>" +
					"<state>$state$</state>" +
					"<zip>$zip$</zip>" +
					"<phoneNumber>$phoneNumber$</phoneNumber>" +
				"</billTo>" +
				"<payment>" +
					"<creditCard>" +
						"<cardNumber>$cardNumber$</cardNumber>" +
						"<expirationDate>$expirationDate$</expirationDate>" +
					"</creditCard>" +
				"</payment>" +
				"<customerPaymentProfileId>" +
					"$customerPaymentProfileId$" +
				"</customerPaymentProfileId>" +
			"</paymentProfile>" +
			"<validationMode>liveMode</validationMode>" +
		"</updateCustomerPaymentProfileRequest>";
		
		xml = xml.replace("$customerProfileId$", APIUtilities.escapeXml(profilesVO.getCustomerProfileId())); // customer profile ID
		xml = xml.replace("$customerPaymentProfileId$", APIUtilities.escapeXml(profilesVO.getCustomerPaymentProfileId())); // customer payment profile ID
		xml = xml.replace("$firstName$", APIUtilities.escapeXml(profilesVO.getFirstName()));
		xml = xml.replace("$lastName$", APIUtilities.escapeXml(profilesVO.getLastName()));
		xml = xml.replace("$address$", APIUtilities.escapeXml(profilesVO.getAddress()));
		xml = xml.replace("$city$", APIUtilities.escapeXml(profilesVO.getCity()));
		xml = xml.replace("$state$", APIUtilities.escapeXml(profilesVO.getState()));
		xml = xml.replace("$zip$", APIUtilities.escapeXml(profilesVO.getZip()));
		xml = xml.replace("$phoneNumber$", APIUtilities.escapeXml(profilesVO.getPhoneNumber()));
		xml = xml.replace("$cardNumber$", APIUtilities.escapeXml(profilesVO.getCardNumber()));
		xml = xml.replace("$expirationDate$", APIUtilities.escapeXml(profilesVO.getExpirationDate()));
		// Fill in the remaining placeholders:
		xml = APIUtilities.prepareXml(context, xml);
		// Send the request
		Document doc = APIUtilities.sendRequest(context, xml);
			
		return doc != null;
		
	}
	
	/**
	 * Sends only the two IDs and uses the same success rule as the update request: a non-null
	 * response Document.
	 */
	public static boolean deleteCustomerPaymentProfileRequest(Context context,String customerProfileId, String customerPaymentProfileId) throws Exception{
		
		// Make an XML request:
		String xml = "$xmldecl$\r\n" +
		"<deleteCustomerPaymentProfileRequest $xmlns$>" +
			"$merchauth$" +
			"<customerProfileId>$customerProfileId$</customerProfileId>" +
			"<customerPaymentProfileId>$customerPaymentProfileId$</customerPaymentProfileId>" +
		"</deleteCustomerPaymentProfileRequest>";
		
		xml = xml.replace("$customerProfileId$", APIUtilities.escapeXml(customerProfileId)); // customer profile ID
		xml = xml.replace("$customerPaymentProfileId$", APIUtilities.escapeXml(customerPaymentProfileId)); // customer payment profile ID
		
		// Fill in the remaining placeholders:
		xml = APIUtilities.prepareXml(context, xml);
		// Send the request
		Document doc = APIUtilities.sendRequest(context, xml);
			
		return doc != null;
		
	}
	
	/**
	 * payment is escaped and placed into amount with no numeric formatting here. A null response
	 * yields an empty string instead of a transaction ID, so callers can test for "".
	 */
	public static String createCustomerProfileTransactionRequest(Context context,String payment,String customerProfileId, String customerPaymentProfileId) throws Exception{
		
		// Make an XML request:
		String xml = "$xmldecl$\r\n" +
		"<createCustomerProfileTransactionRequest $xmlns$>" +
			"$merchauth$" +
			"<transaction>" +
				"<profileTransAuthCapture>" +
					"<amount>$amount$</amount>" +
					"<customerProfileId>$customerProfileId$</customerProfileId>" +
					"<customerPaymentProfileId>$customerPaymentProfileId$</customerPaymentProfileId>" +
				"</profileTransAuthCapture>" +
			"</transaction>" +
		"</createCustomerProfileTransactionRequest>";
		
		xml = xml.replace("$amount$", APIUtilities.escapeXml(payment)); // amount
		xml = xml.replace("$customerProfileId$", APIUtilities.escapeXml(customerProfileId)); // customer profile ID
		xml = xml.replace("$customerPaymentProfileId$", APIUtilities.escapeXml(customerPaymentProfileId)); // customer payment profile ID
		
		// Fill in the remaining placeholders:
		xml = APIUtilities.prepareXml(context, xml);
		// Send the request
		Document doc = APIUtilities.sendRequest(context, xml);
			
		return doc != null ? analyzeTransactionId(doc) : "";
		
	}
	
	/**
	 * 从 directResponse 中取出交易号（逗号分隔的第 7 项）
	 */
	private static String analyzeTransactionId(Document doc) {
		
		// Requires a directResponse element in the response whose first child is its text node.
		NodeList itemI =doc.getDocumentElement().getElementsByTagName("directResponse").item(0).getChildNodes();
		
		// split keeps empty fields between commas, so "1,,,,,,987" gives seven entries and index 6
		// is "987". A response with fewer than seven fields makes the index throw
		// ArrayIndexOutOfBoundsException.
		String[] directResponse = itemI.item(0).getNodeValue().split(",");
		
		String transactionId = directResponse[6];
		Logg.e("analyzeTransactionId . transactionId : "+transactionId);
		
		return transactionId;
	}
	
	
	static class Logg {

		static void e(String msg) {
		}

	}

}
