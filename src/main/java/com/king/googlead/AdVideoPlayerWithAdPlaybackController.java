package com.king.googlead;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects a video player to the IMA ad playback and forwards the player state to the registered ad callbacks.
 */
public class AdVideoPlayerWithAdPlaybackController {

    /**
     * Ad can display a url. This callback is optional but purpose is if app wants to display url to a user.
     */
    public interface OnUrlRetrievedListener {
        /**
         * This is hint the app should show the url.
         * @param url Url retrieved.
         */
        void onUrlRetrieved(String url);
    }

    /**
     * Ad technology uses a video player to manage playback. If an error occurs its called through this callback.
     */
    public interface MediaPlayerErrorListener {
        /**
         * Error occurred from the media player.
         * @param what
         * @param extra
         */
        void mediaPlayerError(int what, int extra);
    }

    private ViewGroup mAdUiContainer;
    private VideoPlayer mVideoPlayer;
    private VideoAdPlayer mVideoAdPlayer;
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<>(1);
    private ContentProgressProvider mContentProgressProvider;
    private VideoPlayer.PlayerCallback mPlayerCallback;
    /**
     * Gates every forwarded player event: the ad callbacks hear about the player only while this
     * is true, so player events outside an ad are never reported to them.
     */
    private boolean mIsAdDisplayed;
    private int mSavedVideoPosition;
    private OnUrlRetrievedListener mOnUrlRetrievedListener;
    private MediaPlayerErrorListener mMediaPlayerErrorListener;

    /**
     * Create new instance. Call init() before use.
     * @param videoPlayer Current ad player.
     * @param adUiContainer The container layout where ad will show above UI
     * @param listener Optional callback for when this object retrieves a particular url from the ad
     * @param errorListener Optional callback for when an error occurs in the player
     */
    public AdVideoPlayerWithAdPlaybackController(AdVideoPlayerController videoPlayer, ViewGroup adUiContainer, OnUrlRetrievedListener listener, MediaPlayerErrorListener errorListener) {
        mVideoPlayer = videoPlayer;
        mAdUiContainer = adUiContainer;
        mOnUrlRetrievedListener = listener;
        mMediaPlayerErrorListener = errorListener;
    }

    /**
     * Marks the ad as being displayed
     */
    public void setAsDisplayed() {
        mIsAdDisplayed = true;
    }

    /**
     * Call to reset after every ad change
     */
    public void init() {
        // Reset so that a flag or saved position left by the previous ad does not carry into the
        // next one.
        mIsAdDisplayed = false;
        mSavedVideoPosition = 0;

        // A new adapter is built on every init(), so getVideoAdPlayer() returns null before the
        // first call and a different object after each later call.
        mVideoAdPlayer = new VideoAdPlayer() {
            @Override
            public void playAd() {
                mIsAdDisplayed = true;
                mVideoPlayer.play();
            }

            @Override
            public void loadAd(String mediaUri) {
                mVideoPlayer.setVideoPath(mediaUri);
                mIsAdDisplayed = true;
            }

            @Override
            public void stopAd() {
                mVideoPlayer.stopPlayback();
            }

            @Override
            public void pauseAd() {
                mVideoPlayer.pause();
            }

            @Override
            public void resumeAd() {
                // Resuming goes through playAd() so the displayed flag is set again even if a
                // completion or error had cleared it.
                playAd();
            }

            @Override
            public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                mAdCallbacks.add(videoAdPlayerCallback);
            }

            @Override
            public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                mAdCallbacks.remove(videoAdPlayerCallback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // Before an ad is displayed, or while the duration is zero or negative, IMA gets
                // the not-ready marker instead of a meaningless 0 of 0 progress.
                if (!mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(),
                        mVideoPlayer.getDuration());
            }
        };

        // Receive updates from the VideoPlayer and propagate onto every client who listens to this.
        // Added on the first init() only, so a later init() does not forward each event again.
        if (mPlayerCallback != null) {
            return;
        }
        mPlayerCallback = new VideoPlayer.PlayerCallback() {

            /**
             * Video playback has finished
             */
            @Override
            public void onCompleted() {
                // onEnded is sent once per ad: the flag is cleared afterwards, so a repeated
                // completion is ignored until playAd or loadAd sets it again.
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onEnded();
                    }
                    mIsAdDisplayed = false;
                }
            }

            @Override
            public void onError(int mediaPlayerErrorCodeWhat, int mediaPlayerErrorCodeExtra) {
                // The ad callbacks hear of the error before the optional app listener, and only
                // while an ad is displayed; errors outside an ad reach neither.
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onError();
                    }

                    if (mMediaPlayerErrorListener != null) {
                        mMediaPlayerErrorListener.mediaPlayerError(mediaPlayerErrorCodeWhat, mediaPlayerErrorCodeExtra);
                    }

                    // Clearing the flag ends the ad, so later pause and play events from the
                    // player are not forwarded until playAd or loadAd sets it again.
                    mIsAdDisplayed = false;
                }
            }

            @Override
            public void onPause() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onPause();
                    }
                }
            }

            @Override
            public void onPlay() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onPlay();
                    }
                }
            }

            @Override
            public void onResume() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onResume();
                    }
                }
            }

            @Override
            public void onUrlRetrieved(String url) {
                // URLs are passed on whether or not an ad is displayed; the listener is optional.
                if (mOnUrlRetrievedListener != null) {
                    mOnUrlRetrievedListener.onUrlRetrieved(url);
                }
            }
        };
        mVideoPlayer.addPlayerCallback(mPlayerCallback);
    }

    /**
     * @return The container layout the ad is shown in.
     */
    public ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    /**
     * Do not call until a call to init()
     * @return The ad player created in init()
     */
    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    /**
     * @return Whether ad is being displayed
     */
    public boolean getIsAdDisplayed() {
        return mIsAdDisplayed;
    }

    /**
     * @return The content progress provider
     */
    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }

    /**
     *  NB Be sure you want to force stop it!
     */
    public void forceStop() {
        mVideoPlayer.stopPlayback();
    }

    /**
     * Call when entering background
     */
    public void savePosition() {
        // Read before stopPlayback() so the value is where playback was, not the state after
        // stopping.
        mSavedVideoPosition = mVideoPlayer.getCurrentPosition();
        mVideoPlayer.stopPlayback();
    }

    /**
     * Call when entering foreground
     */
    public void restorePosition() {
        // Only seeks and does not restart playback; seeks to 0 if savePosition() was not called
        // since init().
        mVideoPlayer.seekTo(mSavedVideoPosition);
    }


}
