/*
 * Passes headset plug and unplug broadcasts to a VolumeController while the receiver is registered
 * on the activity; register and unregister print any failure and carry on.
 */
package com.king.kvast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class BroadcastManager extends BroadcastReceiver {
	private Activity mActivity = null;
	private VolumeController mVolumeController = null;

	public BroadcastManager(Activity activity, VolumeController volumeController) {
		mActivity = activity;
		mVolumeController = volumeController;
	}

	public void register() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
			mActivity.registerReceiver(this, filter);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void unregister() {
		try {
			// Unregistering a receiver that is not registered throws, and the catch absorbs it.
			mActivity.unregisterReceiver(this);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
			// The state extra is 0 for unplugged and 1 for plugged; -1 is passed when the extra is
			// absent.
			mVolumeController.audioRouteChanged(intent.getIntExtra("state", -1));
		}
	}
}
