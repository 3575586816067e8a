/*
 * Binds Play's billing service, checks that v3 in-app billing is supported, and then runs
 * purchases, inventory queries and consumes against it. startSetup must report success before the
 * other calls, because checkSetup throws until the connection callback sets mSetupDone. A purchase
 * runs in two steps. launchPurchaseFlow stores the request code and listener and starts Play's buy
 * screen. handleActivityResult then reads the returned data, checks its signature with verify and
 * reports once. Inventory and consume calls run on a new thread and post their result back to the
 * main looper, and dispose unbinds and clears the setup.
 */
package com.galtetix.pw.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// Google Play in-app billing (v3): binds Play's billing service and runs its calls for MainActivity.
public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// what the last purchase result carried, for Unity to check with the server
	public String _PurchaseData;
	public String _Signature;

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mSetupDone;
	/**
	 * The threads of queryInventoryAsync and consumeAsync post their listener calls through this
	 * handler, so those listeners run on the main thread.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper());
	int mRequestCode;
	/**
	 * This is set only after Play returns a usable buy response, and handleActivityResult clears
	 * it so that each purchase reports once.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// A call that throws is treated as response 6, so the listener still hears of
					// a failed setup.
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (Exception e) {
					response = 6;
				}
				mSetupDone = response == 0;
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported."));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When the bind cannot start, the listener gets response 3 at once and no connection is
		// kept, so dispose has nothing to unbind. Otherwise the answer arrives later in
		// onServiceConnected.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mSetupDone = false;
	}

	void checkSetup() {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetup();
		try {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			if (response != 0) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			// These are stored only after a zero response, so a refused getBuyIntent never leaves
			// a listener waiting for an activity result.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// A throwing service or a missing BUY_INTENT ends here as -1001, because
			// getIntentSender on a null PendingIntent throws.
			listener.onIabPurchaseFinished(new IabResult(-1001, "Failed to send intent: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// For example, request code 1 with no purchase pending returns false, so the caller can
		// handle that result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before any callback, so a repeated result for the same code
		// returns false.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(-1002, "Null data in IAB result."), null);
			return true;
		}
		// A missing RESPONSE_CODE reads as 0, which leaves resultCode and the signature to decide.
		int response = data.getIntExtra("RESPONSE_CODE", 0);
		_PurchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		_Signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode != Activity.RESULT_OK || response != 0) {
			// A cancelled screen whose response is 0 is reported as 1, so it never counts as
			// success, while RESULT_OK with response 5 reports 5.
			listener.onIabPurchaseFinished(new IabResult(response != 0 ? response : 1, "Purchase not completed."), null);
		} else if (!verify(_PurchaseData, _Signature)) {
			listener.onIabPurchaseFinished(new IabResult(-1003, "Signature verification failed."), null);
		} else {
			try {
				// Purchase throws when productId or purchaseToken is absent, and that case is
				// reported as -1002.
				listener.onIabPurchaseFinished(new IabResult(0, "Success."), new Purchase(_PurchaseData));
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(-1002, "Bad purchase data: " + e), null);
			}
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetup();
		new Thread(() -> {
			Inventory inv = new Inventory();
			IabResult result;
			try {
				// A null continuation token asks for the first batch, and no later batch is
				// requested.
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
				int response = owned.getInt("RESPONSE_CODE");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The response is tested before the lists, so the lists are not read when it is
				// non-zero. Data and signatures are paired by index, and a later entry with the
				// same SKU replaces an earlier one.
				for (int i = 0; response == 0 && i < data.size(); i++) {
					if (!verify(data.get(i), signatures.get(i))) continue;
					Purchase p = new Purchase(data.get(i));
					inv.mPurchaseMap.put(p.getSku(), p);
				}
				result = new IabResult(response, "Inventory refresh.");
			} catch (Exception e) {
				// An exception, such as bad JSON in a verified entry, reports -1001, but the
				// partly filled inv is still posted.
				result = new IabResult(-1001, "Inventory refresh failed: " + e);
			}
			IabResult finalResult = result;
			mMainHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inv));
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetup();
		new Thread(() -> {
			IabResult result;
			try {
				// Only the token is sent, and a non-zero answer from Play, for example for a token
				// already consumed, is passed on unchanged.
				int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
				result = new IabResult(response, "Consume " + purchase.getSku());
			} catch (Exception e) {
				result = new IabResult(-1001, "Consume failed: " + e);
			}
			IabResult finalResult = result;
			mMainHandler.post(() -> listener.onConsumeFinished(purchase, finalResult));
		}).start();
	}

	// SHA1withRSA over the purchase data, with the app's X.509 public key
	boolean verify(String data, String signature) {
		try {
			// The key is decoded and parsed on every call. A null argument, bad Base64, a bad key
			// or a mismatching signature all end as false.
			byte[] key = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			sig.update(data.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
