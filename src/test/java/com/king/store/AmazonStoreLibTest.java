/*
 * Tests AmazonStoreLib against the swappable PurchasingService.store, whose answers arrive only
 * once the main looper is idled. The lib's results are polled with has*Result, read with getters,
 * and cleared with consume*Result, after which the getters return null or empty arrays. setUp
 * wraps the default store so that every productData call records its batch size in batches. Some
 * tests swap in PaidStore to get receipts for purchases.
 */
package com.king.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.king.core.activityhelper.ActivityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreLibTest {
	/**
	 * The size of each productData request, in the order they were sent.
	 */
	private final List<Integer> batches = new ArrayList<Integer>();
	private AmazonStoreLib lib;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHelper.getInstance().init(activity);
		PurchasingService.store = new PurchasingService.Store() {
			@Override
			public ProductDataResponse productData(Set<String> skus) {
				batches.add(skus.size());
				// Delegates after recording, so the default catalogue lookup still answers.
				return super.productData(skus);
			}
		};
		lib = new AmazonStoreLib();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void querySkuDetailsOf250SkusGoesOutInBatchesOf100() {
		String[] skus = new String[250];
		for (int i = 0; i < skus.length; i++) {
			skus[i] = "gems" + i;
			// Every sku is put in the catalogue, so all batches succeed.
			PurchasingService.store.catalogue.put(skus[i], new Product(skus[i]));
		}
		lib.querySkuDetails(skus);
		// No result exists before idling, because the store answers through the main looper.
		assertFalse(lib.hasQuerySkuDetailsResult());
		idle();
		// 250 skus go out as 100, 100 and 50.
		assertEquals(Arrays.asList(100, 100, 50), batches);
		assertTrue(lib.hasQuerySkuDetailsResult());
		assertEquals(ProductDataResponse.RequestStatus.SUCCESSFUL, lib.getQuerySkuDetailsResultCode());
		assertEquals(250, lib.getSkuDetails().length);
		// After consuming, the code is null and the details array is empty, not null.
		lib.consumeQuerySkuDetailsResult();
		assertFalse(lib.hasQuerySkuDetailsResult());
		assertNull(lib.getQuerySkuDetailsResultCode());
		assertEquals(0, lib.getSkuDetails().length);
	}

	@Test
	public void aMissingSkuTurnsTheResultToFailed() {
		PurchasingService.store.catalogue.put("gems1", new Product("gems1"));
		// gems2 is missing from the catalogue, so the result is FAILED, yet the product that was
		// found is still returned.
		lib.querySkuDetails(new String[] {"gems1", "gems2"});
		idle();
		assertEquals(ProductDataResponse.RequestStatus.FAILED, lib.getQuerySkuDetailsResultCode());
		assertEquals("gems1", lib.getSkuDetails()[0].getSku());
	}

	@Test
	public void theStoreAnswersUnpaid() {
		// The default store answers a restore with SUCCESSFUL and no receipts, and a purchase with
		// FAILED and a null receipt.
		lib.restorePurchases();
		lib.purchase("gems1");
		assertFalse(lib.hasRestorePurchasesResult() || lib.hasPurchaseResult());
		idle();
		assertEquals(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, lib.getRestorePurchasesResultCode());
		assertEquals(Collections.emptyList(), lib.getRestoredPurchases()[0].getReceipts());
		assertEquals(PurchaseResponse.RequestStatus.FAILED, lib.getPurchaseResult().getRequestStatus());
		assertNull(lib.getPurchaseResult().getReceipt());
	}

	@Test
	public void paidPurchasesAreRestoredOverPagesAndFulfilled() {
		PaidStore store = new PaidStore();
		PurchasingService.store = store;
		lib.purchase("gems1");
		idle();
		assertTrue(lib.hasPurchaseResult());
		Receipt receipt = lib.getPurchaseResult().getReceipt();
		assertEquals("gems1", receipt.getSku());
		lib.consumePurchaseResult();
		assertFalse(lib.hasPurchaseResult());
		assertNull(lib.getPurchaseResult());
		// A second purchase gives the restore two pages, with gems2's receipt on the second.
		lib.purchase("gems2");
		idle();

		lib.restorePurchases();
		idle();
		assertTrue(lib.hasRestorePurchasesResult());
		PurchaseUpdatesResponse[] pages = lib.getRestoredPurchases();
		assertEquals(2, pages.length);
		assertEquals("gems2", pages[1].getReceipts().get(0).getSku());

		// The fulfillment goes straight to the store without idling, and the store records it
		// under the receipt id.
		lib.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		assertEquals(FulfillmentResult.FULFILLED, store.fulfillments.get(receipt.getReceiptId()));
		lib.consumeRestorePurchasesResult();
		assertEquals(0, lib.getRestoredPurchases().length);
	}

	@Test
	public void aFailedPageDiscardsTheRestoredPages() {
		PurchasingService.store = new PaidStore() {
			@Override
			public PurchaseUpdatesResponse purchaseUpdates(boolean reset) {
				PurchaseUpdatesResponse page = super.purchaseUpdates(reset);
				// Only the last page, the one with hasMore false, is turned into FAILED, so the
				// earlier page succeeds first.
				return page.hasMore() ? page : new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.FAILED, null, false);
			}
		};
		lib.purchase("gems1");
		lib.purchase("gems2");
		lib.restorePurchases();
		idle();
		assertTrue(lib.hasRestorePurchasesResult());
		assertEquals(PurchaseUpdatesResponse.RequestStatus.FAILED, lib.getRestorePurchasesResultCode());
		// One failed page drops the pages already gathered: the code is FAILED and no pages are
		// kept.
		assertEquals(0, lib.getRestoredPurchases().length);
	}
}
