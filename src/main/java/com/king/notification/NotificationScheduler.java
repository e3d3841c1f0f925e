package com.king.notification;

import android.os.Build;

import com.king.jnihelpers.UsedByNativeCode;
import com.king.logging.Logging;
import com.king.sdk.core.KsdkCoreActivityHelper;

@UsedByNativeCode
public class NotificationScheduler {

    private static final String TAG = NotificationScheduler.class.getSimpleName();

    /**
     * Building this field registers activity listeners as soon as the scheduler is created, before
     * the constructor body runs; tearDown removes them.
     */
    private NotificationSchedulerLifeCycle  notificationSchedulerLifeCycle  = new NotificationSchedulerLifeCycle();
    private Scheduler                       mScheduler;
    private Notifier                        mNotifier;

    @UsedByNativeCode
    public NotificationScheduler() {
        // JobScheduler needs API level 21 (Lollipop) or later. The && short-circuits, so the
        // service check only runs there; otherwise AlarmScheduler is used.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (JobSchedulerService.isServiceAvailable(KsdkCoreActivityHelper.getInstance().getActivity()))) {
            mScheduler = new JobScheduler();
        } else {
            mScheduler = new AlarmScheduler();
        }
        mNotifier = new Notifier();
    }

    @UsedByNativeCode
    public void tearDown() {
        // Only the listeners are removed here; notifications already scheduled are not cancelled.
        notificationSchedulerLifeCycle.RemoveListeners();
    }

    /**
     * @param id                        the id of the notification to show
     * @param title                     title of the notification to show
     * @param message                   message of the notification to show
     * @param millis                    time of the notification to show, in milliseconds
     * @param notificationMessageId     message id of the notification
     * @param trackingType              type passed for metrics tracking
     * @param titleKey                  notification title key for localization (if needed)
     * @param mediaPath                 notification image path (if needed)
     * @param backgroundPath            notification image background path (if needed)
     * @param textColor                 notification text color
     */
    @UsedByNativeCode
    public void showNotificationAt(final int id, final String title, final String message, final long millis, final String notificationMessageId, final String trackingType, final String titleKey, final String mediaPath, final String backgroundPath, final int textColor) {
        Logging.logInfo(TAG, "showNotificationAt id: "+id+" millis: "+millis);

        mScheduler.showNotificationAt(id, title, message, millis, notificationMessageId, trackingType, titleKey, mediaPath, backgroundPath, textColor);
    }

    /**
     * @param id    the id of the notification to cancel
     */
    @UsedByNativeCode
    public void cancelNotification(int id) {
        // The id is cancelled in both mScheduler and mNotifier; dropping either call leaves that
        // side untouched.
        mScheduler.cancelNotification(id);
        mNotifier.cancelNotification(id);
    }

    /**
     * Cancel all notifications.
     */
    @UsedByNativeCode
    public void cancelAllNotifications() {
        mScheduler.cancelAllNotifications();
        mNotifier.cancelAllNotifications();
    }

}
