package com.king.notification;

/**
 * Schedules local notifications to show at a time; AlarmScheduler and JobScheduler implement it.
 */
public interface Scheduler {

    void showNotificationAt(int id, String messageTitle, String messageText, long timeMs, String messageId, String trackingType, String messageTitleKey, String mediaPath, String backgroundPath, int textColor);

    void cancelNotification(int id);

    void cancelAllNotifications();
}
