/*
 * Connects to the Play Store billing service, then answers item and purchase queries and runs one
 * purchase at a time. startSetup must come first: it binds the service into mService, which every
 * other call uses, and a disconnect sets it back to null. launchPurchaseFlow keeps the listener in
 * mPurchaseListener and opens the Play Store's buy screen; the hosting activity must pass its
 * results to handleActivityResult, which gives the listener the outcome and forgets it. Codes of 0
 * and above come from the service, and the negative IABHELPER codes are the helper's own.
 */
package com.brivolix.app_genie.iap_utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing, API version 3: binds the Play Store's billing service, queries items
 * and purchases, and runs a purchase through the Play Store's buy intent.
 */
public final class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_SETUP_FAILED = -1010;
	/**
	 * handleActivityResult matches this code to tell the buy screen's result apart from the
	 * activity's other results.
	 */
	static final int PURCHASE_REQUEST_CODE = 10001;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	final Context mContext;
	/**
	 * volatile because the connection callbacks set it while queryInventory may read it on another
	 * thread.
	 */
	volatile IInAppBillingService mService;
	/**
	 * Only one purchase is tracked, so a second launch before the first result replaces this
	 * listener.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext();
	}

	/** Binds the Play Store's billing service; the listener hears whether that worked. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setting the package means only the Play Store's service can answer this bind.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				// asInterface gives null only for a null binder, which is reported as
				// IABHELPER_SETUP_FAILED.
				listener.onIabSetupFinished(new IabResult(mService != null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_SETUP_FAILED, null));
			}
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// false means no service matched, so the listener runs before startSetup returns.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(IABHELPER_SETUP_FAILED, "Billing service unavailable on device."));
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, OnIabPurchaseFinishedListener listener, String developerPayload) {
		try {
			// If setup never connected, mService is null and the call ends in the catch with
			// IABHELPER_SEND_INTENT_FAILED.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, developerPayload);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Log.e("genie", "IabHelper.launchPurchaseFlow(): " + e);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/** True when the result was our purchase's; the purchase listener then hears how it ended. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, or no purchase pending, are left for the activity to handle itself.
		if (requestCode != PURCHASE_REQUEST_CODE || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener is called, so a repeated result for the same request is
		// ignored.
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK, and a null data intent counts as a bad
		// response.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
			// A failure that still carries code 0 is reported as IABHELPER_BAD_RESPONSE, so the
			// listener never sees 0 on failure; RESULT_OK with response 7 reports 7.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Problem purchasing item."), null);
			return true;
		}
		try {
			// Purchase data that fails to parse is reported as IABHELPER_BAD_RESPONSE with no
			// purchase.
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/** Blocks: call it off the main thread. */
	public Inventory queryInventory(List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
		// Checked first, so an unconnected helper fails with IABHELPER_SETUP_FAILED instead of a
		// remote-exception code.
		if (mService == null) throw new IabException(IABHELPER_SETUP_FAILED, "Billing service not connected.");
		Inventory inv = new Inventory();
		try {
			// Purchases and details for both item types all go into the one inventory, keyed by
			// SKU.
			queryPurchases(inv, "inapp");
			querySkuDetails(inv, "inapp", moreItemSkus);
			queryPurchases(inv, "subs");
			querySkuDetails(inv, "subs", moreSubsSkus);
		} catch (IabException e) {
			throw e;
		} catch (Exception e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
		}
		return inv;
	}

	private void queryPurchases(Inventory inv, String itemType) throws Exception {
		// The continuation token is null, so only the list in this first reply is read.
		Bundle owned = mService.getPurchases(3, mContext.getPackageName(), itemType, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, "Error querying owned items");
		for (String purchaseData : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
			Purchase purchase = new Purchase(purchaseData);
			inv.mPurchaseMap.put(purchase.getSku(), purchase);
		}
	}

	private void querySkuDetails(Inventory inv, String itemType, List<String> skus) throws Exception {
		// Null or empty SKU lists make no request at all.
		if (skus == null || skus.isEmpty()) return;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), itemType, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, "Error querying item details");
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails d = new SkuDetails(json);
			inv.mSkuMap.put(d.mSku, d);
		}
	}

	/**
	 * Listed service codes and the helper's negative codes have fixed texts; any other code, for
	 * example 2, gives "Unknown response: 2".
	 */
	public static String getResponseDesc(int code) {
		switch (code) {
		case 0: return "OK";
		case 1: return "User Canceled";
		case 3: return "Billing Unavailable";
		case 4: return "Item unavailable";
		case 5: return "Developer Error";
		case 6: return "Error";
		case 7: return "Item Already Owned";
		case 8: return "Item not owned";
		case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during initialization";
		case IABHELPER_BAD_RESPONSE: return "Bad response received";
		case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
		case IABHELPER_USER_CANCELLED: return "User cancelled";
		case IABHELPER_SETUP_FAILED: return "Setup failed";
		default: return "Unknown response: " + code;
		}
	}
}
