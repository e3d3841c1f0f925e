package com.king.ksdk;

/**
 * Hands the web view callbacks to the engine.
 */
class WebListenerJavaBridge {
	public native void onWebViewPageLoadSuccess(int listener);

	public native void onWebViewPageLoadError(int listener, String errorInfo);

	public native void onWebViewMessage(int listener, String namespace, String message, String body);

	public native void onWebViewBackKeyDown();

	public native void onWebViewBackKeyUp();
}
