package com.king.googlead;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * While started, tells the listener each new volume of one audio stream. The system writes volume
 * changes to its settings, which this observes.
 */
class VolumeObserver {

    interface OnAudioStreamVolumeChangedListener {
        void onAudioStreamVolumeChanged(int streamType, int volume);
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    private ContentObserver mContentObserver;
    private int mLastVolume;

    VolumeObserver(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    void start(final int streamType, final OnAudioStreamVolumeChangedListener listener) {
        stop();
        mLastVolume = mAudioManager.getStreamVolume(streamType);
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // Settings change for many reasons; only a new volume of this stream is reported.
                int volume = mAudioManager.getStreamVolume(streamType);
                if (volume != mLastVolume) {
                    mLastVolume = volume;
                    listener.onAudioStreamVolumeChanged(streamType, volume);
                }
            }
        };
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mContentObserver);
    }

    void stop() {
        if (mContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }
}
