package com.king.adprovider;

/**
 * The native AdProviderStateMachine's entry points. States and events are passed as their
 * values in AdProviderStateMachineWrapper; the address names the native machine (0 once reset).
 */
public class AdProviderStateMachineNativeFunctions {
	public static native int currentState(long adProviderStateMachineAddress);

	public static native void sendAdProviderEvent(int nonStateEvent, AdProviderNameValuePairs params, long adProviderStateMachineAddress);

	public static native void tryMoveTo(int state, AdProviderNameValuePairs params, long adProviderStateMachineAddress);

	public static native void moveTo(int state, AdProviderNameValuePairs params, long adProviderStateMachineAddress);

	public static native void moveToLoadErrorState(String errorDomain, int adErrorCode, String errorDescription, long adProviderStateMachineAddress);

	public static native void moveToShowErrorState(String errorDomain, int adErrorCode, String errorDescription, float playheadPos, long adProviderStateMachineAddress);

	public static native void logBreadcrumb(String prefix, String log);
}
