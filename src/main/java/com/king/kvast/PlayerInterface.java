package com.king.kvast;

/**
 * Callbacks the video player sends to an on-screen overlay. All times are in milliseconds.
 * onConnected hands over the control that user actions are sent back through.
 */
public interface PlayerInterface {
    void onConnected(PlayerControl control);  // Player connected
    void onDisconnected();                    // Player disconnected
    void onVideoTapped();                     // Video tapped
    void onVideoLengthChanged(int msec);      // Video length changed
    void onSizeChanged(int width, int height);// Surface size changed
    void onPlay();                            // Video playing
    void onPause();                           // Video paused
    void onStop();                            // Video stopped
    void onSeek(int msec);                    // Video seek
    void onBufferingStart();                  // Video buffering started
    void onBufferingUpdate(int percent);      // Video buffer level
    void onBufferingEnd();                    // Video buffering completed
    void onUiVisibilityChanged(boolean visible);// UI visibility changed
}
