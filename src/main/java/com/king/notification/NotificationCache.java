/*
 * Buffers notification events in a static queue. Any thread may add to it, and they are run later
 * in FIFO order on whichever thread calls update. Each event is an OnNotificationRunnable that
 * forwards its strings to the push or local notification system according to its type.
 * serializeQueue writes pending events to a private file and empties the queue, and
 * deserializeQueue appends them back, so events survive the process being killed.
 */
package com.king.notification;

import android.content.Context;

import com.king.logging.Logging;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NotificationCache {

    private static final String TAG = NotificationCache.class.getSimpleName();

    private static final String QUEUE_FILE = "notifications_queue";

    /**
     * The first three types go to PushNotificationSystem and the two LOCAL_ types go to
     * LocalNotificationSystem.
     */
    enum NotificationType {
        PROCESS,
        CLICK,
        DISCARDED,
        LOCAL_CLICK,
        LOCAL_DISCARDED
    }

    /**
     * Serializable so pending events can be written by serializeQueue; all fields are Strings or
     * an enum, which serialize directly.
     */
    static class OnNotificationRunnable implements Runnable, Serializable {

        private final String message;
        private final String trackingType;
        private final String payload;
        private final String messageId;
        private final NotificationType type;

        public OnNotificationRunnable(String message, String trackingType, String payload, String messageId, NotificationType type) {
            this.message = message;
            this.trackingType = trackingType;
            this.payload = payload;
            this.messageId = messageId;
            this.type = type;
        }

        @Override
        public void run() {
            // Local callbacks take no payload, so the payload field is only used for the push
            // types.
            switch (type) {
                case PROCESS:
                    PushNotificationSystem.onNotificationReceived(message, trackingType, payload, messageId);
                    break;
                case CLICK:
                    PushNotificationSystem.onNotificationClicked(message, trackingType, payload, messageId);
                    break;
                case DISCARDED:
                    PushNotificationSystem.onNotificationDiscarded(message, trackingType, payload, messageId);
                    break;
                case LOCAL_CLICK:
                    LocalNotificationSystem.onNotificationClicked(message, trackingType, messageId);
                    break;
                case LOCAL_DISCARDED:
                    LocalNotificationSystem.onNotificationDiscarded(message, trackingType, messageId);
                    break;
            }
        }
    }

    /**
     * A blocking queue allows add from any thread while update drains it.
     */
    private static BlockingQueue<OnNotificationRunnable> mMainThreadCallbacks = new LinkedBlockingQueue<>();

    // This variable is just here for performance (and less GC pressure)
    // reasons. It is a temporary field and is likely to be reset at some
    // point. It means we can simply reuse the same collection over and
    // over and over...
    private static Collection<OnNotificationRunnable> mTempCallbacks = new ArrayList<>();

    /**
     * Non-blocking, because LinkedBlockingQueue is unbounded here.
     */
    static void add(OnNotificationRunnable runnable) {
        mMainThreadCallbacks.add(runnable);
    }

    /**
     * Reuses one shared static list, so calls to update must not overlap.
     */
    public static void update() {
        mTempCallbacks.clear();

        // drainTo takes a snapshot in FIFO order, and events added while these run wait for the
        // next update.
        mMainThreadCallbacks.drainTo(mTempCallbacks);
        for (Runnable r : mTempCallbacks) {
            r.run();
        }
    }

    // Need to be able to pickle/unpickle the runnables queued in mMainThreadCallbacks
    // in case we get 'killed'
    // NB! Order _should_ be kept...
    static void serializeQueue(Context context) {
        // Drains the queue, so the events leave memory once written.
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            // MODE_PRIVATE replaces any earlier file contents.
            fileOutputStream = context.openFileOutput(QUEUE_FILE, Context.MODE_PRIVATE);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            // The concrete ConcurrentLinkedQueue type matters because deserializeQueue casts to
            // it.
            Queue<OnNotificationRunnable> runnableQueue = new ConcurrentLinkedQueue<>();
            mMainThreadCallbacks.drainTo(runnableQueue);
            objectOutputStream.writeObject(runnableQueue);

        } catch (Exception e) {
            Logging.logError(TAG, "Error serializing queue: " + e);
        } finally {
            // The object stream is closed first so that its buffered bytes are flushed into the
            // file stream before that stream closes.
            closeQuietly(objectOutputStream);
            closeQuietly(fileOutputStream);
        }
    }

    static void deserializeQueue(Context context) {
        // Same location openFileOutput uses, so the existence check matches the file
        // serializeQueue writes.
        File file = new File(context.getFilesDir() + File.separator + QUEUE_FILE);
        if (file.exists()) {
            FileInputStream fis = null;
            ObjectInputStream is = null;
            try {
                fis = context.openFileInput(QUEUE_FILE);
                is = new ObjectInputStream(fis);

                // Fails with a ClassCastException, which is caught and logged, if the file holds
                // any other type.
                ConcurrentLinkedQueue<OnNotificationRunnable> deserializedQueuedRunnables = (ConcurrentLinkedQueue<OnNotificationRunnable>) is.readObject();
                if (deserializedQueuedRunnables != null) {
                    // Restored events are appended after any already queued, keeping their saved
                    // order among themselves.
                    mMainThreadCallbacks.addAll(deserializedQueuedRunnables);
                }
            } catch (Exception e) {
                Logging.logError(TAG, "Error deserializing queue: " + e);
            } finally {
                closeQuietly(is);
                closeQuietly(fis);
            }
        }
    }

    /**
     * Null-safe, so the finally blocks can pass streams that failed to open, and close errors are
     * logged rather than thrown.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logging.logException("Closing quietly", e);
            }
        }
    }
}
