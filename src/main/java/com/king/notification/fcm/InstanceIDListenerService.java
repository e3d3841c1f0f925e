/*
 * Forwards each refreshed Firebase instance token, when present and non-empty, to the native
 * onDeviceIdRegistered callback.
 */
package com.king.notification.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.king.logging.Logging;
import com.king.notification.PushNotificationSystem;

public class InstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = InstanceIDListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String token = FirebaseInstanceId.getInstance().getToken();
        Logging.logInfo(TAG, "Refreshed token: " + token);

        // An UnsatisfiedLinkError, raised when the native method has no linked implementation, is
        // caught and dropped, and the token is then not reported.
        try {
            if (token != null && !token.isEmpty()) {
                PushNotificationSystem.onDeviceIdRegistered(token);
            }
        }
        catch (java.lang.UnsatisfiedLinkError e) { }
    }
}
