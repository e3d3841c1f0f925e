/*
 * Drives the store's in-app billing service over its AIDL interface at API version 3. startSetup
 * binds the service and, once it is connected and supports in-app items, stores it in mService and
 * records whether subscriptions work; every later call goes through service(), which throws a
 * RemoteException until then. Queries and consumes each run on a new thread and call their
 * listener there. The buy flow keeps its request code, item type and listener in fields until
 * handleActivityResult hands the result on. A purchase is accepted only when its signature
 * verifies against the app's base64 public key with SHA1withRSA.
 */
package com.king.storemodule.billingutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.king.logging.Logging;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's billing service (API version 3): binds it, queries SKU details and owned
 * purchases, runs the buy flow and consumes. Every purchase the store reports is checked against
 * the app's base64 public key (SHA1withRSA) and refused when its signature does not match.
 * Queries and consumes run on a worker thread and call their listener there; the buy flow
 * answers from handleActivityResult.
 */
public class IabHelper {
    /**
     * Service codes the helper checks by name; any other code the store returns passes through
     * unchanged inside IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * Given when a subscription buy flow is asked for although setup found subscriptions
     * unsupported.
     */
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Passed as the API version to every service call, including the support checks in setup.
     */
    private static final int API_VERSION = 3;
    /**
     * getSkuDetails is asked for at most this many SKUs at a time, so querySkuDetails splits
     * longer lists: 45 SKUs become calls for 20, 20 and 5.
     */
    private static final int MAX_SKUS_PER_CALL = 20;
    /**
     * Key of the result code in the bundles and intent extras the store returns; read only through
     * responseCode.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QuerySkuDetailsFinishedListener {
        void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skuDetails);
    }

    public interface QueryPurchasesFinishedListener {
        void onQueryPurchasesFinished(IabResult result, List<Purchase> purchases);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Always the application context, since the constructor calls getApplicationContext; binding,
     * unbinding and the package name all go through it.
     */
    private final Context mContext;
    private final String mBase64PublicKey;
    private boolean mDebugLog;
    private String mDebugTag = "IabHelper";

    /**
     * Set only after setup succeeds and cleared on disconnect or dispose; volatile because the
     * worker threads read it through service().
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Decided once in setup; gates the subscription half of both queries and the subscription buy
     * flow.
     */
    private boolean mSubscriptionsSupported;

    // The buy flow in progress
    private int mRequestCode;
    /**
     * Only one buy flow is tracked: launching another one overwrites these fields, and a null
     * listener means that no flow is waiting for a result.
     */
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The key is kept as given and decoded again on each verify call.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mBase64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Binds the billing service; the listener hears whether in-app billing is supported once it
     * is connected, or at once when it cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The setup listener hears from this connection once the service connects; a later
        // disconnect only clears mService and tells no one.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service."));
                    return;
                }
                try {
                    String packageName = mContext.getPackageName();
                    // In-app support is required: without it, setup reports the store's own
                    // response code and mService stays null, so later calls fail in service().
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "In-app billing not supported."));
                        return;
                    }
                    // Subscription support is optional: a non-OK answer only leaves the flag
                    // false, and setup still succeeds.
                    mSubscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    // Set only after both checks, so service() keeps failing until setup has fully
                    // succeeded.
                    mService = service;
                    logDebug("Setup successful, subscriptions " + mSubscriptionsSupported);
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    // A remote failure during the checks also leaves mService null.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Setup: " + e));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        // The intent is bound explicitly to the store's package. When bindService returns false,
        // the listener hears at once on the caller's thread and dispose has nothing to unbind.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds only if setup managed to bind. Clearing the listener makes a later
     * handleActivityResult return false instead of reporting to a disposed owner.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    /** The details of the given SKUs, in-app items and (when supported) subscriptions. */
    public void querySkuDetailsAsync(final List<String> skus, final QuerySkuDetailsFinishedListener listener) {
        // In-app details come first; subscription details are asked for only after that succeeds
        // and only when supported, and both go into one list. On failure the listener gets null
        // instead of a partial list.
        runInBackground(new Runnable() {
            public void run() {
                List<SkuDetails> details = new ArrayList<SkuDetails>();
                IabResult result = querySkuDetails(ITEM_TYPE_INAPP, skus, details);
                if (result.isSuccess() && mSubscriptionsSupported) {
                    result = querySkuDetails(ITEM_TYPE_SUBS, skus, details);
                }
                listener.onQuerySkuDetailsFinished(result, result.isSuccess() ? details : null);
            }
        });
    }

    /** The purchases the user owns whose signature checks out, in-app items and subscriptions. */
    public void queryPurchasesAsync(final QueryPurchasesFinishedListener listener) {
        // Same order as the details query: in-app purchases first, then subscriptions when
        // supported. Purchases with a bad signature are left out instead of failing the query.
        runInBackground(new Runnable() {
            public void run() {
                List<Purchase> purchases = new ArrayList<Purchase>();
                IabResult result = queryPurchases(ITEM_TYPE_INAPP, purchases);
                if (result.isSuccess() && mSubscriptionsSupported) {
                    result = queryPurchases(ITEM_TYPE_SUBS, purchases);
                }
                listener.onQueryPurchasesFinished(result, result.isSuccess() ? purchases : null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        runInBackground(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // Consumes by the purchase token and passes the store's response code on
                    // unchanged, so the listener must check isSuccess. A disconnected service
                    // shows up as the RemoteException thrown by service().
                    int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consume " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume: " + e);
                }
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        // Checked before contacting the store, so the listener hears at once on the caller's
        // thread, with no purchase.
        if (!mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions not available."), null);
            return;
        }
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Starts the store's buy screen for the SKU; its activity result, handed to
     * handleActivityResult, finishes the flow.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // The store answers with a bundle holding the buy intent; a missing RESPONSE_CODE
            // counts as OK.
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = responseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The flow state is stored before the buy screen starts, because its result can only
            // be matched against these fields afterwards.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            // The store's screen answers through the activity's onActivityResult with this request
            // code, which has to be passed on to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // The screen never started, so no result will come; the flow state is dropped and the
            // caller is told directly.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Buy intent: " + e), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Buy: " + e), null);
        }
    }

    /**
     * Finishes the buy flow from the store's activity result. Returns false when the result is not
     * the flow's. A purchase whose signature does not match the key is refused.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Copied locally and cleared below before any listener call, so each flow reports only
        // once and a repeated result returns false.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // A different request code, or no flow waiting, leaves the result to other handlers.
        if (requestCode != mRequestCode || listener == null) {
            return false;
        }
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data."), null);
            return true;
        }
        // responseCode treats missing extras or a missing code as OK, so a RESULT_OK without a
        // store code goes on to the purchase data check.
        int response = responseCode(data.getExtras());
        // Three outcomes: OK from both sides leads to verification; RESULT_OK with a store error
        // passes on the store's code; any other result code counts as cancelled, and the store's
        // code appears only in the message.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // Missing data or a signature that does not verify refuses the purchase, so an
            // unverified purchase never reaches the listener.
            if (purchaseData == null || !verify(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            try {
                // Purchase parses the JSON data; a parse failure is reported as a bad response,
                // with no purchase.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."),
                        new Purchase(mPurchasingItemType, purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled (" + response + ")."), null);
        }
        return true;
    }

    /**
     * Fills out batch by batch: an error in a later batch returns that error while earlier details
     * stay in out. With an empty skus list no call is made and the result is OK.
     */
    private IabResult querySkuDetails(String itemType, List<String> skus, List<SkuDetails> out) {
        try {
            for (int start = 0; start < skus.size(); start += MAX_SKUS_PER_CALL) {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST",
                        new ArrayList<String>(skus.subList(start, Math.min(skus.size(), start + MAX_SKUS_PER_CALL))));
                Bundle details = service().getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
                int response = responseCode(details);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "SKU details of " + itemType);
                }
                // A missing DETAILS_LIST throws NullPointerException here, which is reported as a
                // bad response.
                for (String json : details.getStringArrayList("DETAILS_LIST")) {
                    out.add(new SkuDetails(itemType, json));
                }
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "SKU details of " + itemType);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "SKU details: " + e);
        } catch (JSONException | NullPointerException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "SKU details: " + e);
        }
    }

    /**
     * Pages through the owned purchases; each response may carry a continuation token that asks
     * for the next page.
     */
    private IabResult queryPurchases(String itemType, List<Purchase> out) {
        try {
            String continuationToken = null;
            do {
                Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
                int response = responseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Purchases of " + itemType);
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are paired by index; a shorter signature list
                // throws IndexOutOfBoundsException, which is caught below as a bad response.
                for (int i = 0; i < dataList.size(); i++) {
                    if (verify(dataList.get(i), signatureList.get(i))) {
                        out.add(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
                    } else {
                        Logging.logWarning(mDebugTag, "Purchase refused, bad signature: " + dataList.get(i));
                    }
                }
                // A null or empty token ends the loop; any other token is sent with the next
                // request.
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null && !continuationToken.isEmpty());
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchases of " + itemType);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Purchases: " + e);
        } catch (JSONException | NullPointerException | IndexOutOfBoundsException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Purchases: " + e);
        }
    }

    /**
     * Reads the volatile field once, so a disconnect between the check and the use cannot yield
     * null; each caller's RemoteException handler covers the not-connected case.
     */
    private IInAppBillingService service() throws RemoteException {
        IInAppBillingService service = mService;
        if (service == null) {
            throw new RemoteException("Billing service not connected");
        }
        return service;
    }

    /** RESPONSE_CODE as int; the store may send it as a long, and leaves it out for OK. */
    private static int responseCode(Bundle bundle) {
        // Anything that is not a Number, including a null bundle or a missing key, yields OK; a
        // Long 6 and an Integer 6 both give 6.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /** Whether signature is the SHA1withRSA signature of data under the app's public key. */
    private boolean verify(String data, String signature) {
        // An empty or missing signature is refused before any key work.
        if (signature == null || signature.isEmpty()) {
            return false;
        }
        try {
            // The key is decoded from base64 as an X.509 encoded public key on each call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signed bytes are the purchase JSON in UTF-8, exactly as the store sent it.
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logging.logException("Signature check failed", e);
            return false;
        }
    }

    /**
     * Each call starts its own thread, so two queries can run at once and their listeners are
     * called off the main thread.
     */
    private void runInBackground(Runnable r) {
        new Thread(r, "IabHelper").start();
    }

    /**
     * Debug lines appear only after enableDebugLogging(true, tag), and under that tag.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Logging.logDebug(mDebugTag, msg);
        }
    }
}
