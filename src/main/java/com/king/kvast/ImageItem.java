/*
 * Loads a still image for a native media object and reports its life cycle back to native code.
 * prepare decodes the bitmap on a background AsyncTask. play, pause, stop and click pass to native
 * callbacks keyed by the handle set in initialize. getBitmap returns the decoded image once the
 * background task has stored it.
 */
package com.king.kvast;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

public class ImageItem implements MediaItem {
	private Activity mContext;
	private long mInstance;
	private Bitmap mBitmap;
	
	public ImageItem(Activity context) {
		mContext = context;
	}
	
	@Override
	public int getType() {
		return 0;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	public void initialize(long instance) {
		mInstance = instance;
	}
	
	/**
	 * After release the handle is 0, and any later callback passes 0 as its instance.
	 */
	public void release() {
		mInstance = 0;
	}
	
	public void prepare(String filename) {
		new DecodeTask().execute(filename);
	}
	
	private class DecodeTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... filename) {
			InputStream input = null;
			try {
                String path = filename[0];
                if (!path.contains("://")) {
                    path = "file://" + path;
                }
				URL url = new URL(path);
				input = url.openStream();
                mBitmap = BitmapFactory.decodeStream(input);
                onPrefetched(mInstance);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				onError(mInstance);
			}
			finally {
				try {
					if (input != null) {
						input.close();
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return null;
		}
	}

	@Override
	public void play() {
		// An image has no timeline, so every callback here passes time 0.
		onPlay(mInstance, 0);
	}
	
	@Override
	public void pause() {
		onPause(mInstance, 0);
	}

	@Override
	public void stop(int reason) {
        onStop(mInstance, 0, reason);
	}

	@Override
	public void click(int action) {
		onClick(mInstance, action);
	}

	private native void onCompleted(long instance, long time);
	private native void onStop(long instance, long time, int reason);
	private native void onPause(long instance, long time);
	private native void onPlay(long instance, long time);
	private native void onPrefetched(long instance);
	private native void onError(long instance);
	private native void onClick(long instance, int action);
}
