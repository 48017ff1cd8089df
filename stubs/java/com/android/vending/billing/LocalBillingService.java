// Stand-in for the Play Store's billing service: a local binder that answers as an unpaid user's
// Play Store does. It owns no purchases, gives SKU details for the SKUs listed in skus.json beside
// it, and gives a buy intent for the Play Store's purchase screen, which comes back cancelled.
// Register it for the bind intent (ACTION, package com.android.vending) as a phone has the Play Store.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalBillingService extends IInAppBillingService.Stub {
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	private final Context mContext;
	private final JSONArray mSkus;

	public LocalBillingService(Context context) {
		mContext = context;
		try (InputStream in = LocalBillingService.class.getResourceAsStream("skus.json")) {
			mSkus = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			throw new IllegalStateException("skus.json", e);
		}
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
		ArrayList<String> details = new ArrayList<String>();
		for (int i = 0; i < mSkus.length(); i++) {
			JSONObject sku = mSkus.optJSONObject(i);
			if (sku.optString("type").equals(type) && wanted.contains(sku.optString("productId")))
				details.add(sku.toString());
		}
		Bundle answer = response(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		Bundle answer = response(0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = response(0);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		return answer;
	}

	protected static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
