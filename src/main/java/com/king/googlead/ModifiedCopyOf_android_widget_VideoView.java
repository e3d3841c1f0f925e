package com.king.googlead;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.widget.VideoView;

/**
 * The platform's VideoView, changed so that opening a video takes no audio focus: an ad that is
 * loaded ahead does not silence the game. playMusic() takes the music stream's focus when the ad
 * actually plays.
 */
public class ModifiedCopyOf_android_widget_VideoView extends VideoView {

    private final AudioManager mAudioManager;

    public ModifiedCopyOf_android_widget_VideoView(Context context) {
        super(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
    }

    public void playMusic() {
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
}
