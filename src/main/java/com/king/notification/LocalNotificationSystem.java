package com.king.notification;

/**
 * The engine's side of local notifications: a click or discard of one, handed on by
 * NotificationCache.update.
 */
public class LocalNotificationSystem {

    public native static void onNotificationClicked(String message, String trackingType, String messageId);

    public native static void onNotificationDiscarded(String message, String trackingType, String messageId);
}
