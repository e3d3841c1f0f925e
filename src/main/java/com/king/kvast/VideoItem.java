/*
 * Wraps one Android MediaPlayer and relays its events and the results of control calls to native
 * code, tagging each with the handle set by initialize. The expected order is initialize, prepare,
 * then after onPrefetched the display, play, pause, seek and stop calls, with update polled for
 * position and release at the end. Player state errors from most control and query calls are
 * caught and printed, so calls made in the wrong player state do nothing and queries return 0 or
 * false.
 */
package com.king.kvast;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class VideoItem {
    /**
     * Native handle passed to every native callback; 0 before initialize and after release.
     */
    private long mInstance;
    private MediaPlayer mPlayer;
    private Activity mContext;

    // Construction/destruction
    public VideoItem(Activity context) {
        mContext = context;
        mPlayer = new MediaPlayer();
        mPlayer.setScreenOnWhilePlaying(true);
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            // Per-listener flag so native gets one buffering start and one completion per stall
            // instead of every percent update.
            private boolean mBuffering = false;
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // For updates 40, 70, 100: 40 starts buffering and reports 40, 70 is dropped, and
                // 100 reports completion.
                if(mBuffering){
                    if(percent == 100){
                        mBuffering = false;
                        onBufferingComplete(mInstance);
                    }
                } else if(percent != 100){
                    mBuffering = true;
                    onBuffering(mInstance, percent);
                }
            }
        });

        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onPrefetched(mInstance);
            }
        });

        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("KVAST","onError what="+what+" extra="+extra);
                VideoItem.this.onError(mInstance);
                // Returning false makes MediaPlayer also call the completion listener, so native
                // receives onError followed by onCompleted.
                return false;
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onCompleted(mInstance, mp.getCurrentPosition());
            }
        });

        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.d("KVAST","onInfo what="+what+" extra="+extra);
                // Info events are only logged; true marks them handled.
                return true;
            }
        });
    }

    // Set callback handle
    public void initialize(long instance) {
        mInstance = instance;
    }

    public void release() {
        mInstance = 0;
        mPlayer.setOnVideoSizeChangedListener(null);
        mPlayer.release();
    }

    // File handling
    public void prepare(String file) {
        try {
            if(file.startsWith("content://")){
                AssetFileDescriptor asset = null;
                String assetFile = file.substring("content://".length()+1);
                try
                {
                    asset = mContext.getAssets().openFd(assetFile);
                    mPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
                finally
                {
                    if (asset != null)
                    {
                        // MediaPlayer lets the caller close the descriptor once setDataSource
                        // returns, so it is closed whether or not that call succeeded.
                        asset.close();
                    }
                }
            } else {
                mPlayer.setDataSource(file);
            }
            // Returns at once; readiness arrives later through onPrepared as onPrefetched.
            mPlayer.prepareAsync();
        }
        catch (IOException e) {
            e.printStackTrace();
            // Data-source failures reach native through the same onError callback as player
            // errors.
            onError(mInstance);
        }
    }

    // Surface callback
    public void setDisplay(SurfaceHolder holder) {
        try {
            mPlayer.setDisplay(holder);
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // Playback control
    public boolean isPlaying() {
        boolean res = false;
        try {
            res = mPlayer.isPlaying();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Meant to be polled: pushes the current position to the UI as onSeek and to native as
     * onUpdate; 0 is sent if the player cannot report it.
     */
    public void update(PlayerInterface ui) {
        int position = getCurrentPosition();
        ui.onSeek(position);
        onUpdate(mInstance, position);
    }

    public void play(MediaPlayer.OnVideoSizeChangedListener l) {
        try {
            // The size listener is attached on each play and detached in release.
            mPlayer.setOnVideoSizeChangedListener(l);
            mPlayer.start();
            // Native hears of playback only after start returns without throwing.
            onPlay(mInstance, mPlayer.getCurrentPosition());
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        try {
            mPlayer.pause();
            onPause(mInstance, mPlayer.getCurrentPosition());
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void stop(int reason) {
        try {
            // Position taken before stopping so native gets the point where playback ended.
            long msec = mPlayer.getCurrentPosition();
            mPlayer.stop();
            onStop(mInstance, msec, reason);
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void seekTo(int msec) {
        try{
            mPlayer.seekTo(msec);
        }
        catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    public int getDuration() {
        int res = 0;
        try{
            res = mPlayer.getDuration();
        }
        catch (IllegalStateException e){
            e.printStackTrace();
        }
        return res;
    }

    public int getCurrentPosition() {
        int res = 0;
        try {
            res = mPlayer.getCurrentPosition();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return res;
    }

    // Video properties
    public int getWidth() {
        int res = 0;
        try {
            res = mPlayer.getVideoWidth();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return res;
    }

    public int getHeight() {
        int res = 0;
        try {
            res = mPlayer.getVideoHeight();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return res;
    }

    // Callbacks to native
    public void click(int type){
        // Forwards a click type to native with the current handle.
        onClick(mInstance, type);
    }

    private native void onPrefetched(long instance);
    private native void onPlay(long instance, long msec);
    private native void onPause(long instance, long msec);
    private native void onStop(long instance, long msec, int reason);
    private native void onUpdate(long instance, long msec);
    private native void onCompleted(long instance, long msec);
    private native void onError(long instance);
    private native void onBuffering(long instance, int percent);
    private native void onBufferingComplete(long instance);
    private native void onClick(long instance, int type);
}
