/*
 * Connects native store code to Google Play in-app billing through an IabHelper. The constructor
 * stores a long handle for native code and the public key, registers an activity-result listener
 * and a purchases-updated broadcast receiver, and then starts asynchronous helper setup.
 * querySkuDetails, queryPurchases, consume and purchase run on the UI thread, and each helper or
 * broadcast callback converts its result with getResultCode and queues a Runnable on
 * mMainThreadCallbacks. The native callbacks fire only when native code calls update(), which
 * drains that queue. destroy() removes the registrations and disposes the helper.
 */
package com.king.storemodule;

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

/**
 * This file is referenced from native code. Please keep method signatures in sync with native code
 */
@UsedByNativeCode
public class GooglePlayIABv3Lib {
    // Debug tag, for logging
    public static final String TAG = GooglePlayIABv3Lib.class.getName();

    /**
     * Passed to both purchase flows and checked in the activity-result listener, so only results
     * from flows started here are handed to mHelper.
     */
    private static final int REQUEST_CODE = 20001;

    /**
     * Set only in the constructor and never read in the Java shown; the annotation marks it for
     * native use.
     */
    @UsedByNativeCode
    private long mStoreAndroidObject = 0;

    // The helper object
    private IabHelper mHelper;

    // The game activity
    private Activity mMainActivity;
    /**
     * Kept so that destroy() can pass the same listener instance that the constructor registered.
     */
    private ActivityHelper.ActivityResultListener mActivityResultListener;

    private String mBase64PublicKey;

    /**
     * The list is copied into an array so the native callback receives an array; a null list stays
     * null rather than becoming an empty array.
     */
    private IabHelper.QuerySkuDetailsFinishedListener mQuerySkuDetailsFinishedListener = new IabHelper.QuerySkuDetailsFinishedListener() {
        @Override
        public void onQuerySkuDetailsFinished(final IabResult result, final List<SkuDetails> skuDetails) {
            Logging.logInfo(TAG, "onQuerySkuDetailsFinished(" +
                    result.getResponse() + ", " + (skuDetails != null ? skuDetails.size() : "") + ")");

            final int result_f = getResultCode(result);
            final SkuDetails[] skuDetails_f = (skuDetails != null) ? skuDetails.toArray(new SkuDetails[0]) : null;
            // The result is queued instead of delivered here, so the native method runs only
            // inside update(), on whichever thread calls it.
            mMainThreadCallbacks.add(new Runnable() {
                @Override
                public void run() {
                    GooglePlayIABv3Lib.this.onQuerySkuDetailsFinished(result_f, skuDetails_f);
                }
            });
        }
    };

    /**
     * Listener that's called when we finish querying the items and subscriptions we own
     */
    private IabHelper.QueryPurchasesFinishedListener mQueryPurchasesFinishedListener = new IabHelper.QueryPurchasesFinishedListener() {
        @Override
        public void onQueryPurchasesFinished(final IabResult result,
                                             final List<Purchase> purchases) {

            Logging.logInfo(TAG, "onQueryInventoryFinished(" + result.getResponse() + ", "
                    + (purchases != null ? purchases.size() : "") + ")");
            final int result_f = getResultCode(result);
            final Purchase[] purchases_f = (purchases != null) ? purchases.toArray(new Purchase[0]) : null;
            mMainThreadCallbacks.add(new Runnable() {
                @Override
                public void run() {
                    GooglePlayIABv3Lib.this.onQueryPurchasesFinished(result_f, purchases_f);
                }
            });
        }
    };

    /**
     * Listener that's called when we finish a purchase flow.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            Logging.logInfo(TAG, "onIabPurchaseFinished(" + result.getResponse() + ", ...)");
            final int result_f = getResultCode(result);
            mMainThreadCallbacks.add(new Runnable() {
                @Override
                public void run() {
                    onPurchaseFinished(result_f, purchase);
                }
            });
        }
    };

    /**
     * Called when consumption is complete
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            Logging.logInfo(TAG, "onConsumeFinished(..., " + result.getResponse() + ")");
            final int result_f = getResultCode(result);
            mMainThreadCallbacks.add(new Runnable() {
                @Override
                public void run() {
                    GooglePlayIABv3Lib.this.onConsumeFinished(result_f, purchase);
                }
            });
        }
    };

    /**
     * Order matters: the queue must exist before startBillingHelper runs, because setup completion
     * adds to it. The receiver and activity-result listener are registered before setup starts.
     */
    @UsedByNativeCode
    public GooglePlayIABv3Lib(long storeAndroidObject, String base64PublicKey) {
        mStoreAndroidObject = storeAndroidObject;

        mBase64PublicKey = base64PublicKey;

        // A concurrent queue lets helper and broadcast callbacks add entries on any thread while
        // update() polls it.
        mMainThreadCallbacks = new ConcurrentLinkedQueue<Runnable>();

        ActivityHelper activityHelper = ActivityHelper.getInstance();
        mMainActivity = activityHelper.getActivity();
        activityHelper.addActivityResultListener(mActivityResultListener = new ActivityHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                Logging.logInfo(TAG, "GooglePlayIABv3Lib onGameActivityResult(" + requestCode +
                        "," + resultCode + "," + data);
                // Other request codes come from other users of ActivityHelper and are ignored. The
                // null check covers results arriving after destroy() has cleared mHelper.
                if ((mHelper != null) && (requestCode == REQUEST_CODE)) {
                    mHelper.handleActivityResult(requestCode, resultCode, data);
                }
            }
        });

        // mPurchasesUpdatedListener is declared below, but it is already set here, because Java
        // runs all field initializers before the constructor body.
        mPurchasesUpdatedReceiver = new IabBroadcastReceiver(mPurchasesUpdatedListener);
        IntentFilter purchasesUpdatedFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        mMainActivity.registerReceiver(mPurchasesUpdatedReceiver, purchasesUpdatedFilter);
        startBillingHelper();
    }

    /**
     * The broadcast only schedules onPurchasesUpdated; nothing from the intent is passed to native
     * code.
     */
    private IabBroadcastReceiver.IabBroadcastListener mPurchasesUpdatedListener = new IabBroadcastReceiver.IabBroadcastListener() {
        @Override
        public void receivedBroadcast() {
            Logging.logInfo(TAG,"IabBroadcastListener.receivedBroadcast");
            mMainThreadCallbacks.add(new Runnable() {
                @Override
                public void run() {
                    onPurchasesUpdated();
                }
            });
        }
    };

    private IabBroadcastReceiver mPurchasesUpdatedReceiver;


    /**
     * Converts Google Store result codes to my own result codes
     */
    private static int getResultCode(IabResult result) {
        // Responses 0 through 8 pass through unchanged, for example 3 gives 3.
        // IABHELPER_USER_CANCELLED becomes 1. Anything else, such as 12 or a different negative
        // value, becomes 6.
        if ((result.getResponse() >= 0) &&
                (result.getResponse() <= 8)) {
            return result.getResponse();
        } else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
            return 1;
        }
        return 6; // result_other
    }

    /**
     * Called only from the constructor; the helper can't be used until the setup callback reports
     * a result.
     */
    private void startBillingHelper() {
        mHelper = new IabHelper(mMainActivity, mBase64PublicKey);

        // enable debug logging (for a production application, you should set this to false)
        mHelper.enableDebugLogging(true, TAG);

        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(final IabResult result) {
                final int result_f = getResultCode(result);
                // The raw response is also passed on, so native code can still see the original
                // value when getResultCode has collapsed it to 6.
                final int response = result.getResponse();
                Logging.logInfo(TAG, "Iab setup finished. " + result.isSuccess() +
                        ": " + response);

                mMainThreadCallbacks.add(new Runnable() {
                    @Override
                    public void run() {
                        onSetupFinished(result_f, response);
                    }
                });
            }
        });
    }

    private Queue<Runnable> mMainThreadCallbacks;

    /**
     * Native code must call this repeatedly, or no callback is ever delivered. poll() continues
     * until the queue is empty, so entries added by another thread during the loop also run in the
     * same call.
     */
    @UsedByNativeCode
    public void update() {
        Runnable callback;
        while ((callback = mMainThreadCallbacks.poll()) != null) {
            callback.run();
        }
    }


    /**
     * skus is dereferenced on the UI thread, so a null array throws there rather than in the
     * caller. When mHelper is null the error is only logged, and no onQuerySkuDetailsFinished is
     * ever queued.
     */
    @UsedByNativeCode
    public void querySkuDetails(final String[] skus) {
        mMainActivity.runOnUiThread(new Runnable() {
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

    /**
     * As with querySkuDetails, a missing helper produces a log entry but no native callback.
     */
    @UsedByNativeCode
    public void queryPurchases() {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mHelper != null) {
                    mHelper.queryPurchasesAsync(mQueryPurchasesFinishedListener);
                } else {
                    Logging.logError(TAG, "GooglePlayIABv3Lib queryPurchases mHelper == null");
                }
            }
        });
    }

    @UsedByNativeCode
    public void consume(final String jsonPurchaseInfo, final String signature, final String type) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // The Purchase constructor parses the JSON; a parse failure is reported as
                    // onConsumeFinished(6, null).
                    final Purchase purchase = new Purchase(type, jsonPurchaseInfo, signature);
                    // Only "inapp" purchases reach the helper. Every other type is reported as
                    // consumed with result 0 and the parsed purchase, without calling the helper.
                    if (type.equals("inapp")) {
                        if (mHelper != null) {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        } else {
                            Logging.logError(TAG, "GooglePlayIABv3Lib consume mHelper == null");
                        }
                    } else {
                        // Don't consume subscriptions
                        mMainThreadCallbacks.add(new Runnable() {
                            @Override
                            public void run() {
                                onConsumeFinished(0, purchase);
                            }
                        });
                    }

                } catch (JSONException e) {
                    Logging.logException("Error parsing json purchase info", e);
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

    /**
     * Like the other requests, this posts to the UI thread and returns immediately; the outcome
     * arrives through mPurchaseFinishedListener and update().
     */
    public void purchase(final String sku, final String type, final String developerPayload ) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mHelper != null) {
                    // Only "subs" uses the subscription flow; any other type, including "inapp",
                    // uses the regular flow.
                    if (type.equals("subs")) {
                        mHelper.launchSubscriptionPurchaseFlow(mMainActivity, sku, REQUEST_CODE,
                                mPurchaseFinishedListener, developerPayload);
                    } else {
                        mHelper.launchPurchaseFlow(mMainActivity, sku, REQUEST_CODE,
                                mPurchaseFinishedListener, developerPayload);
                    }

                } else {
                    Logging.logError(TAG, "GooglePlayIABv3Lib purchase mHelper == null");
                }

            }
        });
    }

    /**
     * Must run on the activity that registered the receiver. mHelper is set to null, so later
     * requests and activity results only log or are ignored. Runnables already queued are not
     * removed and still run on the next update().
     */
    public void destroy() {
        mMainActivity.unregisterReceiver(mPurchasesUpdatedReceiver);
        mPurchasesUpdatedReceiver = null;
        ActivityHelper.getInstance().removeActivityResultListener(mActivityResultListener);

        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Each of these native methods is invoked only from Runnables drained by update().
     */
    private native void onQuerySkuDetailsFinished(int resultCode, SkuDetails[] skuDetails);

    private native void onQueryPurchasesFinished(int resultCode, Purchase[] purchases);

    private native void onConsumeFinished(int resultCode, Purchase purchase);

    private native void onPurchaseFinished(int resultCode, Purchase purchase);

    private native void onSetupFinished(int resultCode, int response);

    private native void onPurchasesUpdated();

    /**
     * Forwards every broadcast it receives; which intents arrive is decided by the filter
     * registered in the constructor. Being a static class, it holds only the listener, not the
     * outer instance directly.
     */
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
            if (mListener != null) {
                mListener.receivedBroadcast();
            }
        }
    }

}
