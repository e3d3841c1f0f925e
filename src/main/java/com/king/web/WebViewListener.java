package com.king.web;

/**
 * Receives the callbacks of the game's web views.
 */
public interface WebViewListener {
	void onWebViewPageLoadSuccess(int listener);

	void onWebViewPageLoadError(int listener, String errorInfo);

	void onWebViewMessage(int listener, String namespace, String message, String body);

	void onWebViewBackKeyDown();

	void onWebViewBackKeyUp();
}
