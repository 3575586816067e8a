/*
 * Parses Play's purchase JSON once, in the constructor. A missing productId or purchaseToken
 * throws JSONException, while a missing developerPayload becomes an empty string.
 */
package com.galtetix.pw.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as Play's INAPP_PURCHASE_DATA JSON gives it.
public class Purchase {
	String mSku;
	String mToken;
	String mDeveloperPayload;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
