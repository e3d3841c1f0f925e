/*
 * Runs scheduled notification jobs. JobScheduler calls onStartJob, which reads the id, texts,
 * tracking data, media paths and colour from the job's extras under the NotificationSchedulerKeys
 * names and has Notifier show a local notification at once. Before scheduling, callers can use
 * isServiceAvailable to check that the service is declared in the manifest.
 */
package com.king.notification;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;

import com.king.logging.Logging;

/**
 * The job service that JobScheduler targets: a job shows the notification its extras describe.
 */
public class JobSchedulerService extends JobService {

    private static final String TAG = JobSchedulerService.class.getSimpleName();

    /**
     * @return true if this service is declared in the app's manifest, so jobs can start it
     */
    public static boolean isServiceAvailable(Context context) {
        // getServiceInfo throws NameNotFoundException when no service of this class is declared;
        // flag 0 asks for no extra metadata.
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, JobSchedulerService.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        Logging.logInfo(TAG, "onStartJob " + params.getJobId());
        // Missing extras fall back to 0 for the id, -1 for the text colour and null for the
        // strings; true marks the notification as local, so its click intent carries NOTIFICATION
        // 1.
        new Notifier(getApplicationContext()).showNotification(
                extras.getInt(NotificationSchedulerKeys.KEY_ID.toString(), 0),
                extras.getString(NotificationSchedulerKeys.KEY_ACTIVITY_CLASS_NAME.toString()),
                extras.getString(NotificationSchedulerKeys.KEY_TITLE.toString()),
                extras.getString(NotificationSchedulerKeys.KEY_MESSAGE.toString()),
                extras.getString(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString()),
                extras.getString(NotificationSchedulerKeys.KEY_MESSAGE_ID.toString()),
                extras.getString(NotificationSchedulerKeys.KEY_TITLE_KEY.toString()),
                true,
                extras.getString(NotificationSchedulerKeys.KEY_MEDIA_PATH.toString()),
                extras.getString(NotificationSchedulerKeys.KEY_BACKGROUND_PATH.toString()),
                extras.getInt(NotificationSchedulerKeys.KEY_TEXT_COLOR.toString(), -1));
        // The work is done here, nothing runs on.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // onStartJob finishes synchronously, so there is nothing to stop, and returning false asks
        // for no reschedule.
        return false;
    }
}
