/*
 * Wraps a native ad state machine, identified by an address, behind synchronized Java calls. Each
 * call forwards the enum's int value, the optional parameters and the stored address to
 * AdProviderStateMachineNativeFunctions. Every method locks on the wrapper, so resetting the
 * address to 0 cannot interleave with a forward already in progress. The State ordinals and the
 * NonStateEvent offsets are the numeric contract with native code.
 */
package com.king.adprovider;

public class AdProviderStateMachineWrapper
{
	// The values are passed to native code; do not change the order.
	public enum State
	{
		Init,
		ReadyToLoad,
		OsBelowMinVersion,
		Loading,
		LoadingAd,
		ReadyToPlay,
		AboutToPlay,
		Playing,
		PlayCompleted,
		PlaySkipped,
		LearnMoreTouched,
		DisplayingCompanionAd,
		EndCardClicked,
		AdSessionCompleted,
		ReadyToPlayPaused,
		ReadyToPlayResumed,
		PlayingPaused,
		PlayingResumed,
		LoadFailed,
		PlayFailed;
		/**
		 * Each state's number is its ordinal, so Init is 0 and PlayFailed is 19.
		 */
		public final int value = ordinal();
	}

	// The values are passed to native code; do not change the order.
	public enum NonStateEvent
	{
		VideoFirstQuartile,
		VideoMidPoint,
		VideoThirdQuartile,
		VideoVolumeChanged;

		/**
		 * Events are numbered from 9, so VideoFirstQuartile is 9 and VideoVolumeChanged is 12.
		 */
		public final int value = ordinal() + 9;
	}

	public enum ErrorCode
	{
		/**
		 * Carries an explicit numeric code rather than its ordinal.
		 */
		VIDEO_DOWNLOAD_FAILED(5005);

		public final int value;
		ErrorCode(int ec)
		{
			value = ec;
		}
	}

	// Address of the native AdProviderStateMachine; reset to 0 once the native object is gone.
	private long mAdProviderStateMachineAddress;

	// Passed to native code when no parameters are given.
	private static final AdProviderNameValuePairs sEmptyParams = new AdProviderNameValuePairs();

	public AdProviderStateMachineWrapper(long aAdProviderStateMachineAddress)
	{
		synchronized(this) {
			mAdProviderStateMachineAddress = aAdProviderStateMachineAddress;
		}
	}

	public State currentState()
	{
		synchronized(this) {
			int state = AdProviderStateMachineNativeFunctions.currentState(mAdProviderStateMachineAddress);
			// The native int is used directly as an index into State.values(), so any number
			// outside 0 to 19 throws ArrayIndexOutOfBoundsException.
			return State.values()[state];
		}
	}

	public void sendAdProviderEvent(NonStateEvent nonStateEvent, AdProviderNameValuePairs params)
	{
		synchronized(this) {
			AdProviderStateMachineNativeFunctions.sendAdProviderEvent(nonStateEvent.value, params, mAdProviderStateMachineAddress);
		}
	}

	public void tryMoveTo(State state, AdProviderNameValuePairs params)
	{
		synchronized(this) {
			AdProviderStateMachineNativeFunctions.tryMoveTo(state.value, params, mAdProviderStateMachineAddress);
		}
	}

	public void moveTo(State state, AdProviderNameValuePairs params)
	{
		synchronized(this) {
			AdProviderStateMachineNativeFunctions.moveTo(state.value, params, mAdProviderStateMachineAddress);
		}
	}

	public void tryMoveTo(State state)
	{
		synchronized(this) {
			// Passes the shared empty parameter set, so native code gets a non-null parameter
			// object even when the caller supplies none.
			AdProviderStateMachineNativeFunctions.tryMoveTo(state.value, sEmptyParams, mAdProviderStateMachineAddress);
		}
	}

	public void moveTo(State state)
	{
		synchronized(this) {
			AdProviderStateMachineNativeFunctions.moveTo(state.value, sEmptyParams, mAdProviderStateMachineAddress);
		}
	}

	public void moveToLoadErrorState(String errorDomain, int adErrorCode, String errorDescription)
	{
		synchronized(this) {
			AdProviderStateMachineNativeFunctions.moveToLoadErrorState(errorDomain, adErrorCode, errorDescription, mAdProviderStateMachineAddress);
		}
	}

	public void moveToShowErrorState(String errorDomain, int adErrorCode, String errorDescription, float playheadPos)
	{
		synchronized(this) {
			AdProviderStateMachineNativeFunctions.moveToShowErrorState(errorDomain, adErrorCode, errorDescription, playheadPos, mAdProviderStateMachineAddress);
		}
	}

	public void resetAdProviderStateMachineAddress()
	{
		synchronized(this) {
			// Later forwards pass 0 as the address. Because of the lock, no forward that started
			// before this call is still running when it returns.
			mAdProviderStateMachineAddress = 0;
		}
	}

	public void logBreadcrumb(String prefix, String log)
	{
		synchronized(this) {
			// Does not use the address, so it still works after a reset, though it is still taken
			// under the lock.
			AdProviderStateMachineNativeFunctions.logBreadcrumb(prefix, log);
		}
	}
}
