/*
 * Started service that turns an alarm intent into a notification. onCreate builds the Notifier
 * before any onStartCommand call uses it. onStartCommand reads the scheduling extras by their
 * NotificationSchedulerKeys names and hands them to the Notifier. Each start request is then
 * stopped at once, so the service only lives while it handles one intent.
 */
package com.king.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.king.logging.Logging;

public class AlarmService extends Service {

    private static final String TAG = AlarmService.class.getSimpleName();

    private Notifier mNotifier;

    public AlarmService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is reached only through start
        // intents.
        Logging.logInfo(TAG, "Got bind intent:" + intent.toString());

        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotifier = new Notifier(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is logged and still reaches stopSelf below.
        if (intent == null) {
            Logging.logError(TAG, "Got NULL intent!");
        } else {
            Logging.logInfo(TAG, String.format("Got alarm intent %s", intent.toString()));

            String messageText = intent.getStringExtra(NotificationSchedulerKeys.KEY_MESSAGE.toString());
            String messageId = intent.getStringExtra(NotificationSchedulerKeys.KEY_MESSAGE_ID.toString());
            // With no message text, nothing is shown, but the start is still stopped.
            if (messageText != null) {
                // A missing id becomes 0 and a missing text color becomes -1.
                mNotifier.showNotification(
                        intent.getIntExtra(NotificationSchedulerKeys.KEY_ID.toString(), 0),
                        intent.getStringExtra(NotificationSchedulerKeys.KEY_ACTIVITY_CLASS_NAME.toString()),
                        intent.getStringExtra(NotificationSchedulerKeys.KEY_TITLE.toString()),
                        messageText,
                        intent.getStringExtra(NotificationSchedulerKeys.KEY_TRACKING_TYPE.toString()),
                        messageId,
                        intent.getStringExtra(NotificationSchedulerKeys.KEY_TITLE_KEY.toString()),
                        true,
                        intent.getStringExtra(NotificationSchedulerKeys.KEY_MEDIA_PATH.toString()),
                        intent.getStringExtra(NotificationSchedulerKeys.KEY_BACKGROUND_PATH.toString()),
                        intent.getIntExtra(NotificationSchedulerKeys.KEY_TEXT_COLOR.toString(), -1)
                );
            }
        }

        // Each intent is handled at once, so the service stops once the latest one is done.
        stopSelf(startId);
        // If the process is killed, the system will not restart the service until a new intent
        // arrives.
        return START_NOT_STICKY;
    }

}
