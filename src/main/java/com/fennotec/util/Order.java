/*
 * Holds one order as plain string fields and converts it to and from a flat JSON object. The
 * String constructor reads seven keys, and toJsonObject, which toString wraps, writes the same
 * seven. When all seven fields are set, a string from toString parses back into the same values.
 * The purchaseData field is reached only through its getter and setter and takes no part in either
 * conversion.
 */
package com.fennotec.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Order{

	
	String orderId;
	
	/**
	 * Read and written through getContent and setContent, and stored under the purchase_info key.
	 */
	String purchaseInfo;
	
	String orderState;
	
	String uid;
	
	String region;
	
	Purchase purchaseData;
	
	String signature;
	
	String price;
	
	public static final String PURCHASE_INFO = "purchase_info";
	public static final String PURCHASE_DATA = "purchaseInfo";
	public static final String ORDER_ID = "order_id";
	public static final String ORDER_STATE = "orderState";
	public static final String UID = "uid";
	public static final String REGION = "region";
	public static final String SIGNATURE = "sign";
	public static final String PRICE = "price";
	
	public Order(){
		
	}
	
	/**
	 * getString throws on the first absent key, so fields set before it keep their values and
	 * later ones stay null. For example, a message without region sets only orderState and uid.
	 * The exception is printed, not rethrown, so the caller gets a partly filled object rather
	 * than an error.
	 */
	public Order(String orderMsg){
		
		
		try {
			JSONObject jObject = new JSONObject(orderMsg);
			this.setOrderState(jObject.getString(ORDER_STATE));
			this.setUid(jObject.getString(UID));
			this.setRegion(jObject.getString(REGION));
			this.setContent(jObject.getString(PURCHASE_INFO));
			this.setSignature(jObject.getString(SIGNATURE));
			this.setPrice(jObject.getString(PRICE));
			this.setOrderId(jObject.getString(ORDER_ID));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	
	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getContent() {
		return purchaseInfo;
	}

	public void setContent(String content) {
		this.purchaseInfo = content;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderState() {
		return orderState;
	}

	public void setOrderState(String orderState) {
		this.orderState = orderState;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getRegion() {
		return region;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}

	public Purchase getPurchaseData() {
		return purchaseData;
	}

	public void setPurchaseData(Purchase purchaseData) {
		this.purchaseData = purchaseData;
	}
	
	
	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	
	@Override
	public String toString(){
		JSONObject jObject = toJsonObject();
		if(jObject == null)
			return null;
		else
			return jObject.toString();
	}
	
	/**
	 * Returns null instead of a partial object when a put fails, and toString then returns null
	 * too.
	 */
	public JSONObject toJsonObject() {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject();
			jobj.put(ORDER_ID, orderId);
			jobj.put(ORDER_STATE, orderState);
			jobj.put(PURCHASE_INFO, purchaseInfo);
			jobj.put(UID, uid);
			jobj.put(REGION, region);
			jobj.put(SIGNATURE, signature);
			jobj.put(PRICE, price);
		} catch (JSONException e) {
			e.printStackTrace();
			jobj = null;
		}
		return jobj;
	}

}
