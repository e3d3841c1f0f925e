/*
 * Runs GooglePlayIABv3Lib against the billing service that BillingHost binds, whose catalogue
 * lists gold as inapp and vip as subs, and checks the calls the lib makes into the engine. Work
 * finishes on other threads and reaches the engine only through update(), so every check polls
 * with engine(). Engine keeps its calls across tests, which is why the tests clear it. Paying is
 * simulated by handing a signed store answer to ActivityHelper.onActivityResult.
 */
package com.king.storemodule;

import static com.king.storemodule.billingutil.BillingHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.king.core.activityhelper.ActivityHelper;
import com.king.storemodule.billingutil.BillingHost;
import com.king.storemodule.billingutil.Purchase;
import com.king.storemodule.billingutil.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import standin.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayIABv3LibTest {
	private Activity activity;
	private GooglePlayIABv3Lib lib;

	@Before
	public void setUp() throws Exception {
		// Engine's record is static, so without this, Engine.last could find calls left over from
		// an earlier test.
		Engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHelper.getInstance().init(activity);
		// Bound first so that the setup the new lib runs can connect; setup reports [0, 0], and
		// that call is then cleared.
		BillingHost.bindStore();
		lib = new GooglePlayIABv3Lib(42, BillingHost.publicKey());
		assertEquals("[0, 0]", Arrays.toString(engine("GooglePlayIABv3Lib.onSetupFinished")));
		Engine.clear();
	}

	/** Waits for the engine to receive the named call, delivered by update(). */
	private Object[] engine(final String name) throws InterruptedException {
		// Polls through BillingHost.await: each try idles the main looper, calls update() to
		// deliver pending results, and looks for the latest call of that name. A null keeps it
		// waiting, for up to 1000 tries about 10 ms apart, before an AssertionError.
		return await(() -> {
			lib.update();
			Engine.Call call = Engine.last(name);
			return call == null ? null : call.args;
		});
	}

	@Test
	public void querySkuDetailsGivesInappAndSubsFromCatalogue() throws Exception {
		// unknown is not in the catalogue and is left out, so two details come back: gold first,
		// then vip.
		lib.querySkuDetails(new String[] {"gold", "vip", "unknown"});
		Object[] args = engine("GooglePlayIABv3Lib.onQuerySkuDetailsFinished");
		assertEquals(0, args[0]);
		SkuDetails[] details = (SkuDetails[]) args[1];
		assertEquals(2, details.length);
		assertEquals("gold inapp 1.00 EUR", details[0].getSku() + " " + details[0].getItemType() + " " + details[0].getPrice());
		assertEquals("vip subs", details[1].getSku() + " " + details[1].getItemType());
	}

	@Test
	public void queryPurchasesFindsNothingOwned() throws Exception {
		lib.queryPurchases();
		Object[] args = engine("GooglePlayIABv3Lib.onQueryPurchasesFinished");
		assertEquals(0, args[0]);
		assertEquals(0, ((Purchase[]) args[1]).length);
	}

	@Test
	public void unpaidBuyOfInappAndSubsIsCancelled() throws Exception {
		for (String[] item : new String[][] {{"gold", "inapp"}, {"vip", "subs"}}) {
			// Cleared each round so that the second round's check can't match the first round's
			// onPurchaseFinished.
			Engine.clear();
			lib.purchase(item[0], item[1], "payload");
			ShadowActivity.IntentForResult started = await(() -> BillingHost.buyScreen(activity));
			assertEquals(20001, started.requestCode);
			// The buy screen is run without paying, and its result is handed back through
			// ActivityHelper as if the system returned it, giving code 1 with no purchase.
			Activity buy = BillingHost.runBuyScreen(started);
			ActivityHelper.getInstance().onActivityResult(20001, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
			assertEquals("[1, null]", Arrays.toString(engine("GooglePlayIABv3Lib.onPurchaseFinished")));
		}
	}

	@Test
	public void buyOfUnknownSkuGivesItemUnavailable() throws Exception {
		lib.purchase("unknown", "inapp", "payload");
		// Without any activity result being fed, the lib answers 4 for an SKU the service doesn't
		// list.
		assertEquals("[4, null]", Arrays.toString(engine("GooglePlayIABv3Lib.onPurchaseFinished")));
	}

	@Test
	public void paidPurchaseIsDeliveredOnlyWithItsSignature() throws Exception {
		lib.purchase("gold", "inapp", "p");
		await(() -> BillingHost.buyScreen(activity));
		// A paid result under request code 1 is fed first; the single engine call checked below
		// shows that only the 20001 result reached onPurchaseFinished.
		ActivityHelper.getInstance().onActivityResult(1, Activity.RESULT_OK, BillingHost.paid("gold", true));
		ActivityHelper.getInstance().onActivityResult(20001, Activity.RESULT_OK, BillingHost.paid("gold", true));
		Object[] args = engine("GooglePlayIABv3Lib.onPurchaseFinished");
		assertEquals(0, args[0]);
		assertEquals("tok-gold", ((Purchase) args[1]).getToken());
		assertEquals(1, Engine.calls().size());

		Engine.clear();
		lib.purchase("gold", "inapp", "p");
		await(() -> BillingHost.buyScreen(activity));
		// The signature is made over the JSON plus a trailing space, so it doesn't match the key
		// from publicKey(), and the purchase is refused with 6.
		ActivityHelper.getInstance().onActivityResult(20001, Activity.RESULT_OK, BillingHost.paid("gold", false));
		assertEquals("[6, null]", Arrays.toString(engine("GooglePlayIABv3Lib.onPurchaseFinished")));
	}

	@Test
	public void consumeAsksStoreForInappOnly() throws Exception {
		// A correctly signed gold purchase built straight from BillingHost.paid, which the service
		// never sold in this test.
		Intent paid = BillingHost.paid("gold", true);
		String json = paid.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = paid.getStringExtra("INAPP_DATA_SIGNATURE");
		lib.consume(json, signature, "inapp");
		Object[] args = engine("GooglePlayIABv3Lib.onConsumeFinished");
		// For inapp the answer is 8, with the parsed purchase still passed along.
		assertEquals(8, args[0]);
		assertEquals(json, ((Purchase) args[1]).getOriginalJson());

		Engine.clear();
		lib.consume(json, signature, "subs");
		// subs gets 0 while inapp got 8, so the two item types are handled differently.
		assertEquals(0, engine("GooglePlayIABv3Lib.onConsumeFinished")[0]);

		Engine.clear();
		// Purchase data that can't be parsed gives 6 and no purchase.
		lib.consume("not json", signature, "inapp");
		assertEquals("[6, null]", Arrays.toString(engine("GooglePlayIABv3Lib.onConsumeFinished")));
	}

	@Test
	public void purchasesUpdatedBroadcastReachesEngineUntilDestroy() throws Exception {
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		// The broadcast becomes onPurchasesUpdated with no arguments.
		assertEquals(0, engine("GooglePlayIABv3Lib.onPurchasesUpdated").length);

		Engine.clear();
		// After destroy, neither the broadcast nor a new query may reach the engine; idling, a 50
		// ms wait and one update() give late work a chance to show before the empty check.
		lib.destroy();
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		lib.queryPurchases();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Thread.sleep(50);
		lib.update();
		assertTrue(Engine.calls().isEmpty());
	}
}
