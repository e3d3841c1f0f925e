package com.king.notification;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.king.logging.Logging;
import com.king.sdk.core.KsdkCoreActivityHelper;

/**
 * This name shadows android.app.job.JobScheduler, so the platform class is always written fully
 * qualified.
 */
public class JobScheduler implements Scheduler {

    private static final String TAG = JobScheduler.class.getSimpleName();
    /**
     * Captured once at construction, like in AlarmScheduler.
     */
    private Context context = KsdkCoreActivityHelper.getInstance().getActivity();

    JobScheduler() {
    }

    /**
     * millis is an absolute wall-clock time turned into a delay. For example, now 1000 and millis
     * 61000 give delta 60000 ms. Times at or before now are dropped, not fired at once.
     */
    private void scheduleJob(int id, long millis, PersistableBundle extras) {
        android.app.job.JobScheduler jobScheduler = (android.app.job.JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        long delta = millis - System.currentTimeMillis();
        if(delta > 0) {
            // The job id is the notification id. Scheduling an id that is already pending replaces
            // that job.
            JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, JobSchedulerService.class.getName()))
                    .setMinimumLatency(delta)
                    .setExtras(extras);
            // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0).
            if (jobScheduler.schedule(builder.build()) <= 0) {
                Logging.logInfo(TAG, "Something went wrong, Couldn't schedule the job " + id);
            } else {
                Logging.logInfo(TAG, "Job " + id + " schedules for next " + delta + " millis.");
            }
        } else {
            Logging.logInfo(TAG, "Job " + id + " can't be scheduled. I set up for the past " + (-delta) + " millis.");
        }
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
    public void showNotificationAt(int id, String messageTitle, String messageText, long timeMs, String messageId, String trackingType, String messageTitleKey, String mediaPath, String backgroundPath, int textColor ) {
        // 8 is only the starting capacity. Ten entries go in and the bundle grows as needed.
        PersistableBundle extras = new PersistableBundle(8);
        extras.putString(NotificationSchedulerKeys.KEY_MESSAGE.toString(), messageText);
        extras.putString(NotificationSchedulerKeys.KEY_TITLE.toString(), messageTitle);
        extras.putString(NotificationSchedulerKeys.KEY_ACTIVITY_CLASS_NAME.toString(), context.getClass().getName());
        extras.putString(NotificationSchedulerKeys.KEY_MESSAGE_ID.toString(), messageId);
        extras.putString(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString(), trackingType);
        extras.putString(NotificationSchedulerKeys.KEY_TITLE_KEY.toString(), messageTitleKey);
        extras.putInt(NotificationSchedulerKeys.KEY_ID.toString(), id);
        extras.putString(NotificationSchedulerKeys.KEY_MEDIA_PATH.toString(), mediaPath);
        extras.putString(NotificationSchedulerKeys.KEY_BACKGROUND_PATH.toString(), backgroundPath);
        // A PersistableBundle holds only persistable types, so every value here is a String or an
        // int.
        extras.putInt(NotificationSchedulerKeys.KEY_TEXT_COLOR.toString(), textColor);

        scheduleJob(id, timeMs, extras);
    }

    /**
     * Cancel a particular notification previously scheduled
     * @param id the message id
     */
    @Override
    public void cancelNotification(int id) {
        android.app.job.JobScheduler jobScheduler = (android.app.job.JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling an id that is not scheduled does nothing.
        jobScheduler.cancel(id);
    }

    /**
     * Cancel all previously scheduled notifications
     */
    @Override
    public void cancelAllNotifications() {
        android.app.job.JobScheduler jobScheduler = (android.app.job.JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancels every job scheduled by this app, not only notification jobs.
        jobScheduler.cancelAll();
    }
}
