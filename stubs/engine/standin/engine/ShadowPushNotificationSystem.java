package standin.engine;

import com.king.notification.PushNotificationSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: PushNotificationSystem's natives, push token and push messages. */
@Implements(PushNotificationSystem.class)
public class ShadowPushNotificationSystem {
	@Implementation
	protected static void onNotificationReceived(String message, String trackingType, String payload, String messageId2) {
		Engine.record("PushNotificationSystem.onNotificationReceived", message, trackingType, payload, messageId2);
	}

	@Implementation
	protected static void onNotificationClicked(String message, String trackingType, String payload, String messageId2) {
		Engine.record("PushNotificationSystem.onNotificationClicked", message, trackingType, payload, messageId2);
	}

	@Implementation
	protected static void onNotificationDiscarded(String message, String trackingType, String payload, String messageId2) {
		Engine.record("PushNotificationSystem.onNotificationDiscarded", message, trackingType, payload, messageId2);
	}

	@Implementation
	protected static void onDeviceIdRegistered(String id) {
		Engine.record("PushNotificationSystem.onDeviceIdRegistered", id);
	}
}
