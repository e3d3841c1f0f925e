package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: WebListenerJavaBridge's natives, the web view callbacks of the King SDK. */
@Implements(className = "com.king.ksdk.WebListenerJavaBridge")
public class ShadowWebListenerJavaBridge {
	@Implementation
	protected void onWebViewPageLoadSuccess(int listener) {
		Engine.record("WebListenerJavaBridge.onWebViewPageLoadSuccess", listener);
	}

	@Implementation
	protected void onWebViewPageLoadError(int listener, String errorInfo) {
		Engine.record("WebListenerJavaBridge.onWebViewPageLoadError", listener, errorInfo);
	}

	@Implementation
	protected void onWebViewMessage(int listener, String namespace, String message, String body) {
		Engine.record("WebListenerJavaBridge.onWebViewMessage", listener, namespace, message, body);
	}

	@Implementation
	protected void onWebViewBackKeyDown() {
		Engine.record("WebListenerJavaBridge.onWebViewBackKeyDown");
	}

	@Implementation
	protected void onWebViewBackKeyUp() {
		Engine.record("WebListenerJavaBridge.onWebViewBackKeyUp");
	}
}
