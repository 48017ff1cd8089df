/*
 * Reads one purchase's JSON into final fields and throws JSONException only when the text is not a
 * JSON object. A missing field reads as an empty string or 0, through optString and optInt.
 * IabHelper keys purchases by the productId held in mSku.
 */
package com.brivolix.app_genie.iap_utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service gives it in INAPP_PURCHASE_DATA.
 */
public final class Purchase {
	final String mOrderId, mSku, mDeveloperPayload;
	final int mPurchaseState;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
	}

	public final String getOrderId() { return mOrderId; }
	public final String getSku() { return mSku; }
	public final int getPurchaseState() { return mPurchaseState; }
	public final String getDeveloperPayload() { return mDeveloperPayload; }
}
