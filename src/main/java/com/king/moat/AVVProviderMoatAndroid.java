/*
 * Reports a video ad's playback lifecycle to a Moat ReactiveVideoTracker. setUpMoatTracker creates
 * the tracker on the UI thread and stores the ad ids, duration and view. onVideoStarted then
 * registers the view with trackVideoAd and sends the start event, and each later on* callback
 * sends one event. Tracker calls are made on the main thread, directly when already there and
 * otherwise posted through Activity.runOnUiThread. While the tracker is null, initialization is
 * skipped and events are dropped with a log.
 */
package com.king.moat;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;
import com.moat.analytics.mobile.king.MoatAdEvent;
import com.moat.analytics.mobile.king.MoatAdEventType;
import com.moat.analytics.mobile.king.MoatFactory;
import com.moat.analytics.mobile.king.ReactiveVideoTracker;
import com.moat.analytics.mobile.king.ReactiveVideoTrackerPlugin;

import java.util.HashMap;

public class AVVProviderMoatAndroid {
    private static String LOG_TAG = "ads_avv_provider";

    private static final String PARTNER_CODE = "YOUR_MOAT_PARTNER_CODE";
    /**
     * Both are resolved once at construction, so every later call uses the activity that was
     * current at that moment.
     */
    private final ActivityHelper activityHelper = ActivityHelper.getInstance();
    private final Activity activity = activityHelper.getActivity();

    private HashMap<String, String> mAdIds;
    private Integer mAdDurationInMillis;
    private MoatFactory mMoatFactory;
    private ReactiveVideoTracker mMoatVideoTracker;
    private String mCreative;
    private View mVideoView;

    public AVVProviderMoatAndroid() {
        log("ctor");
    }

    /**
     * Nothing is set up when videoView is null. runOnUiThread runs the factory call at once on the
     * UI thread but only posts it from other threads, so the tracker may still be null when this
     * returns.
     */
    public void setUpMoatTracker(String adId, String adTitle, int durationInMillis, View videoView) {
        log("setUpMoatTracker");
        if (videoView != null) {
            mMoatFactory = MoatFactory.create(activity);
            try {
                Runnable myRunnable = new Runnable() {
                    public void run() {
                        try {
                            mMoatVideoTracker = mMoatFactory.createCustomTracker(new ReactiveVideoTrackerPlugin(PARTNER_CODE));
                        } catch (Exception e) {
                            log("setUpMoatTracker() Exception trying to run on Main Thread: " + e.getMessage());
                        }
                    }
                };

                activity.runOnUiThread(myRunnable);

            } catch (Exception e) {
                log("setUpMoatTracker() Exception trying to run on Main Thread: " + e.getMessage());
            }

            // adId goes to level3 and adTitle to level4 of the id map.
            mAdIds = createAdIdMap(adId, adTitle);
            mAdDurationInMillis = durationInMillis;

            mVideoView = videoView;
        }
    }

    /**
     * Also records creativeId in mCreative for the log lines. For lineItemId L and creativeId C
     * the map holds level1 and level2 empty, level3 L, level4 C, slicer1 the app's package name
     * and slicer2 USER_INITIATED.
     */
    public HashMap<String, String> createAdIdMap(String lineItemId, String creativeId) {
        String level1 = "";
        String level2 = "";
        mCreative = creativeId;
        String slicer1 = activity.getPackageName();
        String slicer2 = "USER_INITIATED";

        HashMap<String, String> adIds = new HashMap<>();
        adIds.put("level1", level1);
        adIds.put("level2", level2);
        adIds.put("level3", lineItemId);
        adIds.put("level4", mCreative);
        adIds.put("slicer1", slicer1);
        adIds.put("slicer2", slicer2);
        return adIds;
    }

    /**
     * From a background thread, trackVideoAd and the start event are posted to the UI queue in
     * that order. On the UI thread both run at once in the same order, so registration comes
     * before the start event in both cases.
     */
    public void onVideoStarted() {
        initializeMoatTracker(mVideoView);
        // The start event carries no playhead time.
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_START, MoatAdEvent.TIME_UNAVAILABLE));
        log("onVideoStarted() : " + mCreative);
    }

    /**
     * A null tracker means setup was skipped or its posted creation has not run yet; the view is
     * then not registered by this call.
     */
    private void initializeMoatTracker(final View videoView) {
        if (mMoatVideoTracker == null) {
            log("initializeMoatTracker() mMoatVideoTracker was null");
        } else {
            try {
                Runnable myRunnable = new Runnable() {
                    public void run() {
                        try {
                            log("initialize tracker : " + mCreative);
                            mMoatVideoTracker.trackVideoAd(mAdIds, mAdDurationInMillis, videoView);
                        } catch (Exception e) {
                            log("initializeMoatTracker() Exception trying to run on Main Thread: " + e.getMessage());
                        }
                    }
                };

                activity.runOnUiThread(myRunnable);

            } catch (Exception e) {
                log("initializeMoatTracker() Exception trying to run on Main Thread: " + e.getMessage());
            }
        }
    }

    public void onVideoFirstQuartile(double playheadPosition) {
        // The cast drops the fraction, e.g. a playhead of 7.9 is sent as 7.
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, (int) playheadPosition));
        log("onVideoFirstQuartile(): " + mCreative + " " + playheadPosition);
    }

    public void onVideoMidPoint(double playheadPosition) {
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_MID_POINT, (int) playheadPosition));
        log("onVideoMidPoint(): " + mCreative + " " + playheadPosition);
    }

    public void onVideoThirdQuartile(double playheadPosition) {
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, (int) playheadPosition));
        log("onVideoThirdQuartile(): " + mCreative + " " + playheadPosition);
    }

    public void onVideoCompleted(double playheadPosition) {
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, (int) playheadPosition));
        log("onVideoCompleted(): " + mCreative + " " + playheadPosition);
    }

    public void onVideoPaused(double playheadPosition) {
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_PAUSED, (int) playheadPosition));
        log("onVideoPaused(): " + mCreative + " " + playheadPosition);
    }

    public void onVideoResumed(double playheadPosition) {
        // A resume is reported as the playing event type.
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_PLAYING, (int) playheadPosition));
        log("onVideoResumed(): " + mCreative + " " + playheadPosition);
    }

    public void onVideoPlayFailed(double playheadPosition) {
        // A playback failure is reported as a stopped event.
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_STOPPED, (int) playheadPosition));
        log("onVideoPlayFailed(): " + mCreative + " " + playheadPosition);
    }

    public void onVolumeChanged(double playheadPosition) {
        // The volume event carries the playhead position, not a volume level.
        sendEventToMoatTracker(new MoatAdEvent(MoatAdEventType.AD_EVT_VOLUME_CHANGE, (int) playheadPosition));
        log("onVolumeChanged(): " + mCreative + " " + playheadPosition);
    }

    private void sendEventToMoatTracker(final MoatAdEvent event) {
        // With no tracker the event is lost and only an error is logged.
        if (mMoatVideoTracker == null) {
            Logging.logError(LOG_TAG, "AVVProviderMoatAndroid: " + "There was a problem setting up moat. The tracker is null. : " + mCreative);
        } else {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                // Already on the main thread: dispatch directly, otherwise post to it below
                mMoatVideoTracker.dispatchEvent(event);
            } else {

                try {
                    Runnable myRunnable = new Runnable() {
                        public void run() {
                            try {
                                mMoatVideoTracker.dispatchEvent(event);
                            } catch (Exception e) {
                                log("sendEventToMoatTracker() Exception trying to run on Main Thread: " + e.getMessage());
                            }
                        }
                    };

                    // From a worker thread the event is queued and dispatched later, after this
                    // method has returned.
                    activity.runOnUiThread(myRunnable);

                } catch (Exception e) {
                    log("sendEventToMoatTracker() Exception trying to run on Main Thread: " + e.getMessage());
                }
            }
        }
    }

    public static void log(String s) {
        Logging.logInfo(LOG_TAG, "AVVProviderMoatAndroid: " + s);
    }
}
