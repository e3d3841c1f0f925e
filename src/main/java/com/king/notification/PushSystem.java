package com.king.notification;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.king.jnihelpers.UsedByNativeCode;
import com.king.logging.Logging;
import com.king.notification.fcm.FcmLifeCycleHelper;
import com.king.sdk.core.KsdkCoreActivityHelper;

/**
 * Instantiated and called from native code, so the constructor and the annotated method signatures
 * must keep their names and parameters.
 */
@UsedByNativeCode
public class PushSystem {

    private static final String TAG = PushSystem.class.getSimpleName();
    private Context mContext;
    private Notifier mNotifier;
    /**
     * Static so that only one lifecycle listener is registered, however many PushSystem instances
     * are created. A second listener would handle each push intent twice.
     */
    private static FcmLifeCycleHelper mLifeCycleHelper = null;

    @UsedByNativeCode
    PushSystem() {
        mContext = KsdkCoreActivityHelper.getInstance().getActivity();
        mNotifier = new Notifier();
        if (mLifeCycleHelper == null) {
            mLifeCycleHelper = new FcmLifeCycleHelper();
        } else {
            Logging.logInfo(TAG, "FcmLifeCycleHelper already created");
        }
    }

    @UsedByNativeCode
    /**
     * Initializes the Firebase service.
     * @param senderId The sender id (not used)
     */
    public void initialize(String senderId) {
        // Does nothing when Google Play services is unavailable. A null or empty token is not
        // reported here; InstanceIDListenerService reports it once it is refreshed.
        if (isSupported()) {

            // Initialize the Firebase application
            FirebaseApp.initializeApp(this.mContext);

            // Register the device
            String token = FirebaseInstanceId.getInstance().getToken();
            Logging.logInfo(TAG, "Refreshed token: " + token);
            if (token != null && !token.isEmpty()) {
                PushNotificationSystem.onDeviceIdRegistered(token);
            }
        }
    }

    @UsedByNativeCode
    /**
     * Determines whether the push service is supported by the device.
     * @return <c>true</c> if push service is supported, <c>false</c> otherwise
     */
    public boolean isSupported() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        return availability.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
    }

    @UsedByNativeCode
    /**
     * Checks whether the notifications are enabled on this device
     * @return <c>true</c> if notifications are enabled, <c>false</c> otherwise
     */
    public boolean areNotificationsEnabled() {
        return mNotifier.areNotificationsEnabled();
    }
}
