/*
 * Drives Google sign-in for a native host through a hierarchical state machine. Public calls and
 * Google API callbacks only queue events, and the queued events take effect when update() is
 * called, which runs the state listeners below. Sign-in first connects the GoogleApiClient, then
 * runs either a silent sign-in or the sign-in activity, whose result comes back through
 * onActivityResult. Success, failure and sign-out are reported through native methods tagged with
 * the instance handle given to the constructor.
 */
package com.king.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.king.core.activityhelper.ActivityHelper;
import com.king.google.hsm.Event;
import com.king.google.hsm.StateListener;
import com.king.google.hsm.StateMachine;
import com.king.logging.Logging;

public class Session
	implements ActivityHelper.ActivityResultListener,
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener
{
	public static final int STATE_ROOT = 0;
	public static final int STATE_DISCONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECT_SILENT = 3;
	public static final int STATE_CONNECT_DIALOG = 4;
	public static final int STATE_SUSPENDED = 5;
	public static final int STATE_CONNECTED = 6;
	public static final int STATE_SIGNED_OUT = 7;
	public static final int STATE_SIGN_IN_SILENT = 8;
	public static final int STATE_SIGN_IN_DIALOG = 9;
	public static final int STATE_SIGNED_IN = 10;
	
	/**
	 * Event ids are matched against transitions on the current state first and then on its
	 * ancestors, so a transition declared on a parent serves all of its children.
	 */
	private static final int EVENT_SUCCESS = 0;
	private static final int EVENT_FAILED = 1;
	private static final int EVENT_DONE = 2;
	private static final int EVENT_SIGN_IN_SILENT = 3;
	private static final int EVENT_SIGN_IN_DIALOG = 4;
	private static final int EVENT_SUSPEND = 5;
	private static final int EVENT_DISCONNECT = 6;
	
	/**
	 * Request code passed to startActivityForResult by the dialog state; onActivityResult handles
	 * only results that carry it.
	 */
	private static final int RC_SIGN_IN = 9001;
	
	/**
	 * Handle passed back to every native notification; close() sets it to 0.
	 */
	private long mInstance;
	private StateMachine mStateMachine;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set by handleSignInResult before it queues EVENT_SUCCESS, so it is filled in by the time
	 * StateSignedIn reads it on a later update.
	 */
	private GoogleSignInAccount mCurrentAccount;
	
	public Session(long instance, String clientId)
	{
		mInstance = instance;
		// Parents are added before their children because the builder looks up a parent when the
		// child is added. Example: signIn(true) in DISCONNECTED moves to CONNECT_SILENT and enters
		// CONNECTING, which connects. onConnected's SUCCESS then moves to SIGN_IN_SILENT, entering
		// CONNECTED and SIGNED_OUT on the way. The sign-in outcome is found on SIGNED_OUT and
		// leads to SIGNED_IN or DISCONNECTED. Building enters DISCONNECTED with a null event,
		// which its listener ignores, so the client is not touched before it exists.
		mStateMachine = new StateMachine.Builder()
				.addState(STATE_ROOT)
					.done()
				.addState(STATE_DISCONNECTED, STATE_ROOT, new StateDisconnected())
					.addTransition(EVENT_SIGN_IN_SILENT, STATE_CONNECT_SILENT)
					.addTransition(EVENT_SIGN_IN_DIALOG, STATE_CONNECT_DIALOG)
					.done()
				.addState(STATE_CONNECTING, STATE_ROOT, new StateConnecting())
					.addTransition(EVENT_FAILED, STATE_DISCONNECTED)
					.done()
				.addState(STATE_CONNECT_SILENT, STATE_CONNECTING)
					.addTransition(EVENT_SUCCESS, STATE_SIGN_IN_SILENT)
					.done()
				.addState(STATE_CONNECT_DIALOG, STATE_CONNECTING)
					.addTransition(EVENT_SUCCESS, STATE_SIGN_IN_DIALOG)
					.done()
				.addState(STATE_SUSPENDED, STATE_CONNECTING)
					.done()
				.addState(STATE_CONNECTED, STATE_ROOT)
					.addTransition(EVENT_DISCONNECT, STATE_DISCONNECTED)
					.done()
				.addState(STATE_SIGNED_OUT, STATE_CONNECTED)
					.addTransition(EVENT_SUCCESS, STATE_SIGNED_IN)
					.addTransition(EVENT_FAILED, STATE_DISCONNECTED)
					.done()
				.addState(STATE_SIGN_IN_SILENT, STATE_SIGNED_OUT, new StateSignInSilent())
					.done()
				.addState(STATE_SIGN_IN_DIALOG, STATE_SIGNED_OUT, new StateSignInDialog())
					.done()
				.addState(STATE_SIGNED_IN, STATE_CONNECTED, new StateSignedIn())
					.done()
				.build(STATE_DISCONNECTED);
		
		ActivityHelper helper = ActivityHelper.getInstance();
		helper.addActivityResultListener(this);
		
		GoogleSignInOptions gso =
			new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			.requestIdToken(clientId)
			.requestServerAuthCode(clientId)
			.requestEmail()
			.requestScopes(new Scope("https://www.googleapis.com/auth/contacts.readonly"))
			.build();
		
		mGoogleApiClient = new GoogleApiClient.Builder(helper.getActivity())
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
	}
	
	/**
	 * Unregisters from activity results and disconnects the client; any notification still fired
	 * afterwards, such as a pending sign-out callback, carries 0 as its instance.
	 */
	public void close()
	{
		ActivityHelper.getInstance().removeActivityResultListener(this);
		mGoogleApiClient.disconnect();
		mInstance = 0;
	}
	
	/**
	 * Must be called repeatedly by the host: queued events change state only here, and listeners
	 * run on the calling thread.
	 */
	public void update()
	{
		mStateMachine.update();
	}
	
	public void signIn(boolean silent)
	{
		// Only DISCONNECTED has transitions for the two sign-in events, so a request made while
		// connecting or connected finds none and is dropped on the next update.
		if(silent)
			mStateMachine.push(EVENT_SIGN_IN_SILENT);
		else
			mStateMachine.push(EVENT_SIGN_IN_DIALOG);
	}
	
	public void signOut()
	{
		// EVENT_DISCONNECT is declared only on CONNECTED, so it works from any signed-out,
		// signing-in or signed-in state and is dropped while disconnected or connecting.
		mStateMachine.push(EVENT_DISCONNECT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if(requestCode == RC_SIGN_IN)
        {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
	}
	
	@Override
	public void onConnected(Bundle connectionHint)
	{
		mStateMachine.push(EVENT_SUCCESS);
	}
	
	@Override
	public void onConnectionSuspended(int cause)
	{
		mStateMachine.push(EVENT_SUSPEND);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// The error text travels as event data and reaches notifySessionOpenFailed once the FAILED
		// transition lands in DISCONNECTED.
		mStateMachine.push(EVENT_FAILED, connectionResult.getErrorMessage());
	}
	
	/**
	 * Called with the dialog's activity result or the silent sign-in result. Both outcomes are
	 * resolved by SIGNED_OUT's transitions: success goes to SIGNED_IN, failure to DISCONNECTED.
	 */
	private void handleSignInResult(GoogleSignInResult result)
	{
		if(result.isSuccess())
		{
			mCurrentAccount = result.getSignInAccount();
			mStateMachine.push(EVENT_SUCCESS);
		}
		else
		{
			Logging.logInfo("Google+", "Google SignIn failed: " + result.getStatus());
			mCurrentAccount = null;
			mStateMachine.push(EVENT_FAILED, result.getStatus().getStatusMessage());
		}
	}
	
	private native void notifySessionOpen(long instance, String id, String idToken, String authCode);
	private native void notifySessionOpenFailed(long instance, String message);
	private native void notifySessionClosed(long instance);

	private final class StateDisconnected extends StateListener
	{
		@Override
		public void onEnterState(Event event)
		{
			// The initial entry made while the machine is built carries no event and must do
			// nothing.
			if(event == null)
				return;
				
			switch(event.getId())
			{
				case EVENT_FAILED:
				{
					// Reached on FAILED from a connecting state or from SIGNED_OUT; the event
					// data, which may be null, becomes the failure message.
					mGoogleApiClient.disconnect();
					notifySessionOpenFailed(mInstance, event.getData());
					break;
				}
		
				case EVENT_DISCONNECT:
				{
					// Signing out needs a connected client, so the close notification waits for
					// the sign-out result; otherwise it is sent at once.
					if(mGoogleApiClient.isConnected())
					{
						Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback
						(
							new ResultCallback<Status>()
							{
								@Override
								public void onResult(Status status)
								{
									mGoogleApiClient.disconnect();
									notifySessionClosed(mInstance);
								}
							}
						);
					}
					else
					{
						notifySessionClosed(mInstance);
					}
					break;
				}
			}
		}
	}
	
	private final class StateConnecting extends StateListener
	{
		@Override
		public void onEnterState(Event event)
		{
			// Shared by both connect substates through their parent; the outcome returns as a
			// queued event from onConnected or onConnectionFailed.
			mGoogleApiClient.connect();
		}
	}
	
	private final class StateSignInSilent extends StateListener
	{
		@Override
		public void onEnterState(Event event)
		{
			OptionalPendingResult<GoogleSignInResult> result = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
	
			// The result may already be available; either way the same handler queues the outcome.
			if(result.isDone())
			{
				handleSignInResult(result.get());
			}
			else
			{
				result.setResultCallback
				(
					new ResultCallback<GoogleSignInResult>()
					{
						@Override
						public void onResult(GoogleSignInResult googleSignInResult)
						{
							handleSignInResult(googleSignInResult);
						}
					}
				);
			}
		}
	}
	
	private final class StateSignInDialog extends StateListener
	{
		@Override
		public void onEnterState(Event event)
		{
			Activity activity = ActivityHelper.getInstance().getActivity();
			// Without an activity the dialog cannot be shown, so FAILED is queued with no message
			// and leads to DISCONNECTED.
			if(activity != null)
			{
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
				activity.startActivityForResult(signInIntent, RC_SIGN_IN);
			}
			else
				mStateMachine.push(EVENT_FAILED);
		}
	}
	
	private final class StateSignedIn extends StateListener
	{
		@Override
		public void onEnterState(Event event)
		{
			Logging.logInfo("Google+", "Account info\n" +
					"name:\t" + mCurrentAccount.getDisplayName() + "\n" +
					"email:\t" + mCurrentAccount.getEmail() + "\n" +
					"id:\t\t" + mCurrentAccount.getId());
			
			// The ID token and server auth code were requested with the client id in the
			// constructor's sign-in options.
			notifySessionOpen(mInstance, mCurrentAccount.getId(), mCurrentAccount.getIdToken(), mCurrentAccount.getServerAuthCode());
		}
	}
}
