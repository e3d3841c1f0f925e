package com.king.googlead;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.king.logging.Logging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This task runs in background and will download video to the cache directory.
 *
 * NB The entire file is downloaded and verified before it is reported as ready
 */

class DownloadVideoFromURL extends AsyncTask<String, Void, Void> {
    /**
     * Indexes into the execute() arguments: the URL first, then the ad unit that names the cached
     * file.
     */
    private static final int URL_INDEX = 0;
    private static final int AD_UNIT_INDEX = 1;
    private static final int BUFFER_SIZE = 8192;
    /**
     * Classes to inherit from this to be notified when the download is complete
     */
    interface OnVideoDownloadedListener {
        /**
         * Callback notifying client that the video download is complete
         * @param filepath The video file download location
         * @param fileSize The video file size
         */
        void onVideoDownloaded(String filepath, int fileSize);

        /**
         * Callback notifying client that the video has not been able to complete downloading
         * @param message Error message explaining what went wrong
         */
        void onVideoDownloadError(String message);
    }
    private final String LOG_TAG;

    private Context mContext;
    private String mFilepath = "";
    private OnVideoDownloadedListener mListener;
    private String mError = "unknown error";
    private InputStream mInput;
    private OutputStream mOutput;
    private boolean mIsSuccess = false;
    private int mLengthOfFileInBytes = 0;
    /**
     * Checked between buffer reads, so a cancel stops the copy after the current chunk;
     * onPostExecute then deletes the partial file and calls neither listener method.
     */
    private volatile boolean mIsCancelled = false;

    /**
     *
     * @param tag Log tag
     * @param context The context whose cache directory the video is stored in
     * @param listener Informed with the filepath or an error when the task is complete
     */
    DownloadVideoFromURL(String tag, Context context, OnVideoDownloadedListener listener) {
        LOG_TAG = tag;
        mContext = context;
        mListener = listener;
    }

    /**
     * Download the video file. This always occurs in background.
     * @param urlAndAdUnit The video url followed by the ad unit type used in the file name.
     */
    @Override
    protected Void doInBackground(String... urlAndAdUnit) {
        MediaMetadataRetriever retriever = null;
        try {
            URL url = new URL(urlAndAdUnit[URL_INDEX]);
            // Example: ad unit "rewarded" and a URL ending in .mp4 give <cache>/file_rewarded.mp4,
            // so each ad unit keeps one cached file that a new download replaces.
            mFilepath = mContext.getCacheDir() + "/file_" + urlAndAdUnit[AD_UNIT_INDEX] + "." + MimeTypeMap.getFileExtensionFromUrl(url.toString());
            // Ensure downloaded file does not already exist on the system
            File file = new File(mFilepath);
            if (file.exists()) {
                file.delete();
            }
            // download the file
            URLConnection connection = url.openConnection();
            // this will be useful so that you can show a typical 0-100% progress bar
            mLengthOfFileInBytes = connection.getContentLength();
            // download the file
            mInput = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
            mOutput = new FileOutputStream(mFilepath);
            byte data[] = new byte[BUFFER_SIZE];
            long total = 0;
            int count;
            int progress;
            while (!mIsCancelled && (count = mInput.read(data)) != -1) {
                total += count;
                // if mLengthOfFileInBytes is negative for some reason, this is not certain to be correct
                progress = (int) (100L * total / mLengthOfFileInBytes);
                mOutput.write(data, 0, count);
            }
            mOutput.flush();
            // Does not need to verify if cancelled
            if (!mIsCancelled) {
                retriever = new MediaMetadataRetriever();
                // Runs only for an uncancelled download, after the whole file has been written.
                retriever.setDataSource(mFilepath);
                // Ensure the actual file is a video and not a corrupted file or something else
                String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                boolean isVideo = "yes".equals(hasVideo);
                // Either true or an exception; a failed check lands in the catch below and its
                // message becomes mError.
                mIsSuccess = verifyDownloadResults(total, isVideo);
            }
        } catch (Exception e) {
            // Any failure, including verification, is reported through onPostExecute as a download
            // error instead of being thrown to the caller.
            mError = e.getMessage();
        } finally {
            // Each stream closes in its own try so a failure closing the output does not leave the
            // input open.
            try {
                if (mOutput != null) {
                    mOutput.close();
                }
            } catch (Exception ignored) { }
            try {
                if (mInput != null) {
                    mInput.close();
                }
            } catch (Exception ignored) { }
            try {
                if (retriever != null) {
                    retriever.release();
                }
            } catch (Exception ignored) { }
        }
        return null;
    }

    /**
     * Does some basic verification of the outcome
     * @param total Amount of bytes
     * @param isVideo Whether the downloaded file contains a video track
     * @return true if verification passed; throws otherwise
     */
    private boolean verifyDownloadResults(final long total, final boolean isVideo) {
        // The byte count must equal the server-reported length exactly; e.g. 1,048,000 bytes read
        // against a Content-Length of 1,048,576 fails.
        if (total != mLengthOfFileInBytes) {
            Logging.logError(LOG_TAG, "verifyDownloadResults(): bad size");
            throw new IllegalArgumentException("Error: progress was " + total + " onPostExecute");
        }
        if (!isVideo) {
            Logging.logError(LOG_TAG, "verifyDownloadResults(): invalid video");
            throw new IllegalStateException("Error: invalid or corrupted video");
        }
        return true;
    }

    @Override
    protected void onPostExecute(Void result) {

        // A cancelled task deletes its file and informs neither listener method, even if the
        // download had already finished.
        if (mIsCancelled) {
            File file = new File(mFilepath);
            if (file.exists()) {
                file.delete();
            }
        }
        else if (mIsSuccess) {
            mListener.onVideoDownloaded(mFilepath, mLengthOfFileInBytes);
        }
        else {
            Logging.logError(LOG_TAG, " DownloadVideoFromUrl onPostExecute: " + mError);
            mListener.onVideoDownloadError(mError);
        }
    }

    /**
     * Sets the flag the read loop and onPostExecute check; this is a separate method from
     * AsyncTask.cancel(boolean), which it does not call.
     */
    public void cancel() {
        mIsCancelled = true;
    }
}
