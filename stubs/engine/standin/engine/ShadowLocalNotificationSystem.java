package standin.engine;

import com.king.notification.LocalNotificationSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: LocalNotificationSystem's natives, clicks and discards of local notifications. */
@Implements(LocalNotificationSystem.class)
public class ShadowLocalNotificationSystem {
	@Implementation
	protected static void onNotificationClicked(String message, String trackingType, String messageId) {
		Engine.record("LocalNotificationSystem.onNotificationClicked", message, trackingType, messageId);
	}

	@Implementation
	protected static void onNotificationDiscarded(String message, String trackingType, String messageId) {
		Engine.record("LocalNotificationSystem.onNotificationDiscarded", message, trackingType, messageId);
	}
}
