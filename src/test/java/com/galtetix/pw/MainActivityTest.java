package com.galtetix.pw;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.billing.PlayBillingStandIn;
import com.galtetix.pw.util.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	PlayBillingStandIn play = new PlayBillingStandIn();

	// the host's part: Play's billing service is bound for com.android.vending, then Android starts MainActivity
	static ActivityController<MainActivity> start(PlayBillingStandIn play) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "PlayBilling"), play);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// This polls up to 300 times with 10 ms sleeps, about 3 seconds, and idles the main looper
		// on each pass so that posted callbacks run. The final assert fails the test once time
		// runs out.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static boolean logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(msg));
	}

	@Test
	public void startSetsUpBillingAndAsksForInventory() throws Exception {
		MainActivity a = start(play).get();
		assertEquals("com.galtetix.pw", a.getPackageName());
		await(() -> logged("PlayBilling", "getPurchases(inapp)"));
		assertTrue(logged("My Log", "Setup finished."));
		assertFalse(logged("My Log", "Problem setting up"));
	}

	@Test
	public void startWithoutPlayServiceCompletes() {
		// bindService now returns false, so IabHelper reports response 3 at once.
		// IllegalStateException is what checkSetup throws when setup has not succeeded.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(logged("My Log", "Problem setting up in-app billing"));
		assertTrue(logged("My Log", "Setup Err = java.lang.IllegalStateException"));
	}

	@Test
	public void unpaidBuyIsCanceled() {
		MainActivity a = start(play).get();
		a.RequestCashItem("com.galtetix.pw.iap001");
		shadowOf(getMainLooper()).idle();
		assertEquals("Purchase canceled", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}

	@Test
	public void boughtItemWithUnverifiedSignatureIsRefused() {
		Context app = RuntimeEnvironment.getApplication();
		// A non-null buyIntent makes getBuyIntent answer 0, so the buy screen is started and its
		// result can be fed back below.
		play.buyIntent = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		MainActivity a = start(play).get();
		a.RequestCashItem("com.galtetix.pw.iap001");
		Intent buy = shadowOf(a).getNextStartedActivityForResult().intent;
		String data = "{\"productId\":\"com.galtetix.pw.iap001\",\"purchaseToken\":\"t1\"}";
		// The signature does not verify against data, so handleActivityResult reports -1003, yet
		// _PurchaseData is still stored.
		shadowOf(a).receiveResult(buy, Activity.RESULT_OK, new Intent()
				.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
		shadowOf(getMainLooper()).idle();
		assertEquals(data, a.mHelper._PurchaseData);
		assertEquals("Purchase canceled", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
		assertTrue(play.consumed.isEmpty());
	}

	@Test
	public void billingRules() throws Exception {
		MainActivity a = start(play).get();
		// No purchase is pending, so any request code gives false.
		assertFalse(a.mHelper.handleActivityResult(1, Activity.RESULT_OK, new Intent()));
		play.owned.put("t1", new String[] {"{}", ""});
		Purchase p = new Purchase("{\"productId\":\"com.galtetix.pw.iap002\",\"purchaseToken\":\"t1\"}");
		a.mHelper.consumeAsync(p, a.mConsumeFinishedListener);
		await(() -> play.consumed.contains("t1"));
		assertNull(ShadowToast.getTextOfLatestToast());
		a.mHelper.consumeAsync(p, a.mConsumeFinishedListener); // consumed already: Play refuses it
		await(() -> "Purchase canceled".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sendUUIDSendsTheDeviceId() {
		MainActivity a = start(play).get();
		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSimSerialNumber("8982");
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		a.SendUUID();
		// Only the device id changes, and the second message must differ from the first, so the id
		// is derived again on each call.
		shadowOf(tm).setDeviceId("356938035643810");
		a.SendUUID();
		// The device id hash fills the high 32 bits and is ORed with the SIM serial's int hash,
		// which is sign-extended first. The low long is the hash of ANDROID_ID plus the suffix.
		String id = new UUID((long) "356938035643809".hashCode() << 32 | "8982".hashCode(),
				"9774d56d682e549cpocketworld".hashCode()).toString();
		assertEquals("AndroidManager.SetUUID(" + id + ")", ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertNotEquals(ShadowLog.getLogsForTag("Unity").get(0).msg, ShadowLog.getLogsForTag("Unity").get(1).msg);
	}

	@Test
	public void test001SendsTest02() {
		start(play).get().Test001();
		assertTrue(logged("Unity", "AndroidManager.Test02()"));
	}

	@Test
	public void handlerToastsAndSendsToUnity() {
		MainActivity a = start(play).get();
		a.ShowToast();
		shadowOf(getMainLooper()).idle();
		assertEquals("zzzzzzzz", ShadowToast.getTextOfLatestToast());
		// Going by the asserts below, 4 shows the UUID toast and 14 forwards its string unchanged
		// to CallbackProvideContent.
		a.SendHandler(4, "abc");
		a.SendHandler(14, "com.galtetix.pw.iap001$sig$data");
		shadowOf(getMainLooper()).idle();
		assertEquals("My UUID is abc", ShadowToast.getTextOfLatestToast());
		assertTrue(logged("Unity", "AndroidManager.CallbackProvideContent(com.galtetix.pw.iap001$sig$data)"));
	}

	@Test
	public void destroyUnbindsBilling() {
		ActivityController<MainActivity> c = start(play);
		c.pause().stop().destroy();
		// After destroy, exactly one connection has been unbound and mHelper is null.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertNull(c.get().mHelper);
	}
}
