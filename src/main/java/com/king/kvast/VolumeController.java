/*
 * Points the Activity's volume keys at the music stream while active and reports music volume and
 * headset changes to native code under one handle. start saves the current volume-control stream
 * and switches to music, and stop restores it; update must be polled and reports only a changed
 * volume, and audioRouteChanged reports only a state different from the last.
 */
package com.king.kvast;

import android.app.Activity;
import android.media.AudioManager;

public class VolumeController {
    private static final int AUDIO_ROUTE_STATE_HEADSET_UNPLUGGED = 0;
    private static final int AUDIO_ROUTE_STATE_HEADSET_PLUGGED = 1;
    private Activity mActivity = null;
    private AudioManager mAudioManager = null;
    private int mPrevAudioStreamType;
    private final int mAudioStreamType;
    /**
     * -1 matches neither state, so the first call always counts as a change.
     */
    private int mAudioRouteLastState = -1;
    private final long mNativeKvastInstance;
    private final int mMaxVolume;
    private int mCurrentVolume;

    public VolumeController(Activity activity, AudioManager audioManager,
                            long nativeKvastInstance) {
        mActivity = activity;
        mAudioManager = audioManager;
        mNativeKvastInstance = nativeKvastInstance;
        mAudioStreamType = AudioManager.STREAM_MUSIC;
        mPrevAudioStreamType = activity.getVolumeControlStream();
        mMaxVolume = mAudioManager.getStreamMaxVolume(mAudioStreamType);
        // Baseline, so the first update reports only if the volume moved since construction.
        mCurrentVolume = mAudioManager.getStreamVolume(mAudioStreamType);
    }

    public void start() {
        // Re-read here so stop restores the stream in use when start ran.
        mPrevAudioStreamType = mActivity.getVolumeControlStream();
        mActivity.setVolumeControlStream(mAudioStreamType);

    }

    public void stop() {
        mActivity.setVolumeControlStream(mPrevAudioStreamType);
    }

    public void update() {
        int volume = mAudioManager.getStreamVolume(mAudioStreamType);
        if (volume != mCurrentVolume) {
            mCurrentVolume = volume;
            // Float division before scaling: 7 of 15 gives 46.67, truncated to 46.
            int percent = (int) (mCurrentVolume / (float) mMaxVolume * 100);
            onVolumeChanged(mNativeKvastInstance, percent);
        }
    }

    public void audioRouteChanged(int state) {
        if (mAudioRouteLastState != state) {
            mAudioRouteLastState = state;
            switch (mAudioRouteLastState) {
                // Unplugged reports true (built-in speaker), plugged false; other values are only
                // recorded.
                case AUDIO_ROUTE_STATE_HEADSET_UNPLUGGED:
                    onAudioRouteChanged(mNativeKvastInstance, true);
                    break;
                case AUDIO_ROUTE_STATE_HEADSET_PLUGGED:
                    onAudioRouteChanged(mNativeKvastInstance, false);
                    break;
                default:
                    break;
            }
        }
    }

    private native void onVolumeChanged(long instance, int percentage);

    private native void onAudioRouteChanged(long instance, boolean inBuiltSpeaker);
}
