package com.king.notification;

/**
 * The keys of the notification data: the push payload, the scheduled alarm and job extras and the
 * extras of the notification's intents. toString() gives the key as it is carried.
 */
public enum NotificationSchedulerKeys {
    KEY_ID("id"),
    KEY_TITLE("title"),
    KEY_TITLE_KEY("titleKey"),
    KEY_MESSAGE("message"),
    KEY_MESSAGE2("message2"),
    KEY_MESSAGE_ID("msgid"),
    KEY_MESSAGE_ID2("msgid2"),
    KEY_TRACKING_TYPE("trackingType"),
    KEY_TT("tt"),
    KEY_PAYLOAD("pl"),
    KEY_ACTIVITY_CLASS_NAME("activityClassName"),
    KEY_MEDIA_PATH("mediaPath"),
    KEY_BACKGROUND_PATH("backgroundPath"),
    KEY_TEXT_COLOR("textColor"),
    KEY_TEXT_COLOR_CODE("textColorCode"),
    KEY_IMAGE("image"),
    KEY_BACKGROUND("background"),
    KEY_LINK("link"),
    KEY_VISUAL_NOTIFICATION("visual");

    private final String mKey;

    NotificationSchedulerKeys(String key) {
        mKey = key;
    }

    @Override
    public String toString() {
        return mKey;
    }
}
