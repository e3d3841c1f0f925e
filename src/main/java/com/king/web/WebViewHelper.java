package com.king.web;

/**
 * Holds the listener that the game's web views report to.
 */
public class WebViewHelper {
	public static WebViewListener mWebViewListener;
}
