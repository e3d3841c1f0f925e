/*
 * Checks that video events given to AVVProviderMoatAndroid reach ReactiveVideoTracker.REPORTS as
 * strings that carry the ad ids passed to setUpMoatTracker. Events sent from another thread are
 * only posted to the main looper. Without a video view, each event logs an error instead of being
 * reported. REPORTS is cleared before each test so reports from earlier tests do not carry over.
 */
package com.king.moat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.king.core.activityhelper.ActivityHelper;
import com.moat.analytics.mobile.king.ReactiveVideoTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AVVProviderMoatAndroidTest {
	/**
	 * Prefix that every expected report starts with: "line-7" becomes level3, "Promo" becomes
	 * level4, the package name becomes slicer1, and the duration shows as 4000ms.
	 */
	private static final String AD = "YOUR_MOAT_PARTNER_CODE {level1=, level2=, level3=line-7, level4=Promo, "
			+ "slicer1=com.king.hero.rpg.tactics, slicer2=USER_INITIATED} 4000ms ";
	private Activity activity;

	@Before
	public void setUp() {
		ReactiveVideoTracker.REPORTS.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHelper.getInstance().init(activity);
	}

	@Test
	public void videoEventsReachTheTrackerWithTheAdIds() throws Exception {
		View video = new View(activity);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(video);
		final AVVProviderMoatAndroid moat = new AVVProviderMoatAndroid();
		moat.setUpMoatTracker("line-7", "Promo", 4000, video);
		moat.onVideoStarted();
		// Reported as 1000, so the position is truncated and not rounded, since rounding would
		// give 1001.
		moat.onVideoFirstQuartile(1000.9);
		moat.onVolumeChanged(1500);
		// From another thread the event is posted to the main thread.
		Thread engine = new Thread(new Runnable() {
			public void run() {
				moat.onVideoPlayFailed(2000);
			}
		});
		engine.start();
		engine.join();
		// Only the three calls made on the main thread are reported so far, because the event from
		// the other thread is still queued on the main looper.
		assertEquals(3, ReactiveVideoTracker.REPORTS.size());
		shadowOf(Looper.getMainLooper()).idle();

		// Start is reported at -1, and the failed playback is reported as AD_EVT_STOPPED at 2000.
		assertEquals(Arrays.asList(AD + "AD_EVT_START@-1 shown", AD + "AD_EVT_FIRST_QUARTILE@1000 shown",
				AD + "AD_EVT_VOLUME_CHANGE@1500 shown", AD + "AD_EVT_STOPPED@2000 shown"), ReactiveVideoTracker.REPORTS);
	}

	@Test
	public void withoutAVideoViewEventsAreOnlyLogged() {
		AVVProviderMoatAndroid moat = new AVVProviderMoatAndroid();
		// A null view leaves no tracker, so each of the two events below logs one "tracker is
		// null" error.
		moat.setUpMoatTracker("line-7", "Promo", 4000, null);
		moat.onVideoStarted();
		moat.onVideoCompleted(4000);

		assertEquals(new ArrayList<String>(), ReactiveVideoTracker.REPORTS);
		int errors = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ads_avv_provider")) {
			if (item.type == Log.ERROR && item.msg.contains("The tracker is null")) {
				errors++;
			}
		}
		assertEquals(2, errors);
	}
}
