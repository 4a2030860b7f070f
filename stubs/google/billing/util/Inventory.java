/*
 * STAND-IN for the in-app billing helper's inventory (google.billing.util): the stand-in billing
 * never leaves a purchase unconsumed, so it is always empty.
 */
package google.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	/**
	 * Nothing fills it here, unlike the helper's query.
	 */
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
