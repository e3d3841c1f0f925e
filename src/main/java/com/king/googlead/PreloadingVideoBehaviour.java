package com.king.googlead;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;

import java.lang.reflect.Method;

/**
 * Downloads the ad video ahead of time and plays it from the downloaded file
 */

class PreloadingVideoBehaviour implements DownloadVideoFromURL.OnVideoDownloadedListener {

    private String mVideoPath;
    private int mVideoFileSize = 0;
    private final String LOG_TAG;
    private AdProviderIMAImpl mController;

    PreloadingVideoBehaviour(String tag, AdProviderIMAImpl adProviderIMAImpl) {
        LOG_TAG = tag;
        mController = adProviderIMAImpl;
    }

    /**
     * videoView is not used here; the arguments go to the download as URL then ad unit type, the
     * order the task reads them in.
     */
    public void onUrlRetrieved(String videoUrl, Context context,  ModifiedCopyOf_android_widget_VideoView videoView, String type) {
        new DownloadVideoFromURL(LOG_TAG, context, this).execute(videoUrl, type);
    }

    public void onAttemptToUsePreloading(AdsRenderingSettings adsRenderingSettings) {
        // Preloading is enabled through reflection on a declared method of AdsRenderingSettings.
        try {
            // true = we would like to use preloading
            Method m = AdsRenderingSettings.class.getDeclaredMethod("setEnablePreloading", boolean.class);
            m.setAccessible(true);
            m.invoke(adsRenderingSettings, true);
        } catch (Throwable t) {
            mController.videoDownloadError(t.toString());
        }
    }

    public void onShowAd(ModifiedCopyOf_android_widget_VideoView videoView) {
        // mVideoPath stays null until onVideoDownloaded has run.
        videoView.setVideoPath(mVideoPath);
    }

    @Override
    public void onVideoDownloaded(String filepath, int fileSize) {
        mVideoPath = filepath;
        // Kept so a later media player error can report the size of the file that was played.
        mVideoFileSize = fileSize;
        mController.loadComplete();
    }

    @Override
    public void onVideoDownloadError(String error) {
        mController.videoDownloadError(error);
    }

    /**
     *
     * @param builder The builder to add elements to
     * @return The same object but with extra information added
     */
    public AdError.AdErrorBuilder onMediaPlayerError(AdError.AdErrorBuilder builder) {
        return builder.addToErrorLog("videoFileSize", Integer.toString(mVideoFileSize));
    }

}
