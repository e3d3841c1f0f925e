/*
 * Hooks notification intents into the activity life cycle. Constructing it registers one listener
 * with ActivityHelper, and that listener hands each launch or new intent to
 * PushIntentUtils.handlePush. Every construction adds another listener, so each extra instance
 * handles the same intents again.
 */
package com.king.notification.fcm;

import android.content.Intent;
import android.os.Bundle;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;
import com.king.notification.PushIntentUtils;

/**
 * The FcmLifeCycleHelper.
 */
public class FcmLifeCycleHelper {

    private static final String TAG = FcmLifeCycleHelper.class.getSimpleName();

    /**
     * Instantiates a new FcmLifeCycleHelper
     */
    public FcmLifeCycleHelper() {

        final ActivityHelper activityHelper = ActivityHelper.getInstance();
        // Add listeners for Life-cycle events
        activityHelper.addActivityLifeCycleListener(
            new ActivityHelper.ActivityLifeCycleListener () {
                @Override
                public void onCreate(Bundle savedInstanceState) {
                    Logging.logInfo(TAG, "### onCreate");
                    // On creation, the intent that started the current activity is checked, which
                    // covers a notification tap that launched the app.
                    Intent intent = activityHelper.getActivity().getIntent();
                    PushIntentUtils.handlePush(intent);
                }

                @Override
                public void onResume() {
                }

                @Override
                public void onPause() {
                }

                @Override
                public void onDestroy() {
                }

                @Override
                public void onNewIntent(Intent intent) {
                    Logging.logInfo(TAG, "### onNewIntent");
                    // An intent delivered to the running activity arrives here rather than in
                    // onCreate, so both paths reach handlePush.
                    PushIntentUtils.handlePush(intent);
                }
            }
        );
    }
}
