/*
 * Receives Firebase data messages and copies every string entry into a Bundle. It then stamps the
 * Bundle with a fresh id from PushIntentUtils.getNextNotifId and passes it to SendMessage, with
 * this service as the context.
 */
package com.king.notification.fcm;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.king.logging.Logging;
import com.king.notification.NotificationSchedulerKeys;
import com.king.notification.PushIntentUtils;

import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {

    private static final String TAG = FcmListenerService.class.getSimpleName();

    public FcmListenerService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Logging.logInfo(TAG, "onMessageReceived " + remoteMessage.getData().get(NotificationSchedulerKeys.KEY_MESSAGE.toString()));

        Bundle data = new Bundle();
        Map<String, String> messageData = remoteMessage.getData();
        for(String key : messageData.keySet()) {
            data.putString(key, messageData.get(key));
        }
        // Put after the copy, so this id replaces any value the message carried under the same
        // key.
        data.putInt(NotificationSchedulerKeys.KEY_ID.toString(), PushIntentUtils.getNextNotifId(this));
        PushIntentUtils.SendMessage(data, this);
    }
}
