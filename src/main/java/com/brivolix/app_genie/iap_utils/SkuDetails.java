/*
 * Reads one item's details JSON into final fields and throws JSONException when the text is not a
 * JSON object. A missing field becomes an empty string through optString. querySkuDetails stores
 * each one by mSku, its productId.
 */
package com.brivolix.app_genie.iap_utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item's details as the billing service gives them in its DETAILS_LIST.
 */
public final class SkuDetails {
	final String mSku, mType, mPrice, mTitle, mDescription;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public final String getType() { return mType; }
	public final String getPrice() { return mPrice; }
	public final String getTitle() { return mTitle; }
	public final String getDescription() { return mDescription; }
}
