/*
 * Checks HiddenWebView's handle lifecycle. Each launch adds a web view to the activity's content
 * view and returns the next handle, starting at 1. pollStatus reports 0 while loading, 2 once a
 * page finished cleanly and 3 when an error came before the finish. Each status is reported once;
 * after that the handle reads 0 again.
 */
package com.king.gameplatform.adtruth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.king.core.activityhelper.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiddenWebViewTest {
	@Test
	public void pollReportsTheOutcomeOnceThenForgets() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Binds the activity whose content view receives the web views.
		ActivityHelper.getInstance().init(activity);
		HiddenWebView hidden = new HiddenWebView();
		int ok = hidden.launch("http://a/");
		int failed = hidden.launch("http://b/");
		assertEquals(1, ok);
		assertEquals(2, failed);
		assertEquals(0, hidden.pollStatus(ok));

		// The test plays the web engine: page events go to the client each web view was given.
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Views are added in launch order, so child 0 belongs to the first handle.
		WebView first = (WebView) content.getChildAt(0);
		WebView second = (WebView) content.getChildAt(1);
		shadowOf(first).getWebViewClient().onPageFinished(first, "http://a/");
		WebViewClient client = shadowOf(second).getWebViewClient();
		client.onReceivedError(second, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://b/");
		client.onPageFinished(second, "http://b/");

		assertEquals(2, hidden.pollStatus(ok));
		assertEquals(0, hidden.pollStatus(ok));
		assertEquals(3, hidden.pollStatus(failed));
		assertEquals(0, hidden.pollStatus(failed));
		// Each web view is gone once its load ended, and a redirect was loaded by the client alone.
		assertEquals(0, content.getChildCount());
		assertTrue(shadowOf(first).wasDestroyCalled() && shadowOf(second).wasDestroyCalled());
		hidden.launch("http://c/");
		WebView third = (WebView) content.getChildAt(0);
		assertTrue(shadowOf(third).getWebViewClient().shouldOverrideUrlLoading(third, "http://d/"));
	}
}
