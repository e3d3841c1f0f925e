/*
 * Bridges native store code to Google Play in-app billing through an IabHelper, following the
 * request/reply protocol listed above the class. Native calls arrive on any thread and are posted
 * to the activity's UI thread, where they start an asynchronous helper operation. Each helper
 * completion maps its result to a small code and queues a Runnable in mMainThreadCallbacks.
 * Replies reach native code only when native calls update(), which drains that queue on the
 * caller's thread, so native code must poll update() regularly. A broadcast receiver and an
 * activity result listener, registered in the constructor and removed in destroy(), feed purchase
 * updates and purchase-flow results into the same path.
 */
package com.king.store;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.king.core.activityhelper.ActivityHelper;
import com.king.jnihelpers.UsedByNativeCode;
import com.king.logging.Logging;
import com.king.storemodule.billingutil.IabHelper;
import com.king.storemodule.billingutil.IabResult;
import com.king.storemodule.billingutil.Purchase;
import com.king.storemodule.billingutil.SkuDetails;

import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

/*
 Protocol between java and native code:
 1. native calls querySkuDetails -> java calls onQuerySkuDetailsFinished
 2. native calls queryPurchases  -> java calls onQueryPurchasesFinished
 3. native calls consume         -> java calls onConsumeFinished
 4. native calls purchase        -> java calls onPurchaseFinished
 */
@UsedByNativeCode
public class GooglePlayIABv3Lib {
    public static final String TAG = GooglePlayIABv3Lib.class.getName();
    /**
     * Passed to launchPurchaseFlow in purchase() and checked in the activity result listener, so
     * only results of flows started here reach the helper.
     */
    private static final int REQUEST_CODE = 20001;

    /**
     * Set from the constructor argument for native code to read; the Java code here only stores
     * it.
     */
    @UsedByNativeCode
    private long mStoreAndroidObject = 0;
    private Activity mMainActivity;
    private IabHelper mHelper;
    private IabBroadcastReceiver mPurchasesUpdatedReceiver;
    private ActivityHelper.ActivityResultListener mActivityResultListener;
    /**
     * Concurrent queue because helper listeners and the UI-thread runnable in consume() add to it
     * while update() polls it from the native caller's thread.
     */
    private Queue<Runnable> mMainThreadCallbacks;
    private String mBase64PublicKey;

    // ================== Billing helper callbacks ================
    private IabHelper.QuerySkuDetailsFinishedListener mQuerySkuDetailsFinishedListener = new IabHelper.QuerySkuDetailsFinishedListener() {
        @Override
        public void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> inventory) {
            Logging.logInfo(TAG, "onQuerySkuDetailsFinished(" + result.getResponse() + ", " + (inventory != null ? inventory.size() : "") + ")");

            // The result is converted and the list copied to an array here, so the queued Runnable
            // carries only plain values; a null inventory stays null in the array passed to native
            // code.
            final int resultCode = getResultCode(result);
            final SkuDetails[] skuDetails = inventory != null ? inventory.toArray(new SkuDetails[0]) : null;

            mMainThreadCallbacks.add(new Runnable() {
                @Override
                public void run() {
                    GooglePlayIABv3Lib.this.onQuerySkuDetailsFinished(resultCode, skuDetails);
                }
            });
        }
    };

    private IabHelper.QueryPurchasesFinishedListener mQueryPurchasesFinishedListener = new IabHelper.QueryPurchasesFinishedListener() {
        @Override
        public void onQueryPurchasesFinished(IabResult result, List<Purchase> inventory) {
            Logging.logInfo(TAG, "onQueryInventoryFinished(" + result.getResponse() + ", " + (inventory != null ? inventory.size() : "") + ")");

            final int resultCode = getResultCode(result);
            final Purchase[] purchases = inventory != null ? inventory.toArray(new Purchase[0]) : null;

            mMainThreadCallbacks.add(new Runnable() {
                @Override
                public void run() {
                    GooglePlayIABv3Lib.this.onQueryPurchasesFinished(resultCode, purchases);
                }
            });
        }
    };

    private IabBroadcastReceiver.IabBroadcastListener mPurchasesUpdatedListener = new IabBroadcastReceiver.IabBroadcastListener() {
        @Override
        public void receivedBroadcast() {
            Logging.logInfo(TAG, "IabBroadcastListener.receivedBroadcast");

            // Carries no data; native code learns only that purchases changed and may answer with
            // queryPurchases().
            mMainThreadCallbacks.add(new Runnable() {
                @Override
                public void run() {
                    onPurchasesUpdated();
                }
            });
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logging.logInfo(TAG, "onIabPurchaseFinished(" + result.getResponse() + ", ...)");

            // The purchase is captured as is and may be null when the flow failed; native code
            // gets it together with the mapped code.
            final int resultCode = getResultCode(result);

            mMainThreadCallbacks.add(new Runnable() {
                @Override
                public void run() {
                    onPurchaseFinished(resultCode, purchase);
                }
            });
        }
    };

    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            Logging.logInfo(TAG, "onConsumeFinished(..., " + result.getResponse() + ")");

            final int resultCode = getResultCode(result);

            mMainThreadCallbacks.add(new Runnable() {
                @Override
                public void run() {
                    GooglePlayIABv3Lib.this.onConsumeFinished(resultCode, purchase);
                }
            });
        }
    };

    // =================================== Entry points ===================================
    public void destroy() {
        // Unregisters with the activity the receiver was registered with in the constructor, and
        // removes the result listener so later activity results no longer reach a disposed helper.
        mMainActivity.unregisterReceiver(mPurchasesUpdatedReceiver);
        mPurchasesUpdatedReceiver = null;
        ActivityHelper.getInstance().removeActivityResultListener(mActivityResultListener);

        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    @UsedByNativeCode
    public GooglePlayIABv3Lib(long storeAndroidObject, String base64PublicKey) {
        mStoreAndroidObject = storeAndroidObject;
        mBase64PublicKey = base64PublicKey;
        // The queue must exist before the receiver and helper setup below, since their callbacks
        // add to it.
        mMainThreadCallbacks = new ConcurrentLinkedQueue<>();

        ActivityHelper activityHelper = ActivityHelper.getInstance();

        mMainActivity = activityHelper.getActivity();
        activityHelper.addActivityResultListener(mActivityResultListener = new ActivityHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                Logging.logInfo(TAG, "GooglePlayIABv3Lib onGameActivityResult(" + requestCode + "," + resultCode + "," + data);

                // mHelper is null before startBillingHelper() runs and after destroy(), so results
                // in those windows are dropped rather than forwarded.
                if (mHelper != null && (requestCode == REQUEST_CODE)) {
                    mHelper.handleActivityResult(requestCode, resultCode, data);
                }
            }
        });

        mPurchasesUpdatedReceiver = new IabBroadcastReceiver(mPurchasesUpdatedListener);
        IntentFilter purchasesUpdatedFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        // Registered against the activity, so broadcasts arrive as long as that activity keeps the
        // registration, until destroy() removes it.
        mMainActivity.registerReceiver(mPurchasesUpdatedReceiver, purchasesUpdatedFilter);

        // Started last, once the queue and listeners exist, so the setup callback always has
        // somewhere to post its result.
        startBillingHelper();
    }

    /**
     * Helper responses 0 to 8 pass through unchanged, the helper's user-cancelled code becomes 1,
     * and any other value becomes 6; for example a response of 3 stays 3, while a negative helper
     * error other than user-cancelled is reported as 6.
     */
    private static int getResultCode(IabResult result) {
        return (result.getResponse() >= 0 && result.getResponse() <= 8) ? result.getResponse() :
               result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED ? 1 :
               6; // consider all other errors as general error
    }

    private void startBillingHelper() {
        mHelper = new IabHelper(mMainActivity, mBase64PublicKey);
        mHelper.enableDebugLogging(true, TAG);

        // Setup is asynchronous; native code receives onSetupFinished with both the mapped code
        // and the raw response, so it can still tell helper-specific errors apart.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                final int resultCode = getResultCode(result);
                final int response = result.getResponse();

                Logging.logInfo(TAG, "Iab setup finished. " + result.isSuccess() + ": " + response);

                mMainThreadCallbacks.add(new Runnable() {
                    @Override
                    public void run() {
                        onSetupFinished(resultCode, response);
                    }
                });
            }
        });
    }

    @UsedByNativeCode
    public void update() {
        /* Run all callbacks. */
        Runnable callback;
        // Polls until the queue is empty, so a callback queued while this loop runs is also
        // delivered in the same call.
        while ((callback = mMainThreadCallbacks.poll()) != null) {
            callback.run();
        }
    }

    @UsedByNativeCode
    public void querySkuDetails(final String[] skus) {
        // Posted to the UI thread; the skus array is read there, so native code should not reuse
        // it before the Runnable runs.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logging.logInfo(TAG, "GooglePlayIABv3Lib querySkuDetails(" + skus.length + ")");

                if (mHelper != null) {
                    mHelper.querySkuDetailsAsync(Arrays.asList(skus), mQuerySkuDetailsFinishedListener);
                } else {
                    Logging.logError(TAG, "GooglePlayIABv3Lib querySkuDetails mHelper == null");
                }
            }
        });
    }

    @UsedByNativeCode
    public void queryPurchases() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHelper != null) {
                    mHelper.queryPurchasesAsync(mQueryPurchasesFinishedListener);
                } else {
                    Logging.logError(TAG, "GooglePlayIABv3Lib queryPurchasesAsync mHelper == null");
                }
            }
        });
    }

    @UsedByNativeCode
    public void consume(final String jsonPurchaseInfo, final String signature) {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mHelper != null) {
                        // The Purchase is rebuilt from the JSON and signature that native code
                        // received earlier; constructing it parses the JSON, which is where a
                        // JSONException can come from.
                        Purchase purchase = new Purchase("inapp", jsonPurchaseInfo, signature);
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } else {
                        Logging.logError(TAG, "GooglePlayIABv3Lib consume mHelper == null");
                    }
                } catch (JSONException e) {
                    Logging.logException("Error parsing json purchase info", e);
                    // A parse failure still answers the consume request, with general error code 6
                    // and no purchase, so native code is not left waiting.
                    mMainThreadCallbacks.add(new Runnable() {
                        @Override
                        public void run() {
                            onConsumeFinished(6, null);
                        }
                    });
                }
            }
        });
    }

    public void purchase(final String sku, final String developerPayload) {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mHelper != null) {
                    // The flow's activity result returns through the listener registered in the
                    // constructor, which hands it to handleActivityResult and from there to
                    // mPurchaseFinishedListener.
                    mHelper.launchPurchaseFlow(mMainActivity, sku, REQUEST_CODE, mPurchaseFinishedListener, developerPayload);
                } else {
                    Logging.logError(TAG, "GooglePlayIABv3Lib purchase mHelper == null");
                }
            }
        });
    }

    // ===================== JNI delegates =======================
    private native void onSetupFinished(int resultCode, int response);
    private native void onQuerySkuDetailsFinished(int resultCode, SkuDetails[] skuDetails);
    private native void onPurchaseFinished(int resultCode, Purchase info);
    private native void onPurchasesUpdated();
    private native void onQueryPurchasesFinished(int resultCode, Purchase[] purchases);
    private native void onConsumeFinished(int resultCode, Purchase info);

    private static class IabBroadcastReceiver extends BroadcastReceiver {
        public interface IabBroadcastListener {
            void receivedBroadcast();
        }

        private final IabBroadcastListener mListener;

        public IabBroadcastReceiver(IabBroadcastListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any intent matching the registered filter triggers the listener; the intent contents
            // are ignored.
            if (mListener != null) {
                mListener.receivedBroadcast();
            }
        }
    }
}
