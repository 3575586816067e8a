// Stand-in for Google Play's billing service (not rebuilt). It answers unpaid: billing supported,
// nothing owned, a buy is "user canceled". Only a test's own call sets buyIntent or owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	public PendingIntent buyIntent;
	// purchase token -> { INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE }
	public final Map<String, String[]> owned = new LinkedHashMap<>();
	public final List<String> consumed = new ArrayList<>();

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		Log.i("PlayBilling", "isBillingSupported(" + apiVersion + ", " + packageName + ", " + type + ")");
		return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
	}

	/**
	 * The SKU, type and payload are ignored, and only buyIntent decides the reply.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Log.i("PlayBilling", "getBuyIntent(" + sku + ")");
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", buyIntent == null ? 1 : 0);
		b.putParcelable("BUY_INTENT", buyIntent);
		return b;
	}

	/**
	 * Type and continuationToken are ignored and every owned entry comes back at once, where Play
	 * filters by type and may page.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Log.i("PlayBilling", "getPurchases(" + type + ")");
		ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] p : owned.values()) {
			data.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		Log.i("PlayBilling", "consumePurchase(" + purchaseToken + ")");
		if (owned.remove(purchaseToken) == null) return 8;
		consumed.add(purchaseToken);
		return 0;
	}
}
