package com.king.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.king.logging.Logging;
import com.king.sdk.core.KsdkCoreActivityHelper;

/**
 * Schedules each notification as a one-shot AlarmManager alarm that starts AlarmService with the
 * notification data as intent extras.
 */
public class AlarmScheduler implements Scheduler {

    private static final String TAG = AlarmScheduler.class.getSimpleName();

    private static final String ALARM_ACTION = "com.king.notification.ALARM";
    private static final String ALARM_CATEGORY = "com.king.notification.ALARM";

    /**
     * Captured once when the scheduler is constructed. Later calls keep using this activity even
     * if it has since been replaced.
     */
    private Context context = KsdkCoreActivityHelper.getInstance().getActivity();

    AlarmScheduler() {
    }

    /**
     * Scheduling and cancelling must build the same action, category and component. PendingIntent
     * matching ignores extras, so these plus the id are what identify an alarm.
     */
    private Intent createIntent() {
        Intent alarmScheduleIntent = new Intent(context, AlarmService.class);
        alarmScheduleIntent.setAction(ALARM_ACTION);
        alarmScheduleIntent.addCategory(ALARM_CATEGORY);
        return alarmScheduleIntent;
    }

    private void createAlarm(Context context, int id, long alarmTimestampMs, Intent intent) {
        // Logged in seconds, e.g. 90000 ms logs as 90.
        Logging.logInfo(TAG, String.format("Creating alarm %d at timestamp %d", id, alarmTimestampMs / 1000));

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The notification id is the request code, so each id maps to its own PendingIntent. An
        // existing match for the id gets the new extras.
        PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP takes a wall-clock timestamp and wakes the device. Setting an alarm with the
        // same PendingIntent replaces the earlier one.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTimestampMs, pendingIntent);
    }
    /**
     * Show a notification at a certain time when the application is in the background
     * @param id the notification id
     * @param messageTitle the message title
     * @param messageText the message text
     * @param timeMs the timestamp for when the notification should show
     * @param messageId the unique message id
     * @param trackingType the custom trackingType parameter
     * @param messageTitleKey the key used to get the message title
     */
    @Override
    public void showNotificationAt(int id, String messageTitle, String messageText, long timeMs, String messageId, String trackingType, String messageTitleKey, String mediaPath, String backgroundPath, int textColor) {
        Intent i = createIntent();
        i.putExtra(NotificationSchedulerKeys.KEY_MESSAGE.toString(), messageText);
        i.putExtra(NotificationSchedulerKeys.KEY_TITLE.toString(), messageTitle);
        // Records which activity class the notification should open later.
        i.putExtra(NotificationSchedulerKeys.KEY_ACTIVITY_CLASS_NAME.toString(), context.getClass().getName());
        i.putExtra(NotificationSchedulerKeys.KEY_MESSAGE_ID.toString(), messageId);
        i.putExtra(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString(), trackingType);
        i.putExtra(NotificationSchedulerKeys.KEY_TITLE_KEY.toString(), messageTitleKey);
        i.putExtra(NotificationSchedulerKeys.KEY_ID.toString(), id);
        i.putExtra(NotificationSchedulerKeys.KEY_MEDIA_PATH.toString(), mediaPath);
        i.putExtra(NotificationSchedulerKeys.KEY_BACKGROUND_PATH.toString(), backgroundPath);
        i.putExtra(NotificationSchedulerKeys.KEY_TEXT_COLOR.toString(), textColor);

        createAlarm(context, id, timeMs, i);
    }

    /**
     * Cancel a particular notification previously scheduled
     * @param id the message id
     */
    @Override
    public void cancelNotification(int id) {
        Intent i = createIntent();
        // Getting the pending intent with FLAG_NO_CREATE flag. This will only get the pending intent,
        // if an intent matching it was previously created. If not found, the method will return null.
        PendingIntent p = PendingIntent.getService(context, id, i, PendingIntent.FLAG_NO_CREATE);
        // Null means no PendingIntent exists for this id and intent, so there is nothing to
        // cancel.
        if (p != null) {
            Logging.logInfo(TAG, String.format("Cancelling alarm ID %d", id));
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(p);
        } else {
            Logging.logWarning(TAG, String.format("Could not find alarm ID %d", id));
        }

    }


    /**
     * Not supported for alarms; does nothing.
     */
    @Override
    public void cancelAllNotifications() {
    }

}
