/*
 * Turns incoming push data into a system notification plus a queued event, and turns
 * notification-launched intents into click or discard events. SendMessage reads the keyed fields
 * from a Bundle and fills in defaults. It shows a notification through Notifier only when the data
 * asks for one and the app's process is not in the foreground, and then always adds a PROCESS
 * entry to NotificationCache. handlePush handles the intent side: it picks out intents marked as
 * coming from a remote notification and queues them with a type chosen from the intent action.
 * getNextNotifId keeps a wrapping counter in default shared preferences so each notification gets
 * a fresh id.
 */
package com.king.notification;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.king.logging.Logging;

import java.util.Iterator;
import java.util.List;

/**
 * The Class PushIntentUtils.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PushIntentUtils {

    private static final String TAG = PushIntentUtils.class.getSimpleName();
    /**
     * Preference key under which getNextNotifId stores the last id it handed out.
     */
    private static final String PREFERENCE_LAST_NOTIF_ID = "PREFERENCE_LAST_NOTIF_ID";
    /**
     * Lower bound of the id range; ids cycle from 0x10000 up to 0xFFFFF and never reach
     * LAST_PUSH_NOTIFICATION_ID.
     */
    private static final int FIRST_PUSH_NOTIFICATION_ID = 0x10000;
    /**
     * The last push notification id.
     */
    private static final int LAST_PUSH_NOTIFICATION_ID = 0x100000;

    /**
     * Instantiates a new PushIntentUtils
     */
    private PushIntentUtils() {
        // This is here to enforce correct usage
    }

    /**
     * Send message.
     *
     * @param data the data
     * @param service    Push callback.
     */
    public static void SendMessage(Bundle data, Service service) {
        Logging.logInfo(TAG, String.format("MESSAGE INTENT %s",data.toString()));
        Context applicationContext = service.getApplicationContext();
        // A missing title falls back to the application label.
        String title = data.getString(NotificationSchedulerKeys.KEY_TITLE.toString());
        if(title == null) {
            title = getAppLabel(applicationContext);
        }
        String message = data.getString(NotificationSchedulerKeys.KEY_MESSAGE.toString());
        // Defaults to 0 when no id is in the bundle; FcmListenerService puts one from
        // getNextNotifId before calling here.
        int id = data.getInt(NotificationSchedulerKeys.KEY_ID.toString(), 0);
        String trackingType = data.getString(NotificationSchedulerKeys.KEY_TT.toString());
        String payload = data.getString(NotificationSchedulerKeys.KEY_PAYLOAD.toString());
        String imageUrl = data.getString(NotificationSchedulerKeys.KEY_IMAGE.toString());
        String summaryMessage = data.getString(NotificationSchedulerKeys.KEY_MESSAGE2.toString());
        String deepLink = data.getString(NotificationSchedulerKeys.KEY_LINK.toString());
        String background = data.getString(NotificationSchedulerKeys.KEY_BACKGROUND.toString());

        // White is kept when no colour code is sent, or when it is not a colour.
        int textColor = Color.WHITE;
        String textColorCode = data.getString(NotificationSchedulerKeys.KEY_TEXT_COLOR_CODE.toString());
        if(textColorCode != null) {
            try {
                textColor = Color.parseColor(textColorCode);
            }
            catch (IllegalArgumentException ignored) { }
        }

        // "-1" is used when the data carries no second message id, and both the notification and
        // the cache entry receive it.
        String messageId2 = "-1";
        if (data.getString(NotificationSchedulerKeys.KEY_MESSAGE_ID2.toString()) != null)
            messageId2 = data.getString(NotificationSchedulerKeys.KEY_MESSAGE_ID2.toString());

        boolean visualNotification = true; // default is true
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other value
        // sent, such as "1" or "yes", hides the notification; only a missing value keeps the
        // default of true.
        String visualNotificationString = data.getString(NotificationSchedulerKeys.KEY_VISUAL_NOTIFICATION.toString());
        if(visualNotificationString != null) {
            visualNotification = Boolean.parseBoolean(visualNotificationString);
        }

        // Resolved here so the notification can open the launcher activity of this package.
        String activityClassName = getActivityClassName(applicationContext);

        Logging.logInfo(TAG, String.format("GOT %s/%s TYPE %s PAYLOAD %s IMAGE %s", title, message, trackingType, payload, imageUrl));
        // The system notification is skipped while the app's process is in the foreground, but the
        // cache entry below is still added.
        if (visualNotification && !applicationInForeground(service)) {
            Logging.logInfo(TAG, "Launching system notification.");
            Notifier notifier = new Notifier(applicationContext);
            notifier.showNotification(id, activityClassName, title, message, trackingType, messageId2, "", false, imageUrl, background, textColor, summaryMessage, deepLink, payload);
        }

        // Added on every call, whether or not a notification was shown, with type PROCESS and the
        // resolved message id.
        NotificationCache.add(new NotificationCache.OnNotificationRunnable(message, trackingType, payload, messageId2, NotificationCache.NotificationType.PROCESS));
    }

    /**
     * @return the app label
     */
    private static String getAppLabel (Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Returns the user-visible label from the application info, converted from CharSequence to
        // String.
        return pm.getApplicationLabel(applicationInfo).toString();
    }

    /**
     * @return the launcher activity class name
     */
    private static String getActivityClassName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // The component of the launcher intent gives the class name of the activity the launcher
        // starts for this package.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        return launchIntent.getComponent().getClassName();
    }

    /**
     * @return True if the application is in foreground
     */
    private static boolean applicationInForeground (Service service) {
        ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first entry of this list is examined; the result is true only when that process
        // has this package's name and foreground importance.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        boolean isActivityFound = false;

        // An empty list, or a first process with another name, leaves the result false.
        if (!processes.isEmpty() && processes.get(0).processName.equalsIgnoreCase(service.getPackageName())) {
            if (processes.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isActivityFound = true;
            } else {
                isActivityFound = false;
            }
        }

        Logging.logDebug(TAG, "applicationInForeground: " + isActivityFound);
        return isActivityFound;
    }

    /**
     * Copy bundle content.
     * @param bundleFrom the bundle from
     * @param bundleTo the bundle to
     */
    public static void copyBundleContent(BaseBundle bundleFrom, BaseBundle bundleTo) {
        // Only String and Integer values are copied; values of any other type, including null, are
        // skipped, and keys already present in bundleTo are overwritten.
        Iterator<String> iterator = bundleFrom.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = bundleFrom.get(key);
            if (value instanceof String) {
                bundleTo.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundleTo.putInt(key, (int) value);
            }
        }
    }

    /**
     * Get the next notification id.
     * @param context The context
     * @return the next notification id
     */
    public static int getNextNotifId(Context context) {
        // The last issued id persists across app restarts through default shared preferences.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the default 0x10000 is read and incremented, so the first id issued
        // is 0x10001.
        int id = pref.getInt(PREFERENCE_LAST_NOTIF_ID, FIRST_PUSH_NOTIFICATION_ID);
        id++;
        // Wraps the range: a stored 0xFFFFF becomes 0x100000 here and is reset to 0x10000, so ids
        // stay between 0x10000 and 0xFFFFF.
        if(id >= LAST_PUSH_NOTIFICATION_ID) {
            id = FIRST_PUSH_NOTIFICATION_ID;
        }
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value for the next call.
        pref.edit().putInt(PREFERENCE_LAST_NOTIF_ID, id).apply();
        return id;
    }

    /**
     * Invoked on start.
     * @param intent The invoking intent
     */
    public static void handlePush(Intent intent){
        // A "NOTIFICATION" extra of 2 marks an intent coming from a remote notification
        if ((intent.getExtras() != null) && (intent.getExtras().getInt("NOTIFICATION")==2)) {
            Logging.logInfo(TAG,"Handling remote notification click");

            // The click extras use the short keys "tt", "msgid" and "pl"; the message text is
            // passed as an empty string.
            String trackingType = intent.getExtras().getString("tt");
            String messageId2 = intent.getExtras().getString("msgid");
            String payload = intent.getExtras().getString("pl");
            // The type comes from the intent's action, so the same extras are queued either as a
            // click or as a discard.
            NotificationCache.add(new NotificationCache.OnNotificationRunnable("", trackingType, payload, messageId2, getNotificationType(intent.getAction())));
        }
    }

    /**
     * Gets the notification type.
     *
     * @param action the action
     * @return the notification type
     */
    private static NotificationCache.NotificationType getNotificationType(String action) {
        // Only the exact action "notification_didcarded" means DISCARDED; any other action,
        // including null, counts as CLICK.
        return "notification_didcarded".equals(action) ? NotificationCache.NotificationType.DISCARDED : NotificationCache.NotificationType.CLICK;
    }
}
