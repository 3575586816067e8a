package com.galtetix.pw.util;

import java.util.HashMap;
import java.util.Map;

// The owned items whose signature verified, by SKU.
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}
}
