/*
 * Holds the item details and owned purchases that queryInventory fills, each keyed by SKU, so only
 * one entry per SKU is kept. A lookup gives null for a SKU that is not present, and
 * getAllPurchases returns a new list on each call.
 */
package com.brivolix.app_genie.iap_utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The items' details and the user's purchases, by SKU.
 */
public final class Inventory {
	final Hashtable<String, SkuDetails> mSkuMap = new Hashtable<String, SkuDetails>();
	final Hashtable<String, Purchase> mPurchaseMap = new Hashtable<String, Purchase>();

	public final SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
	public final Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
	public final List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(mPurchaseMap.values()); }
}
