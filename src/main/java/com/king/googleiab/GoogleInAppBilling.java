/*
 * Bridges Google Play's in-app billing service to native code: product detail queries, purchases,
 * consumption and owned-purchase listings each run against a bound IInAppBillingService and report
 * back through static native callbacks. connect binds the service, and the connection callback
 * fills mService later, so a request made before that or after disconnect answers with response
 * code 2. Three of the four requests read the service on the main thread and then make the
 * blocking call on a new worker thread. purchase stays on the main thread and launches the buy
 * flow, whose outcome arrives only when the activity result is passed to the static
 * onActivityResult.
 */
package com.king.googleiab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class GoogleInAppBilling
{
	private final static String TAG              = "KUP:(GoogleInAppBilling.java)";
	private final static String RESPONSE_CODE    = "RESPONSE_CODE";
	private final static String DETAILS_LIST     = "DETAILS_LIST";
	private final static String ITEM_ID_LIST     = "ITEM_ID_LIST";
	/**
	 * Tags the buy flow started by purchase; onActivityResult drops any result that does not carry
	 * this request code.
	 */
	private final static int REQUEST_CODE        = 32749;
	/**
	 * Codes this class writes itself: 5 when a SKU query ends with neither a bundle nor an error,
	 * which happens only for an empty SKU list, and 2 when no service is bound.
	 */
	private final static int RESULT_DEVELOPER_ERROR     = 5;
	private final static int RESULT_SERVICE_UNAVAILABLE = 2;

	/**
	 * Filled by onServiceConnected and cleared by onServiceDisconnected and disconnect; while it
	 * is null every request reports code 2.
	 */
	private IInAppBillingService mService;
	private final ServiceConnection mServiceConnection;
	private Activity mActivity;

	/**
	 * Only stores the activity and builds the connection callbacks; nothing is bound until connect
	 * is called.
	 */
	public GoogleInAppBilling( Activity activity )
	{
		mActivity = activity;

		mServiceConnection = new ServiceConnection()
		{

			@Override
			public void onServiceDisconnected( ComponentName name )
			{
				mService = null;
				Log.i( TAG, "onServiceDisconnected" );
			}

			@Override
			public void onServiceConnected( ComponentName name, IBinder service )
			{
				// Wraps the binder so the AIDL methods can be called on it; from here on, requests
				// see a non-null service.
				mService = IInAppBillingService.Stub.asInterface( service );
				Log.i( TAG, "onServiceConnected" );
			}
		};
	}

	/**
	 * Queries details for any number of SKUs by splitting them into pages of at most 20 and
	 * merging each page's DETAILS_LIST into the first page's bundle, then reports one bundle or
	 * one exception through onGetSkuDetails with the caller's ref.
	 */
	void getSkuDetails( final int apiVersion,
	                    final String packageName,
	                    final String type,
	                    final ArrayList< String > skus,
	                    final long ref )
	{
		runOnMainThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// The service is read on the main thread, where the connection callbacks
						// also run, and is then handed to a worker so the blocking query stays off
						// the main thread.
						final IInAppBillingService service = getService();
						runOnWorkerThread(
								new Runnable()
								{
									@Override
									public void run()
									{
										if( service != null )
										{
											final int maxNumItemsPerCall = 20;
											// Ceiling division: for 45 SKUs this gives 2 + 1 = 3
											// calls, and for 0 SKUs it gives 0 calls, so the loop
											// is skipped.
											int numCalls                 = skus.size() / maxNumItemsPerCall + ( skus.size() % maxNumItemsPerCall == 0 ? 0 : 1 );

											Bundle resultBundle = null;
											Exception error     = null;

											for( int i = 0; i < numCalls; ++i )
											{
												int queryStart = i * maxNumItemsPerCall;
												// For 45 SKUs the pages are [0,20), [20,40) and
												// [40,45); the min keeps the last page inside the
												// list.
												int queryEnd   = queryStart + Math.min( skus.size() - queryStart, maxNumItemsPerCall );
												// putStringArrayList needs an ArrayList, and subList
												// returns only a view of skus.
												ArrayList< String > subListSkus = new ArrayList< String >( skus.subList( queryStart,
												                                                                         queryEnd ) );
												try
												{
													// the item id list to query
													Bundle querySkus = new Bundle();
													querySkus.putStringArrayList( ITEM_ID_LIST, subListSkus );
													Bundle response = RepairBundle( service.getSkuDetails( apiVersion, packageName, type, querySkus ) );
													if( resultBundle == null )
														resultBundle = response;
													// A nonzero code stops paging, and that page's
													// error bundle is reported in place of the pages
													// merged so far.
													if( response.getInt( RESPONSE_CODE ) == 0 )
													{
														// The first page's bundle is the accumulator, so
														// later pages append their entries to its list: 20 +
														// 20 + 5 entries for the 45-SKU case.
														if( i > 0 )
															resultBundle.getStringArrayList( DETAILS_LIST ).addAll( response.getStringArrayList( DETAILS_LIST ) );
													} else
													{
														resultBundle = response;
														break;
													}
												} catch( Exception e )
												{
													// An exception on any page is reported in place of
													// the pages merged so far.
													resultBundle = null;
													error = e;
													break;
												}
											}

											// A bundle wins over an error, and the remaining
											// branch is reached only when there were no pages at
											// all.
											if( resultBundle != null )
											{
												onGetSkuDetails( null, resultBundle, ref );
											} else if( error != null )
											{
												onGetSkuDetails( error, null, ref );
											} else
											{
												resultBundle = new Bundle();
												resultBundle.putInt( RESPONSE_CODE, RESULT_DEVELOPER_ERROR );
												onGetSkuDetails( null, resultBundle, ref );
											}
										} else
										{
											Bundle resultBundle = new Bundle();
											resultBundle.putInt( RESPONSE_CODE, RESULT_SERVICE_UNAVAILABLE );
											onGetSkuDetails( null, resultBundle, ref );
										}
									}
								} );
					}
				} );
	}

	/**
	 * Runs entirely on the main thread because startIntentSenderForResult needs the activity.
	 * Failures are reported at once with RESULT_CANCELED, and a started buy flow reports later
	 * through onActivityResult.
	 */
	void purchase( final int apiVersion,
	               final String packageName,
	               final String sku,
	               final String type,
	               final String developerPayload )
	{
		runOnMainThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						IInAppBillingService service = getService();
						if( service == null )
						{
							Intent data = new Intent();
							data.putExtra( RESPONSE_CODE, RESULT_SERVICE_UNAVAILABLE );
							onPurchaseResult( null, Activity.RESULT_CANCELED, data );
						} else
						{
							try
							{
								// A remote failure, or a RESPONSE_CODE of an unexpected type,
								// lands in the catch below as an exception.
								Bundle purchaseData = RepairBundle( service.getBuyIntent( apiVersion, packageName, sku, type, developerPayload ) );
								int response        = purchaseData.getInt( RESPONSE_CODE );
								if( response != 0 )
								{
									Intent data = new Intent();
									data.putExtra( RESPONSE_CODE, response );
									onPurchaseResult( null, Activity.RESULT_CANCELED, data );
								} else
								{
									// When the code is 0 the bundle holds the buy intent; the
									// result of the purchase screen comes back to the activity
									// with REQUEST_CODE.
									PendingIntent pendingIntent = purchaseData.getParcelable( "BUY_INTENT" );
									getActivity()
											.startIntentSenderForResult( pendingIntent.getIntentSender(),
											                             REQUEST_CODE,
											                             new Intent(),
											                             0,
											                             0,
											                             0 );
								}
							} catch( Exception error )
							{
								onPurchaseResult( error, Activity.RESULT_CANCELED, null );
							}
						}
					}
				} );
	}

	/**
	 * Consumes a purchase by its token on a worker thread and reports the service's response code
	 * with the caller's ref.
	 */
	void consumePurchase( final int apiVersion,
	                      final String packageName,
	                      final String token,
	                      final long ref )
	{
		runOnMainThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						final IInAppBillingService service = getService();
						runOnWorkerThread(
								new Runnable()
								{
									@Override
									public void run()
									{
										if( service == null )
										{
											onConsumePurchase( null, RESULT_SERVICE_UNAVAILABLE, ref );
										} else
										{
											try
											{
												int response = service.consumePurchase( apiVersion, packageName, token );
												onConsumePurchase( null, response, ref );
											} catch( Exception error )
											{
												// The response argument is 0 here, the same as a
												// success, so only the non-null error sets this case
												// apart.
												onConsumePurchase( error, 0, ref );
											}
										}
									}
								} );
					}
				} );
	}

	/**
	 * Fetches one page of owned purchases for the product type and hands the repaired bundle, or
	 * the exception, to onGetPurchases with the caller's ref.
	 */
	void getPurchases( final int apiVersion,
	                   final String packageName,
	                   final String productType,
	                   final String continuationToken,
	                   final long ref )
	{
		runOnMainThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						final IInAppBillingService service = getService();
						runOnWorkerThread(
								new Runnable()
								{
									@Override
									public void run()
									{
										if( service == null )
										{
											Bundle bundle = new Bundle();
											bundle.putInt( RESPONSE_CODE, RESULT_SERVICE_UNAVAILABLE );
											onGetPurchases( null, bundle, ref );
										} else
										{
											try
											{
												// An empty token is sent to the service as null; a
												// null token throws here and is reported as an
												// error.
												String continuation = continuationToken.isEmpty() ? null : continuationToken;
												Bundle bundle = RepairBundle( service.getPurchases( apiVersion,
												                                                    packageName,
												                                                    productType,
												                                                    continuation ) );
												onGetPurchases( null, bundle, ref );
											} catch( Exception error )
											{
												onGetPurchases( error, null, ref );
											}
										}
									}
								} );
					}
				} );
	}

	/**
	 * Starts an asynchronous bind to the Play billing service. True means only that the bind was
	 * accepted, because mService is set later in onServiceConnected, so requests made right after
	 * this may still report code 2.
	 */
	boolean connect()
	{
		Intent serviceIntent = new Intent( "com.android.vending.billing.InAppBillingService.BIND" );
		serviceIntent.setPackage( "com.android.vending" );

		boolean success = false;
		Context context = getContext();
		if( context != null )
		{
			success = context.bindService( serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE );
			if( !success )
			{
				Log.e( TAG, "service binding failed" );
			}
		} else
		{
			Log.w( TAG, "context is null, cannot bind to service" );
		}

		return success;
	}

	/**
	 * mService is cleared here because onServiceDisconnected is not called for an explicit unbind.
	 */
	void disconnect()
	{
		Context context = getContext();
		if( context != null )
		{
			context.unbindService( mServiceConnection );
		} else
		{
			Log.w( TAG, "context is null, will not un-bind service" );
		}
		mService = null;
	}

	void dispose()
	{
		// Don't dispose anything here.
	}

	/**
	 * A new Handler is made on each call, and posting means the Runnable runs later even when the
	 * caller is already on the main thread.
	 */
	private void runOnMainThread( Runnable r )
	{
		Handler handler = new Handler( Looper.getMainLooper() );
		handler.post( r );
	}

	/**
	 * Each request gets its own unpooled thread, and the native callbacks for that request run on
	 * it.
	 */
	private void runOnWorkerThread( Runnable r )
	{
		Thread t = new Thread( r );
		t.start();
	}

	/**
	 * Static, so the host activity can forward results without a reference to this object. The
	 * intent is cloned so the repair does not change the caller's copy; null data, or data without
	 * extras, throws and is reported as an error along with the result code.
	 */
	public static void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( requestCode == REQUEST_CODE )
		{
			try
			{
				Intent newData = RepairIntent( (Intent) data.clone() );
				onPurchaseResult( null, resultCode, newData );
			} catch( Exception error )
			{
				onPurchaseResult( error, resultCode, null );
			}
		}
	}

	private IInAppBillingService getService()
	{
		if( mService == null )
		{
			Log.w( TAG, "mService is null, billing service unavailable" );
		}
		return mService;
	}

	private Activity getActivity()
	{
		if( mActivity == null )
		{
			Log.e( TAG, "mActivity is null" );
		}
		return mActivity;
	}

	/**
	 * Both bind and unbind go through this, so both use the same application context of the stored
	 * activity.
	 */
	private Context getContext()
	{
		Context context = null;
		if( getActivity() != null )
		{
			context = getActivity().getApplicationContext();
		}
		if( context == null )
		{
			Log.e( TAG, "context is null" );
		}
		return context;
	}

	/**
	 * A Long such as 7L becomes the int 7, and a missing code becomes 0 (OK). Any other type
	 * throws, and every caller catches that and reports it as an error.
	 */
	private static Bundle RepairBundle( Bundle bundle ) throws Exception
	{
		// Normalizes RESPONSE_CODE to an int, defaulting to 0 when missing.
		Object value = bundle.get( RESPONSE_CODE );
		if( value == null )
		{
			bundle.putInt( RESPONSE_CODE, 0 );
		} else if( value instanceof Long )
		{
			bundle.putInt( RESPONSE_CODE, (int) ( (Long) value ).longValue() );
		} else if( !( value instanceof Integer ) )
		{
			throw new Exception( "Unexpected type for RESPONSE_CODE in bundle: " + value.getClass().getName() );
		}
		return bundle;
	}

	/**
	 * Uses the same rules on the intent's extras; when the intent has no extras, getExtras gives
	 * null and the lookup throws in the caller's try block.
	 */
	private static Intent RepairIntent( Intent intent ) throws Exception
	{
		// Normalizes the RESPONSE_CODE extra to an int, defaulting to 0 when missing.
		Bundle bundle = intent.getExtras();
		Object value  = bundle.get( RESPONSE_CODE );
		if( value == null )
		{
			intent.putExtra( RESPONSE_CODE, 0 );
		} else if( value instanceof Long )
		{
			intent.putExtra( RESPONSE_CODE, (int) ( (Long) value ).longValue() );
		} else if( !( value instanceof Integer ) )
		{
			throw new Exception( "Unexpected type for RESPONSE_CODE in intent: " + value.getClass().getName() );
		}
		return intent;
	}

	// Native callbacks

	private static native void onGetSkuDetails( Exception error, Bundle bundle, long ref );

	/**
	 * Unlike the other callbacks this one carries no ref, so a purchase result is matched to its
	 * request only by when it arrives.
	 */
	private static native void onPurchaseResult( Exception error, int resultCode, Intent data );

	private static native void onGetPurchases( Exception error, Bundle bundle, long ref );

	private static native void onConsumePurchase( Exception error, int response, long ref );
}
