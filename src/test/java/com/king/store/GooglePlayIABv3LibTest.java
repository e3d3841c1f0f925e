/*
 * Tests GooglePlayIABv3Lib against BillingHost, which binds a billing service, makes signed
 * purchase data and drives the buy screen. Results come back only through lib.update, which
 * records calls in Engine. The engine helper polls update through BillingHost.await until a call
 * with the wanted name appears, then compares that call's arguments as a string. The second test
 * binds no service and checks the codes that setup and purchase then report.
 */
package com.king.store;

import static com.king.storemodule.billingutil.BillingHost.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.king.core.activityhelper.ActivityHelper;
import com.king.storemodule.billingutil.BillingHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIABv3LibTest {
	private Activity activity;
	private GooglePlayIABv3Lib lib;

	@Before
	public void setUp() {
		Engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHelper.getInstance().init(activity);
	}

	/**
	 * The lambda gives null until Engine has a call with this name, then that call's args through
	 * Arrays.deepToString, such as "[0, 0]".
	 */
	private String engine(final String name) throws InterruptedException {
		return await(() -> {
			lib.update();
			Engine.Call call = Engine.last(name);
			return call == null ? null : Arrays.deepToString(call.args);
		});
	}

	@Test
	public void storeCallsAnswerThroughUpdate() throws Exception {
		// Bound before the lib is built, so that setup finds the service; the next test skips this
		// and gets "[3, 3]".
		BillingHost.bindStore();
		lib = new GooglePlayIABv3Lib(7, BillingHost.publicKey());
		assertEquals("[0, 0]", engine("GooglePlayIABv3Lib.onSetupFinished"));

		lib.querySkuDetails(new String[] {"gold"});
		assertEquals("[0, [SkuDetails:{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"1.00 EUR\",\"title\":\"Gold\"}]]",
				engine("GooglePlayIABv3Lib.onQuerySkuDetailsFinished"));
		lib.queryPurchases();
		assertEquals("[0, []]", engine("GooglePlayIABv3Lib.onQueryPurchasesFinished"));

		lib.purchase("gold", "payload");
		// The purchase opens a buy screen; its result is handed back by hand through
		// onActivityResult.
		Activity buy = BillingHost.runBuyScreen(await(() -> BillingHost.buyScreen(activity)));
		ActivityHelper.getInstance().onActivityResult(20001, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
		assertEquals("[1, null]", engine("GooglePlayIABv3Lib.onPurchaseFinished"));

		Intent paid = BillingHost.paid("gold", true);
		lib.consume(paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE"));
		// substring(1, 2) takes the single character after "[", so "[8, …]" gives 8, and the rest
		// of the call is not compared.
		assertEquals(8, Integer.parseInt(engine("GooglePlayIABv3Lib.onConsumeFinished").substring(1, 2)));
		// Cleared so that Engine.last does not return the earlier onConsumeFinished straight away.
		Engine.clear();
		// Purchase data that cannot be parsed gives "[6, null]".
		lib.consume("{", "sig");
		assertEquals("[6, null]", engine("GooglePlayIABv3Lib.onConsumeFinished"));

		// The broadcast alone makes the lib report onPurchasesUpdated, with no arguments.
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		assertEquals("[]", engine("GooglePlayIABv3Lib.onPurchasesUpdated"));
		lib.destroy();
	}

	@Test
	public void setupWithoutBillingServiceGivesBillingUnavailable() throws Exception {
		lib = new GooglePlayIABv3Lib(7, "key");
		assertEquals("[3, 3]", engine("GooglePlayIABv3Lib.onSetupFinished"));
		lib.purchase("gold", "payload");
		assertEquals("[6, null]", engine("GooglePlayIABv3Lib.onPurchaseFinished"));
	}
}
