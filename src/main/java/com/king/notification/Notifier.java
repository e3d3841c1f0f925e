package com.king.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.king.logging.Logging;
import com.king.sdk.core.KsdkCoreActivityHelper;

/**
 * Shows the game's notifications. A click or a discard opens the activity named when showing, with
 * the extras that LocalIntentUtils (NOTIFICATION 1) and PushIntentUtils.handlePush (NOTIFICATION 2)
 * read back. Images, backgrounds and text colours are not drawn: the system's look is kept.
 */
public class Notifier {

    private static final String TAG = Notifier.class.getSimpleName();

    private static final String CHANNEL_ID = "notifications";
    private static final String EXTRA_NOTIFICATION = "NOTIFICATION";
    private static final String ACTION_DISCARDED = "notification_didcarded";

    private final Context mContext;

    /**
     * Uses the activity the King SDK core is bound to, captured once like in the schedulers.
     */
    public Notifier() {
        this(KsdkCoreActivityHelper.getInstance().getActivity());
    }

    public Notifier(Context context) {
        mContext = context;
    }

    /**
     * Shows a local (isLocal true) or push notification without the push-only parts.
     */
    public void showNotification(int id, String activityClassName, String title, String message, String trackingType, String messageId, String titleKey, boolean isLocal, String mediaPath, String backgroundPath, int textColor) {
        showNotification(id, activityClassName, title, message, trackingType, messageId, titleKey, isLocal, mediaPath, backgroundPath, textColor, null, null, null);
    }

    /**
     * Shows a notification under the given id, replacing one shown under the same id.
     * @param summaryMessage shown below the text, if any
     * @param deepLink set as the data of the intents, if any
     * @param payload carried to the engine on click or discard
     */
    public void showNotification(int id, String activityClassName, String title, String message, String trackingType, String messageId, String titleKey, boolean isLocal, String imagePath, String backgroundPath, int textColor, String summaryMessage, String deepLink, String payload) {
        Logging.logInfo(TAG, "showNotification " + id + " opening " + activityClassName);
        Intent intent = new Intent()
                .setClassName(mContext, activityClassName)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_NOTIFICATION, isLocal ? 1 : 2)
                .putExtra(NotificationSchedulerKeys.KEY_TT.toString(), trackingType)
                .putExtra(NotificationSchedulerKeys.KEY_MESSAGE_ID.toString(), messageId)
                .putExtra(NotificationSchedulerKeys.KEY_TITLE_KEY.toString(), titleKey)
                .putExtra(NotificationSchedulerKeys.KEY_ID.toString(), id)
                .putExtra(NotificationSchedulerKeys.KEY_PAYLOAD.toString(), payload);
        if (deepLink != null) {
            intent.setData(Uri.parse(deepLink));
        }
        // The discard differs from the click by its action only, so both pending intents live
        // side by side under the same request code.
        Intent discardIntent = new Intent(intent).setAction(ACTION_DISCARDED);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        NotificationManager manager = getManager();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        int icon = mContext.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(summaryMessage)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(mContext, id, intent, flags))
                .setDeleteIntent(PendingIntent.getActivity(mContext, id, discardIntent, flags));
        manager.notify(id, builder.build());
    }

    public void cancelNotification(int id) {
        getManager().cancel(id);
    }

    public void cancelAllNotifications() {
        getManager().cancelAll();
    }

    /**
     * @return false if the user turned this app's notifications off (known from API 24 on)
     */
    public boolean areNotificationsEnabled() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || getManager().areNotificationsEnabled();
    }

    private NotificationManager getManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
