/*
 * Receives entry callbacks from an ad state machine and forwards each one to an AdProviderIMAImpl
 * on the main thread. onEnterInit wraps the state machine address. onEnterReadyToLoad then creates
 * the impl on the main thread. Every later state callback posts a runnable that uses that impl, so
 * those calls rely on the earlier runnables having run first. The impl and the wrapper are shared
 * by the posted runnables, the lifecycle listener, getVideoDuration and terminate. The listener
 * forwarding focus changes is registered and removed on the calling thread, before the matching
 * runnable is posted.
 */
package com.king.googlead;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.king.adprovider.AdProviderStateMachineNativeFunctions;
import com.king.adprovider.AdProviderStateMachineWrapper;
import com.king.adprovider.AdRunnable;
import com.king.core.activityhelper.ActivityHelper;

public class AdProviderIMAEntryPoints {

    /**
     * Returned while no impl has been created yet, i.e. before onEnterReadyToLoad's runnable has
     * run.
     */
    private static final double VIDEO_DURATION_UNAVAILABLE = 0.0;

    /**
     * Built as "ads_provider_" plus the given name; for example "x" gives "ads_provider_x".
     */
    final String LOG_TAG;

    private final ActivityHelper activityHelper = ActivityHelper.getInstance();

    private VideoAdViews mVideoAdViews;
    private AdProviderIMAImpl mAdProviderIMAImpl;
    private AdProviderStateMachineWrapper mAdProviderStateMachine;

    /**
     * Passes app focus changes to the ad player. It is added when playback is about to start and
     * removed when the session completes, play fails or the provider terminates.
     */
    private ActivityHelper.ActivityLifeCycleListener mActivityLifeCycleListener = new ActivityHelper.ActivityLifeCycleListener() {
        @Override
        public void onCreate(Bundle savedInstanceState) {
        }

        @Override
        public void onResume() {
            // The impl is assigned only inside a posted runnable, so it can still be null when
            // focus events arrive.
            if(mAdProviderIMAImpl != null) {
                mAdProviderIMAImpl.appGotFocus();
            }
        }

        @Override
        public void onPause() {
            if(mAdProviderIMAImpl != null) {
                mAdProviderIMAImpl.appLostFocus();
            }
        }
        @Override
        public void onNewIntent(Intent intent) {
        }

        @Override
        public void onDestroy() {
        }
    };

    public AdProviderIMAEntryPoints(String adProviderNameForLogging) {
        LOG_TAG = "ads_provider_"+adProviderNameForLogging;

        // Created eagerly from the activity current at construction time; the impl created later
        // receives this same views object.
        mVideoAdViews = new VideoAdViews(activityHelper.getActivity(), adProviderNameForLogging);
    }

    public View getVideoView() {
        return mVideoAdViews == null  ? null : mVideoAdViews.getVideoView();
    }

    public double getVideoDuration() {
        return mAdProviderIMAImpl == null ? VIDEO_DURATION_UNAVAILABLE : mAdProviderIMAImpl.getVideoDuration();
    }

    public void onEnterInit(long adStateMachineAddress) {
        // Must run before onEnterReadyToLoad, because the impl captures this wrapper reference
        // when it is constructed.
        mAdProviderStateMachine = new AdProviderStateMachineWrapper(adStateMachineAddress);
    }

    public void onEnterReadyToLoad() {
        AdRunnable myRunnable = new AdRunnable(LOG_TAG) {
            @Override
            public void wrappedCode() {
                // A new impl replaces any previous one each time this runs; LOG_TAG is passed for
                // both string parameters.
                mAdProviderIMAImpl = new AdProviderIMAImpl(LOG_TAG, mVideoAdViews, mAdProviderStateMachine, LOG_TAG);
                mAdProviderIMAImpl.onEnterReadyToLoad();
            }
        };
        myRunnable.postOnMainThread();
    }

    public void onEnterLoading(final String completeAdTagUrl, final int bitRate, final String adUnitType) {
        AdRunnable myRunnable = new AdRunnable(LOG_TAG) {
            @Override
            public void wrappedCode() {
                // Depends on the runnable from onEnterReadyToLoad having already assigned the impl
                // on the main thread.
                mAdProviderIMAImpl.onEnterLoading(completeAdTagUrl, bitRate, adUnitType);
            }
        };
        myRunnable.postOnMainThread();
    }

    public void onEnterAboutToPlay() {
        // Registered before the runnable is posted, so pauses and resumes during playback setup
        // already reach the impl.
        activityHelper.addActivityLifeCycleListener(mActivityLifeCycleListener);
        AdRunnable myRunnable = new AdRunnable(LOG_TAG) {
            @Override
            public void wrappedCode() {
                mAdProviderIMAImpl.onEnterAboutToPlay();
            }
        };
        myRunnable.postOnMainThread();
    }

    public void onEnterPlayingPaused() {
        AdRunnable myRunnable = new AdRunnable(LOG_TAG) {
            @Override
            public void wrappedCode() {
                mAdProviderIMAImpl.onEnterPlayingPaused();
            }
        };
        myRunnable.postOnMainThread();
    }

    public void onEnterPlayingResumed() {
        AdRunnable myRunnable = new AdRunnable(LOG_TAG) {
            @Override
            public void wrappedCode() {
                mAdProviderIMAImpl.onEnterPlayingResumed();
            }
        };
        myRunnable.postOnMainThread();
    }

    public void onEnterDisplayingCompanionAd() {
        AdRunnable myRunnable = new AdRunnable(LOG_TAG) {
            @Override
            public void wrappedCode() {
                mAdProviderIMAImpl.onEnterDisplayingCompanionAd();
            }
        };
        myRunnable.postOnMainThread();
    }

    public void onEnterAdSessionCompleted() {
        // Removed immediately on the calling thread, while the completion work itself is deferred
        // to the main thread.
        activityHelper.removeActivityLifeCycleListener(mActivityLifeCycleListener);
        AdRunnable myRunnable = new AdRunnable(LOG_TAG) {
            @Override
            public void wrappedCode() {
                mAdProviderIMAImpl.onEnterAdSessionCompleted();
            }
        };
        myRunnable.postOnMainThread();
    }

    public void onEnterPlayFailed() {
        activityHelper.removeActivityLifeCycleListener(mActivityLifeCycleListener);
        AdRunnable myRunnable = new AdRunnable(LOG_TAG) {
            @Override
            public void wrappedCode() {
                mAdProviderIMAImpl.onEnterPlayFailed();
            }
        };
        myRunnable.postOnMainThread();
    }

    public void resetAdProviderStateMachineAddress() {
        // Requires onEnterInit to have run, since the wrapper is created only there.
        mAdProviderStateMachine.resetAdProviderStateMachineAddress();
    }

    /**
     * Runs directly on the calling thread rather than being posted, so it acts on whatever impl
     * exists at that moment.
     */
    public void terminate() {
        activityHelper.removeActivityLifeCycleListener(mActivityLifeCycleListener);
        if(mAdProviderIMAImpl != null) {
            try {
                mAdProviderIMAImpl.terminate();
            }
            catch (Throwable t) {
                // Any throwable from the impl's teardown is logged as a breadcrumb instead of
                // propagating to the caller.
                AdProviderStateMachineNativeFunctions.logBreadcrumb(LOG_TAG, t.getMessage());
            }
        }
    }
}
