package com.king.store;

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

/**
 * Wraps PurchasingService as three polled request/result pairs: start a request, poll
 * has...Result, read the result, then consume it. Each kind shares one set of fields, so only one
 * request of each kind may be in flight at a time.
 */
public class AmazonStoreLib implements PurchasingListener {
    public final static String TAG = "AmazonStoreLib";

    /**
     * The most SKUs sent in a single getProductData call.
     */
    private final static int AMAZON_SKU_BATCH_SIZE_LIMIT = 100;

    // Query Sku Details - State variables
    private List<String> mSkusToQuery = null;
    private int mNextSkuBatchStartIndex = 0;
    private boolean mHasQuerySkuDetailsResult = false;
    private ProductDataResponse.RequestStatus mQuerySkuDetailsResultCode = null;
    private ArrayList<Product> mSkuDetails = new ArrayList<>();

    // Restore Purchases - State variables
    private boolean mHasRestorePurchasesResult = false;
    private PurchaseUpdatesResponse.RequestStatus mRestorePurchasesResult = null;
    private ArrayList<PurchaseUpdatesResponse> mRestoredPurchases = new ArrayList<>();

    // Purchase - State variables
    private boolean mHasPurchaseResult = false;
    private PurchaseResponse mPurchaseResponse = null;

    public AmazonStoreLib() {

        // Must be registered before any PurchasingService request so that responses reach this
        // object's callbacks.
        PurchasingService.registerListener(ActivityHelper.getInstance().getActivity(), this);
        Logging.logInfo(TAG, "Sandbox mode is: " + PurchasingService.IS_SANDBOX_MODE);
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) { }

    ///////////////////////////////////////////////////////////////////////////
    //  QuerySkuDetails
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Attempts to query a list of Sku Details. The query is asynchronous in the Amazon
     * Store SDK, so monitor for the result by calling hasQuerySkuDetailsResult. Once the
     * result has arrived, consume it with consumeQuerySkuDetailsResult.
     *
     * @param skus The SKUs of the products to get data for.
     */
    public void querySkuDetails(String[] skus) {
        Logging.logInfo(TAG, "querySkuDetails");

        // Collected products are not cleared here. Call consumeQuerySkuDetailsResult before a new
        // query, or stale products count toward the verification in onProductDataResponse.
        mHasQuerySkuDetailsResult = false;
        mNextSkuBatchStartIndex = 0;
        mSkusToQuery = Arrays.asList(skus);

        QueryNextBatchOfSkuDetails();
    }

    private void QueryNextBatchOfSkuDetails() {

        int startIndex = mNextSkuBatchStartIndex;

        // The end index is advanced before the request so that onProductDataResponse can tell
        // whether batches remain. For example, 250 SKUs go out as [0,100), [100,200) and
        // [200,250).
        mNextSkuBatchStartIndex = Math.min(mNextSkuBatchStartIndex + AMAZON_SKU_BATCH_SIZE_LIMIT, mSkusToQuery.size());

        // Duplicate SKUs within a batch collapse in the set, so fewer products can come back than
        // SKUs were passed.
        Set<String> productSkus = new HashSet<>(mSkusToQuery.subList(startIndex, mNextSkuBatchStartIndex));
        PurchasingService.getProductData(productSkus);
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {

        mSkuDetails.addAll(productDataResponse.getProductData().values());
        mQuerySkuDetailsResultCode = productDataResponse.getRequestStatus();

        Logging.logInfo(TAG, "onProductDataReponse - " + mQuerySkuDetailsResultCode);
        Logging.logInfo(TAG, "data: " + productDataResponse.getProductData());
        Logging.logInfo(TAG, "unavailable skus: " + productDataResponse.getUnavailableSkus());

        // A batch that is not successful ends the query at once, and later batches are never
        // requested.
        if (mQuerySkuDetailsResultCode == ProductDataResponse.RequestStatus.SUCCESSFUL &&
            mNextSkuBatchStartIndex < mSkusToQuery.size()) {
            QueryNextBatchOfSkuDetails();
        }
        else {

            // Make sure all skus were verified.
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

        // Consume
        mHasQuerySkuDetailsResult = false;
        mQuerySkuDetailsResultCode = null;
        mSkuDetails.clear();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  RestorePurchases
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Restores previous purchases. The query is asynchronous in the Amazon Store SDK, so
     * monitor for the result by calling hasRestorePurchasesResult. Once the result has arrived,
     * consume it with consumeRestorePurchasesResult.
     */
    public void restorePurchases() {
        Logging.logInfo(TAG, "restorePurchase");

        // Earlier restored pages are not cleared here; consumeRestorePurchasesResult does that.
        mHasRestorePurchasesResult = false;
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        // Overwritten on every page, so it reflects the last response received.
        mRestorePurchasesResult = purchaseUpdatesResponse.getRequestStatus();

        Logging.logInfo(TAG, "onPurchaseUpdatesResponse - " + mRestorePurchasesResult);
        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:

                // Pages accumulate across hasMore responses. The result flag is set only after the
                // final page or a failure.
                mRestoredPurchases.add(purchaseUpdatesResponse);
                if (purchaseUpdatesResponse.hasMore()) {
                    Logging.logInfo(TAG, "onPurchaseUpdatesResponse - needs to fetch more");
                    // Requests the next page. getPurchaseUpdates(false) continues from the
                    // previous response rather than starting over.
                    restorePurchases();
                }
                else {
                    mHasRestorePurchasesResult = true;
                }
                break;

            case FAILED:
            case NOT_SUPPORTED:

                // In these cases treat the query as a failure and discard any partial
                // results we may have received.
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

    public PurchaseUpdatesResponse[] getRestoredPurchases() {
        return mRestoredPurchases.toArray(new PurchaseUpdatesResponse[mRestoredPurchases.size()]);
    }

    public void consumeRestorePurchasesResult() {

        // Consume
        mHasRestorePurchasesResult = false;
        mRestorePurchasesResult = null;
        mRestoredPurchases.clear();
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Purchase
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Attempts to purchase the sku. The purchase is asynchronous in the Amazon Store SDK,
     * so monitor for the result by calling hasPurchaseResult. Once the result has arrived,
     * consume it with consumePurchaseResult.
     *
     * @param sku The SKU of the item to purchase.
     */
    public void purchase(String sku) {
        Logging.logInfo(TAG, "purchase - " + sku);

        mHasPurchaseResult = false;
        PurchasingService.purchase(sku);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Logging.logInfo(TAG, "onPurchaseResponse - " + purchaseResponse.getRequestStatus());

        // Set for every status, so callers must check the request status before using the receipt.
        mHasPurchaseResult = true;
        mPurchaseResponse = purchaseResponse;

        if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {

            final Receipt receipt = purchaseResponse.getReceipt();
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

        // Consume
        mHasPurchaseResult = false;
        mPurchaseResponse = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    //  Fulfillment
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Notifies the store that a purchase was successfully delivered.
     *
     * @param receiptId The identifier of Receipt for the purchase.
     * @param result Indicates the status of the purchase, must be one of FULFILLED or UNAVAILABLE.
     */
    public void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Logging.logInfo(TAG, "notifyFulfillment - " + receiptId + " - " + result);

        PurchasingService.notifyFulfillment(receiptId, result);
    }
}
