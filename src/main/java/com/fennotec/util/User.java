/*
 * Carries the uid, server id and price read from a JSON payload string, and writes them back as
 * JSON under the same three keys.
 */
package com.fennotec.util;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

	String uid;
	String serverId;
	String price;
	static final String UID = "uid";
	static final String SERVER_ID = "server_id";
	static final String PRICE = "price";
	
	public User(){
		
	}
	
	/**
	 * optString gives an empty string for an absent key, so only text that is not valid JSON makes
	 * this constructor throw.
	 */
	public User(String developerPayload) throws JSONException{
		JSONObject jsonObj = new JSONObject(developerPayload);
		setUid(jsonObj.optString(UID));
		setServerId(jsonObj.optString(SERVER_ID));
        setPrice(jsonObj.optString(PRICE));
	}
		
    public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	@Override
	public String toString(){
		// Any failure is logged and makes the result null.
		try {
			JSONObject jObject = new JSONObject();
			jObject.put(UID, uid);
			jObject.put(SERVER_ID, serverId);
			jObject.put(PRICE, price);
			return jObject.toString();
		} catch (Exception e) {
			GooglePayUtil.logD("User toString error");
		}
		return null;
	}
}
