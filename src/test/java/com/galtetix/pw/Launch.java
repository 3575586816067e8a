package com.galtetix.pw;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// The program's start in its host (README): Android, here Robolectric, launches MainActivity with
// Play's billing bound to its stand-in; then the calls Unity's scripts make. Logs show what reaches Unity.
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> c = MainActivityTest.start(new PlayBillingStandIn());
		MainActivity a = c.get();
		MainActivityTest.await(() -> MainActivityTest.logged("PlayBilling", "getPurchases"));
		a.SendUUID();
		a.Test001();
		a.ShowToast();
		shadowOf(getMainLooper()).idle();
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		a.RequestCashItem("com.galtetix.pw.iap001");
		shadowOf(getMainLooper()).idle();
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		c.pause().stop().destroy();
	}
}
