package com.king.analytics;

import static org.junit.Assert.assertEquals;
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

import java.util.Arrays;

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
		assertEquals(0, hidden.launch(5, "http://a/"));
		assertEquals(1, hidden.launch(5, "http://b/"));
		assertEquals(2, hidden.launch(5, "http://c/"));
		assertEquals("http://b/", shadowOf(webView(1)).getLastLoadedUrl());

		// The test plays the web engine: page events go to the client each web view was given.
		WebViewClient failed = shadowOf(webView(0)).getWebViewClient();
		failed.onReceivedError(webView(0), -2, "host lookup", "http://a/");
		failed.onReceivedError(webView(0), -2, "host lookup", "http://a/");
		failed.onPageFinished(webView(0), "http://a/");
		shadowOf(webView(1)).getWebViewClient().onPageFinished(webView(1), "http://b/");
		hidden.reset();
		shadowOf(webView(2)).getWebViewClient().onPageFinished(webView(2), "http://c/");

		assertEquals("[analytics.HiddenWebView.HandleCallback[5, 0, false], analytics.HiddenWebView.HandleCallback[5, 1, true]]",
				Engine.calls().toString());
	}
}
