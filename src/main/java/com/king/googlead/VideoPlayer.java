package com.king.googlead;

/**
 * A video player as the ad playback sees it; it reports what happens to its PlayerCallbacks.
 */
public interface VideoPlayer {

    interface PlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onCompleted();

        void onError(int mediaPlayerErrorCodeWhat, int mediaPlayerErrorCodeExtra);

        void onUrlRetrieved(String url);
    }

    void play();

    void pause();

    void stopPlayback();

    void seekTo(int videoPosition);

    void setVideoPath(String videoUrl);

    int getDuration();

    int getCurrentPosition();

    void addPlayerCallback(PlayerCallback callback);
}
