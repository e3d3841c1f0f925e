/*
 * Wraps the Amazon in-app purchasing service behind a polling interface. Each request method
 * clears its "has result" flag and calls PurchasingService; the PurchasingListener callbacks store
 * the response and set the flag. A caller polls has…Result(), reads the stored values with the
 * getters, then calls the matching consume…Result() to clear them before the next request. Product
 * queries are split into batches of at most 100 SKUs and purchase updates are fetched page by
 * page, with results accumulated until the last batch or page arrives.
 */
package com.king.storemodule;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AmazonStoreLib implements PurchasingListener {
    public static final String TAG = "AmazonStoreLib";

    /**
     * For example 250 SKUs are requested as 0-99, 100-199 and 200-249.
     */
    private static final int AMAZON_SKU_BATCH_SIZE_LIMIT = 100;

    private ArrayList<Product> mSkuDetails;
    private List<String> mSkusToQuery = null;
    private int mNextSkuBatchStartIndex = 0;
    private boolean mHasQuerySkuDetailsResult;
    private ProductDataResponse.RequestStatus mQuerySkuDetailsResultCode;

    private boolean mHasRestorePurchasesResult;
    private PurchaseUpdatesResponse.RequestStatus mRestorePurchasesResult;
    private ArrayList<PurchaseUpdatesResponse> mRestoredPurchases;

    private boolean mHasPurchaseResult;
    private PurchaseResponse mPurchaseResponse;

    public AmazonStoreLib() {

        mHasQuerySkuDetailsResult = false;
        mQuerySkuDetailsResultCode = null;
        mSkuDetails = new ArrayList<>();

        mHasRestorePurchasesResult = false;
        mRestorePurchasesResult = null;
        mRestoredPurchases = new ArrayList<>();

        mHasPurchaseResult = false;
        mPurchaseResponse = null;

        // Registers this object with the current activity, so all responses below arrive through
        // its overridden callbacks.
        PurchasingService.registerListener(ActivityHelper.getInstance().getActivity(), this);
        Logging.logInfo(TAG, "Sandbox mode is: " + PurchasingService.IS_SANDBOX_MODE);
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
    }

    // =======================================
    //             QueryProductData
    // =======================================

    public void querySkuDetails(String[] skus) {
        Logging.logInfo(TAG, "querySkuDetails");
        mHasQuerySkuDetailsResult = false;
        mNextSkuBatchStartIndex = 0;
        // mSkuDetails is not cleared here, only in consumeQuerySkuDetailsResult(), so the previous
        // result should be consumed first or its products count toward the size check at the end
        // of the query.
        mSkusToQuery = Arrays.asList(skus);
        QueryNextBatchOfSkuDetails();
    }

    private void QueryNextBatchOfSkuDetails() {
        int batchStartIndex = mNextSkuBatchStartIndex;
        // The next start index is advanced before the request, so the response handler can tell
        // whether SKUs remain; it is capped at the list size, making the last batch shorter.
        mNextSkuBatchStartIndex = Math.min(mNextSkuBatchStartIndex + AMAZON_SKU_BATCH_SIZE_LIMIT, mSkusToQuery.size());
        // A HashSet drops duplicate SKUs within a batch, so a list with repeats returns fewer
        // products than SKUs and the final check reports FAILED.
        Set<String> skuBatch = new HashSet<>(mSkusToQuery.subList(batchStartIndex, mNextSkuBatchStartIndex));
        PurchasingService.getProductData(skuBatch);
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        mSkuDetails.addAll(response.getProductData().values());
        mQuerySkuDetailsResultCode = response.getRequestStatus();

        Logging.logInfo(TAG, "onProductDataReponse - " + mQuerySkuDetailsResultCode);
        Logging.logInfo(TAG, "data: " + response.getProductData());
        Logging.logInfo(TAG, "unavailable skus: " + response.getUnavailableSkus());

        // Only a successful batch continues the chain; a failed batch ends the query at once with
        // that status.
        if (mQuerySkuDetailsResultCode == ProductDataResponse.RequestStatus.SUCCESSFUL && mNextSkuBatchStartIndex < mSkusToQuery.size()) {
            // There are more skus to query.
            QueryNextBatchOfSkuDetails();
        } else {
            // Unavailable SKUs are not treated as an error by the service, so completeness is
            // checked by count: 250 SKUs asked for and 248 products returned turns the status into
            // FAILED.
            if (mSkusToQuery != null && mSkuDetails.size() != mSkusToQuery.size()) {
                Logging.logInfo(TAG, "All skus were not verified - setting result code to FAILED!");
                mQuerySkuDetailsResultCode = ProductDataResponse.RequestStatus.FAILED;
            }
            mHasQuerySkuDetailsResult = true;
        }
    }

    public boolean hasQuerySkuDetailsResult() {
        return mHasQuerySkuDetailsResult;
    }

    public ProductDataResponse.RequestStatus getQuerySkuDetailsResultCode() {
        return mQuerySkuDetailsResultCode;
    }

    public Product[] getSkuDetails() {
        return mSkuDetails.toArray(new Product[mSkuDetails.size()]);
    }

    public void consumeQuerySkuDetailsResult() {
        mHasQuerySkuDetailsResult = false;
        mQuerySkuDetailsResultCode = null;
        mSkuDetails.clear();
    }

    // =======================================
    //          GetPurchaseUpdates
    // =======================================
    public void restorePurchases() {
        Logging.logInfo(TAG, "restorePurchase");
        mHasRestorePurchasesResult = false;
        // Passing false asks only for updates since the previous call, which is how each follow-up
        // call here continues from the page just received.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        mRestorePurchasesResult = response.getRequestStatus();
        Logging.logInfo(TAG, "onPurchaseUpdatesResponse - " + mRestorePurchasesResult);

        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // Each successful page is kept whole, so callers receive an array of responses
                // rather than a flat list of receipts.
                mRestoredPurchases.add(response);
                if (response.hasMore()) {
                    Logging.logInfo(TAG, "onPurchaseUpdatesResponse - needs to fetch more");
                    // Fetches the next page; restorePurchases() also keeps the flag false until
                    // the last page arrives.
                    restorePurchases();
                } else {
                    mHasRestorePurchasesResult = true;
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                // Pages gathered before a failure are dropped, so a failed restore exposes no
                // partial results.
                mRestoredPurchases.clear();
                mHasRestorePurchasesResult = true;
                break;
        }
    }

    public boolean hasRestorePurchasesResult() {
        return mHasRestorePurchasesResult;
    }

    public PurchaseUpdatesResponse.RequestStatus getRestorePurchasesResultCode() {
        return mRestorePurchasesResult;
    }

    public PurchaseUpdatesResponse[] getRestoredPurchases() { return mRestoredPurchases.toArray(new PurchaseUpdatesResponse[mRestoredPurchases.size()]); }

    public void consumeRestorePurchasesResult() {
        mHasRestorePurchasesResult = false;
        mRestorePurchasesResult = null;
        mRestoredPurchases.clear();
    }

    // =======================================
    //             Purchase
    // =======================================
    public void purchase(String sku) {
        Logging.logInfo(TAG, "purchase - " + sku);
        mHasPurchaseResult = false;
        PurchasingService.purchase(sku);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Logging.logInfo(TAG, "onPurchaseResponse - " + response.getRequestStatus());
        mHasPurchaseResult = true;
        // The whole response is stored whatever its status, so callers must check
        // getRequestStatus() before using the receipt.
        mPurchaseResponse = response;
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            final Receipt receipt = response.getReceipt();
            Logging.logInfo(TAG, "purchased " + receipt.getSku() + " with receipt " + receipt.getReceiptId());
        }
    }

    public boolean hasPurchaseResult() {
        return mHasPurchaseResult;
    }

    public PurchaseResponse getPurchaseResult() {
        return mPurchaseResponse;
    }

    public void consumePurchaseResult() {
        mHasPurchaseResult = false;
        mPurchaseResponse = null;
    }

    // =======================================
    //           Notify Fulfillment
    // =======================================
    public void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
        Logging.logInfo(TAG, "notifyFulfillment - " + receiptId + " - " + fulfillmentResult);
        // Passes the caller's fulfillment decision for the receipt straight to the service; no
        // response is stored or awaited here.
        PurchasingService.notifyFulfillment(receiptId, fulfillmentResult);
    }
}
