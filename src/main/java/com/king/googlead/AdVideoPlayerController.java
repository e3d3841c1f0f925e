/*
 * Adapts the modified VideoView to the VideoPlayer interface and passes playback events on to
 * every registered callback. A three-value state lets play() tell a fresh start, which fires
 * onPlay, from a resume after pause, which fires onResume. Completion and error listeners on the
 * view set the state back to STOPPED. setVideoPath does not load anything into the view; it only
 * hands the URL to the callbacks.
 */
package com.king.googlead;

import android.media.MediaPlayer;
import android.widget.MediaController;

import com.king.logging.Logging;

import java.util.ArrayList;
import java.util.List;

class AdVideoPlayerController implements VideoPlayer {

    /**
     * STOPPED is the start state and the state after completion, error or stopPlayback; the next
     * play() from it counts as a fresh start.
     */
    private enum PlaybackState {STOPPED, PAUSED, PLAYING}

    private final String LOG_TAG;
    private final List<PlayerCallback> mVideoPlayerCallbacks;
    private PlaybackState mPlaybackState;
    private ModifiedCopyOf_android_widget_VideoView mVideoView;

    AdVideoPlayerController(String logTag, VideoAdViews videoAdViews) {
        mVideoPlayerCallbacks = new ArrayList<>(1);
        LOG_TAG = logTag;
        mVideoView = videoAdViews.getVideoView();
        MediaController mediaController = new MediaController(videoAdViews.getContext());
        mediaController.setAnchorView(mVideoView);
        mPlaybackState = PlaybackState.STOPPED;

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The player is reset and given the view's surface holder again before callbacks
                // learn of completion.
                mediaPlayer.reset();
                mediaPlayer.setDisplay(mVideoView.getHolder());
                mPlaybackState = PlaybackState.STOPPED;
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onCompleted();
                }
            }
        });

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int mediaPlayerErrorCodeWhat, int mediaPlayerErrorCodeExtra) {
                mPlaybackState = PlaybackState.STOPPED;
                Logging.logError(LOG_TAG, "MediaPlayer Error: " + mediaPlayerErrorCodeWhat);
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onError(mediaPlayerErrorCodeWhat, mediaPlayerErrorCodeExtra);
                }
                // Returning true tells MediaPlayer the error was handled, so the completion
                // listener is not also called.
                return true;
            }
        });
    }

    @Override
    public void play() {
        mVideoView.requestFocus();
        mVideoView.start();
        mVideoView.playMusic();
        switch (mPlaybackState) {
            case STOPPED:
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onPlay();
                }
                break;
            case PAUSED:
                for (PlayerCallback callback : mVideoPlayerCallbacks) {
                    callback.onResume();
                }
                break;
            case PLAYING:
                break;
        }
        mPlaybackState = PlaybackState.PLAYING;
    }

    @Override
    public void stopPlayback() {
        mVideoView.stopPlayback();
        mPlaybackState = PlaybackState.STOPPED;
    }

    @Override
    public void pause() {
        mVideoView.pause();
        mPlaybackState = PlaybackState.PAUSED;
        for (PlayerCallback callback : mVideoPlayerCallbacks) {
            callback.onPause();
        }
    }

    @Override
    public void addPlayerCallback(PlayerCallback callback) {
        mVideoPlayerCallbacks.add(callback);
    }

    @Override
    public void setVideoPath(String videoUrl) {
        for (PlayerCallback callback : mVideoPlayerCallbacks) {
            callback.onUrlRetrieved(videoUrl);
        }
    }

    @Override
    public int getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    public void seekTo(int videoPosition) {
        mVideoView.requestFocus();
        mVideoView.seekTo(videoPosition);
        mVideoView.resume();
        mVideoView.playMusic();
    }

    @Override
    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }
}
