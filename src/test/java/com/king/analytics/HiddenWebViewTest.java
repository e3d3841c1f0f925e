/*
 * Checks HiddenWebView under Robolectric. launch adds a web view to the activity's content and
 * returns its index, and the test drives each view's WebViewClient by hand. The calls recorded by
 * Engine then show which loads reported back. Engine.clear in setUp keeps calls from earlier tests
 * out of that list.
 */
package com.king.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class HiddenWebViewTest {
	private Activity activity;

	@Before
	public void setUp() {
		Engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private WebView webView(int index) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(index);
	}

	@Test
	public void eachRequestCallsBackOnceAndNoneAfterReset() {
		HiddenWebView hidden = new HiddenWebView(activity);
		// Indexes count up from 0 with each launch, and the first argument, 5, returns as the
		// first value of every HandleCallback.
		assertEquals(0, hidden.launch(5, "http://a/"));
		assertEquals(1, hidden.launch(5, "http://b/"));
		assertEquals(2, hidden.launch(5, "http://c/"));
		WebView a = webView(0), b = webView(1), c = webView(2);
		assertEquals("http://b/", shadowOf(b).getLastLoadedUrl());

		// The test plays the web engine: page events go to the client each web view was given.
		WebViewClient failed = shadowOf(a).getWebViewClient();
		// Two errors followed by a finish on view a still give one callback, with false. View b's
		// clean finish gives true. View c finishes after reset and gives none, so only two calls
		// are recorded.
		failed.onReceivedError(a, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://a/");
		failed.onReceivedError(a, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://a/");
		failed.onPageFinished(a, "http://a/");
		shadowOf(b).getWebViewClient().onPageFinished(b, "http://b/");
		hidden.reset();
		shadowOf(c).getWebViewClient().onPageFinished(c, "http://c/");

		assertEquals("[analytics.HiddenWebView.HandleCallback[5, 0, false], analytics.HiddenWebView.HandleCallback[5, 1, true]]",
				Engine.calls().toString());
		// Each web view is gone once its load ended, and a redirect was loaded by the client alone.
		assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
		assertTrue(shadowOf(a).wasDestroyCalled() && shadowOf(b).wasDestroyCalled() && shadowOf(c).wasDestroyCalled());
		hidden.launch(5, "http://d/");
		assertTrue(shadowOf(webView(0)).getWebViewClient().shouldOverrideUrlLoading(webView(0), "http://e/"));
	}
}
