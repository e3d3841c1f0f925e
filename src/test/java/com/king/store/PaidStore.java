/*
 * Fakes a paying Amazon store for tests: each purchase succeeds and keeps a receipt, and purchase
 * updates return the kept receipts one per call, in purchase order.
 */
package com.king.store;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.List;

/** Tests only: a store that answers paid, each purchase with a receipt, updates one receipt a page. */
public class PaidStore extends PurchasingService.Store {
	private final List<Receipt> mOwned = new ArrayList<Receipt>();
	private int mReported;

	@Override
	public PurchaseResponse purchase(String sku) {
		// Ids follow the number kept: the first purchase gets receipt-1, the second receipt-2.
		Receipt receipt = new Receipt("receipt-" + (mOwned.size() + 1), sku);
		mOwned.add(receipt);
		return new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
	}

	@Override
	public PurchaseUpdatesResponse purchaseUpdates(boolean reset) {
		// mReported only grows: with two owned, calls give receipt-1 (more true), then receipt-2
		// (more false), then empty pages.
		List<Receipt> page = new ArrayList<Receipt>(mOwned.subList(mReported, Math.min(mReported + 1, mOwned.size())));
		mReported += page.size();
		return new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, page, mReported < mOwned.size());
	}
}
