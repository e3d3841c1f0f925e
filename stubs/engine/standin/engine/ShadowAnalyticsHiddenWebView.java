/*
 * Under Robolectric this replaces HandleCallback, so calls only land in Engine.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: the analytics HiddenWebView's callback. */
@Implements(className = "com.king.analytics.HiddenWebView")
public class ShadowAnalyticsHiddenWebView {
	@Implementation
	protected static void HandleCallback(long selfptr, int requestId, boolean success) {
		Engine.record("analytics.HiddenWebView.HandleCallback", selfptr, requestId, success);
	}
}
