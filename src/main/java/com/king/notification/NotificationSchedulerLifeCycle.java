/*
 * Registers activity callbacks with the shared ActivityHelper so that intents from local
 * notifications reach LocalIntentUtils.handleLocalNotification, whether they arrive at activity
 * creation, through onNewIntent or as an activity result. It also writes NotificationCache's queue
 * to a file on pause and reads it back on resume. The listeners are added in the constructor and
 * stay attached until RemoveListeners is called.
 */
package com.king.notification;

import android.content.Intent;
import android.os.Bundle;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

public class NotificationSchedulerLifeCycle {

    private static final String TAG = NotificationSchedulerLifeCycle.class.getSimpleName();

    /**
     * Kept as fields so that RemoveListeners can unregister the same instances the constructor
     * added.
     */
    private ActivityHelper.ActivityLifeCycleListener    activityLifeCycleListener;
    private ActivityHelper.ActivityResultListener       activityResultListener;

    public NotificationSchedulerLifeCycle() {
        Logging.logInfo(TAG, "NotificationSchedulerLifeCycle ctor()");

        // listen to activity life cycle calls and activity results, so intents of local notifications get handled.
        final ActivityHelper activityHelper = ActivityHelper.getInstance();
        activityLifeCycleListener = new ActivityHelper.ActivityLifeCycleListener() {
            @Override
            public void onCreate(Bundle savedInstanceState) {
                Logging.logInfo(TAG, "### onCreate");

                // Reads the intent that started the activity, so a notification intent that caused
                // the launch is handled.
                Intent intent = activityHelper.getActivity().getIntent();
                LocalIntentUtils.handleLocalNotification(intent);
            }

            @Override
            public void onDestroy() {
            }

            @Override
            public void onResume() {
                // Reads back the queue written by onPause, including one saved before the app was
                // killed.
                NotificationCache.deserializeQueue(activityHelper.getActivity());
            }

            @Override
            public void onPause() {
                // Events not yet handed to the engine are kept in a file in case the app gets
                // killed while away.
                NotificationCache.serializeQueue(activityHelper.getActivity());
            }

            @Override
            public void onNewIntent(Intent intent) {
                Logging.logInfo(TAG, "### onNewIntent");

                // A running activity gets later intents here rather than through getIntent.
                LocalIntentUtils.handleLocalNotification(intent);
            }
        };
        activityResultListener = new ActivityHelper.ActivityResultListener() {

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                LocalIntentUtils.handleLocalNotification(data);
            }
        };

        activityHelper.addActivityLifeCycleListener(activityLifeCycleListener);
        activityHelper.addActivityResultListener(activityResultListener);

    }

    /**
     * This is the only place the listeners are unregistered.
     */
    public void RemoveListeners(){
        final ActivityHelper activityHelper = ActivityHelper.getInstance();
        activityHelper.removeActivityLifeCycleListener(activityLifeCycleListener);
        activityHelper.removeActivityResultListener(activityResultListener);
    }
}
