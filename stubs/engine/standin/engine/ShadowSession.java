package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: the Google sign-in Session's natives. */
@Implements(className = "com.king.google.Session")
public class ShadowSession {
	@Implementation
	protected void notifySessionOpen(long instance, String id, String idToken, String authCode) {
		Engine.record("Session.notifySessionOpen", instance, id, idToken, authCode);
	}

	@Implementation
	protected void notifySessionOpenFailed(long instance, String message) {
		Engine.record("Session.notifySessionOpenFailed", instance, message);
	}

	@Implementation
	protected void notifySessionClosed(long instance) {
		Engine.record("Session.notifySessionClosed", instance);
	}
}
