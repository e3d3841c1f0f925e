package com.king.notification;

/**
 * The Class PushNotificationSystem.
 */
public class PushNotificationSystem {

    /**
     * On notification received.
     *
     * @param message the message
     * @param trackingType the tracking type
     * @param payload the payload
     */
    public static void onNotificationReceived(String message, String trackingType, String payload) {
        // Forwards to the native variant with an empty messageId2. The native methods are bound at
        // runtime, so calling any of them before the native library is loaded throws
        // UnsatisfiedLinkError.
        onNotificationReceived(message, trackingType, payload, "");
    }

    /**
     * On notification received.
     *
     * @param message the message
     * @param trackingType the tracking type
     * @param payload the payload
     * @param messageId2 the message id2
     */
    public native static void onNotificationReceived(String message, String trackingType, String payload, String messageId2);

    /**
     * On notification clicked.
     *
     * @param message the message
     * @param trackingType the tracking type
     * @param payload the payload
     * @param messageId2 the message id2
     */
    public native static void onNotificationClicked(String message, String trackingType, String payload, String messageId2);

    /**
     * On notification discarded.
     *
     * @param message the message
     * @param trackingType the tracking type
     * @param payload the payload
     * @param messageId2 the message id2
     */
    public native static void onNotificationDiscarded(String message, String trackingType, String payload, String messageId2);

    /**
     * On Registered to cloud messaging.
     *
     * @param id the registered id
     */
    public native static void onDeviceIdRegistered(String id);

}
