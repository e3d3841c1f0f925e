/*
 * Reads a tapped or dismissed local notification's intent and queues a matching event in
 * NotificationCache. That event then runs on the next NotificationCache.update.
 */
package com.king.notification;

import android.content.Intent;

import com.king.logging.Logging;

public class LocalIntentUtils  {

    private static final String TAG = LocalIntentUtils.class.getSimpleName();

    private LocalIntentUtils() {
    }

    /**
     * Handles local notification
     * @param intent the intent the notification delivered
     */
    public static void handleLocalNotification(Intent intent) {
        if(intent != null && intent.getExtras()!= null) {
            Logging.logInfo(TAG, "handleLocalNotification");

            // getInt returns 0 for a missing key, so only intents whose NOTIFICATION extra is
            // exactly 1 are handled.
            if (intent.getExtras().getInt("NOTIFICATION") == 1) {
                String trackingType = intent.getExtras().getString("tt");
                String uniqueMessageId = intent.getExtras().getString("msgid");
                String title = intent.getExtras().getString("titleKey");
                int msgId = intent.getExtras().getInt("id");

                Logging.logInfo(TAG, "msgId: " + msgId + " trackingType: " + trackingType + " uniqueMessageId: " + uniqueMessageId);
                // The title key fills the message slot and the payload is empty, because local
                // events carry no payload.
                NotificationCache.add(new NotificationCache.OnNotificationRunnable(title, trackingType, "", uniqueMessageId, getNotificationType(intent.getAction())));
            }
        }
    }

    private static NotificationCache.NotificationType getNotificationType(String action) {
        // Only this exact action string counts as a discard; any other action, including null, is
        // treated as a click.
        if("notification_didcarded".equals(action)) {
            return NotificationCache.NotificationType.LOCAL_DISCARDED;
        }

        return NotificationCache.NotificationType.LOCAL_CLICK;
    }
}
