package com.king.googleiab;

import static com.king.storemodule.billingutil.BillingHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.king.hero.rpg.tactics.LauncherActivity;
import com.king.storemodule.billingutil.BillingHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import standin.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppBillingTest {
	private static final String PKG = "com.king.hero.rpg.tactics";
	private Activity activity;
	private GoogleInAppBilling billing;

	@Before
	public void setUp() {
		Engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		billing = new GoogleInAppBilling(activity);
	}

	/**
	 * Blocks until a call with this name has been recorded, then returns its arguments; if several
	 * were made, the last one wins.
	 */
	private Object[] engine(String name) throws InterruptedException {
		return await(() -> Engine.last(name)).args;
	}

	/**
	 * connect must return true, and the service connection then arrives on the main looper, so the
	 * looper is idled before any request can reach the store.
	 */
	private void connect() throws InterruptedException {
		assertTrue(billing.connect());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void skuDetailsAreAskedInBatchesOf20AndMerged() throws Exception {
		InAppBillingService store = BillingHost.bindStore();
		ArrayList<String> skus = new ArrayList<String>();
		// 45 SKUs force three requests of 20, 20 and 5; the merged list must still hold all 45 in
		// order, so entry 44 is sku44.
		for (int i = 0; i < 45; i++) {
			skus.add("sku" + i);
			store.putSku("inapp", "sku" + i, i + " EUR", "Item " + i);
		}
		connect();
		billing.getSkuDetails(3, PKG, "inapp", skus, 5L);
		Object[] args = engine("GoogleInAppBilling.onGetSkuDetails");
		Bundle bundle = (Bundle) args[1];
		assertNull(args[0]);
		assertEquals(0, bundle.getInt("RESPONSE_CODE"));
		assertEquals(45, bundle.getStringArrayList("DETAILS_LIST").size());
		assertTrue(bundle.getStringArrayList("DETAILS_LIST").get(44).contains("sku44"));
		// The request tag 5L is echoed back unchanged as the third argument.
		assertEquals(5L, args[2]);
	}

	@Test
	public void unpaidPurchaseComesBackThroughTheGamesActivityResult() throws Exception {
		// Purchase results come back through this activity's onActivityResult, so billing is
		// rebuilt on it instead of on the plain activity from setUp.
		LauncherActivity game = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		billing = new GoogleInAppBilling(game);
		BillingHost.bindStore();
		connect();
		// An SKU the store does not know fails before any buy screen opens, and is reported as
		// cancelled with code 4.
		billing.purchase(3, PKG, "unknown", "inapp", "payload");
		Object[] args = engine("GoogleInAppBilling.onPurchaseResult");
		assertEquals(Activity.RESULT_CANCELED, args[1]);
		assertEquals(4, ((Intent) args[2]).getIntExtra("RESPONSE_CODE", -1));

		Engine.clear();
		billing.purchase(3, PKG, "gold", "inapp", "payload");
		ShadowActivity.IntentForResult started = await(() -> BillingHost.buyScreen(game));
		Activity buy = BillingHost.runBuyScreen(started);
		// A result for an unrelated request on the same activity must not be taken as the purchase
		// result.
		game.startActivityForResult(new Intent("other"), 1);
		shadowOf(game).receiveResult(new Intent("other"), Activity.RESULT_OK, new Intent());
		assertNull(Engine.last("GoogleInAppBilling.onPurchaseResult"));
		// Handing back the buy screen's own result delivers it, and here the buy screen ends
		// cancelled with code 1.
		shadowOf(game).receiveResult(started.intent, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
		args = Engine.last("GoogleInAppBilling.onPurchaseResult").args;
		assertNull(args[0]);
		assertEquals(Activity.RESULT_CANCELED, args[1]);
		assertEquals(1, ((Intent) args[2]).getIntExtra("RESPONSE_CODE", -1));

		// A response code stored as a long is still read back as the int 7, and a null data intent
		// puts an error in the first argument.
		GoogleInAppBilling.onActivityResult(32749, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7L));
		assertEquals(7, ((Intent) Engine.last("GoogleInAppBilling.onPurchaseResult").args[2]).getIntExtra("RESPONSE_CODE", -1));
		GoogleInAppBilling.onActivityResult(32749, Activity.RESULT_OK, null);
		assertNotNull(Engine.last("GoogleInAppBilling.onPurchaseResult").args[0]);
	}

	@Test
	public void consumeAndPurchasesAskTheStore() throws Exception {
		BillingHost.bindStore();
		connect();
		// Consuming a token the bound store was never given reports code 8, with the tag 9 echoed.
		billing.consumePurchase(3, PKG, "token", 9L);
		assertEquals("[null, 8, 9]", java.util.Arrays.toString(engine("GoogleInAppBilling.onConsumePurchase")));
		// Nothing was bought, so the owned list comes back present but empty, with code 0.
		billing.getPurchases(3, PKG, "inapp", "", 10L);
		Bundle owned = (Bundle) engine("GoogleInAppBilling.onGetPurchases")[1];
		assertEquals(0, owned.getInt("RESPONSE_CODE"));
		assertTrue(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void withoutServiceEveryCallGivesServiceUnavailable() throws Exception {
		BillingHost.bindStore();
		connect();
		// After disconnect, each of the four calls answers with code 2 through its usual callback
		// instead of reaching the store.
		billing.disconnect();
		billing.getSkuDetails(3, PKG, "inapp", new ArrayList<String>(), 1L);
		billing.getPurchases(3, PKG, "inapp", "", 2L);
		billing.consumePurchase(3, PKG, "token", 3L);
		billing.purchase(3, PKG, "gold", "inapp", "payload");
		assertEquals(2, ((Bundle) engine("GoogleInAppBilling.onGetSkuDetails")[1]).getInt("RESPONSE_CODE"));
		assertEquals(2, ((Bundle) engine("GoogleInAppBilling.onGetPurchases")[1]).getInt("RESPONSE_CODE"));
		assertEquals(2, engine("GoogleInAppBilling.onConsumePurchase")[1]);
		assertEquals(2, ((Intent) engine("GoogleInAppBilling.onPurchaseResult")[2]).getIntExtra("RESPONSE_CODE", -1));
	}
}
