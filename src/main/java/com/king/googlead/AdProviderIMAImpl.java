/*
 * Connects the IMA SDK to a provider state machine. It creates an AdsLoader once. On entering
 * loading it builds a fresh player, companion slots and preloading behaviour, then requests ads.
 * The loaded AdsManager is set up with rendering settings, and its events become state moves or
 * non-state events. Errors from IMA, the media player and the video download go through one shared
 * AdError builder and become a load or a show error, chosen by the current state. onEnterLoading
 * must run before the play, pause and resume entry methods, because they use the manager, player
 * and preloading behaviour it prepares.
 */
package com.king.googlead;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.king.adprovider.AdProviderNameValuePairs;
import com.king.adprovider.AdProviderStateMachineWrapper;
import com.king.apa.AdsPlatformAbstraction;
import com.king.logging.Logging;

import java.util.ArrayList;

class AdProviderIMAImpl
    implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener, AdEvent.AdEventListener,
        AdVideoPlayerWithAdPlaybackController.OnUrlRetrievedListener,
        AdVideoPlayerWithAdPlaybackController.MediaPlayerErrorListener,
        VolumeObserver.OnAudioStreamVolumeChangedListener,
        CompanionAdSlot.ClickListener {

    /**
     * Zero means no ad duration is known; endAdSession resets the duration to it.
     */
    private static final float VIDEO_DURATION_UNAVAILABLE = 0;
    private static final int DEFAULT_BITRATE = -1;
    /**
     * Read in onAdsManagerLoaded, so the rate that onEnterLoading stores before requesting ads is
     * the one applied to the rendering settings.
     */
    private int mWantedBitrate = DEFAULT_BITRATE;
    private final String LOG_TAG;
    private float mVideoDuration = VIDEO_DURATION_UNAVAILABLE;
    private VolumeObserver mVolumeObserver;
    private ImaAdMetadataBuilder mAdMetadataBuilder;
    private VideoAdViews mVideoAdViews;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    /**
     * Both slots are recreated on every ad request in createAndConfigureCompanionAdSlots and stay
     * null until the first request.
     */
    private CompanionAdSlot mCompanionAdSlotLandscape;
    private CompanionAdSlot mCompanionAdSlotPortrait;
    private AdProviderStateMachineWrapper mStateMachine;
    private AdVideoPlayerWithAdPlaybackController mVideoPlayerWithAdPlayback;
    private PreloadingVideoBehaviour mVideoDownloadBehaviour;
    private String mDownloadUrl;
    /**
     * Static, so all instances share these sizes; each constructor overwrites them from
     * AdsPlatformAbstraction.
     */
    private static int mCompanionWidth;
    private static int mCompanionHeight;
    /**
     * Entries pile up across calls (mediaPlayerError) and are cleared only when a load
     * or show error is sent.
     */
    private AdError.AdErrorBuilder mAdErrorBuilder = AdError.newBuilder();
    private String mAdProviderNameForLogging;
    private String mAdUnitType;

    /**
     * The loader is created only here. If creating it throws, mAdsLoader stays null and every
     * later onEnterLoading call does nothing.
     */
    AdProviderIMAImpl(String logTag, VideoAdViews videoViews, AdProviderStateMachineWrapper stateMachine,
                      String adProviderNameForLogging) {
        LOG_TAG = logTag;
        mVideoAdViews = videoViews;
        mStateMachine = stateMachine;
        mVolumeObserver = new VolumeObserver(mVideoAdViews.getContext());
        mAdMetadataBuilder = new ImaAdMetadataBuilder(videoViews);
        mAdProviderNameForLogging = adProviderNameForLogging;
        setCompanionWidthAndHeight();
        attemptToCreateAdsLoader();
    }

    /**
     * Zero until an ad's LOADED event arrives, and zero again after the session ends.
     */
    float getVideoDuration() {
        return mVideoDuration;
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        mAdsManager = adsManagerLoadedEvent.getAdsManager();
        AdsRenderingSettings adsRenderingSettings = createAdsRenderingSettings(mWantedBitrate);
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        mAdsManager.init(adsRenderingSettings);
    }

    @Override
    public void onAdEvent(AdEvent adEvent)
    {
        Logging.logInfo(LOG_TAG, "Event recieved " + adEvent.getType().name());
        switch (adEvent.getType()) {
            case LOADED:
                // The ad duration is narrowed from double to float; it is kept for
                // getVideoDuration and also passed into the LoadingAd metadata.
                mVideoDuration = (float) adEvent.getAd().getDuration();
                mStateMachine.moveTo(AdProviderStateMachineWrapper.State.LoadingAd, mAdMetadataBuilder.makeFromAdEvent(adEvent, mVideoDuration));
                break;
            case STARTED:
                mStateMachine.logBreadcrumb(mAdProviderNameForLogging, "Playing");
                mStateMachine.moveTo(AdProviderStateMachineWrapper.State.Playing);
                break;
            case FIRST_QUARTILE:
                // Playing is asserted again before the quartile is reported.
                mStateMachine.tryMoveTo(AdProviderStateMachineWrapper.State.Playing);
                mStateMachine.sendAdProviderEvent(AdProviderStateMachineWrapper.NonStateEvent.VideoFirstQuartile, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                break;
            case MIDPOINT:
                mStateMachine.sendAdProviderEvent(AdProviderStateMachineWrapper.NonStateEvent.VideoMidPoint, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                break;
            case THIRD_QUARTILE:
                mStateMachine.sendAdProviderEvent(AdProviderStateMachineWrapper.NonStateEvent.VideoThirdQuartile, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                break;
            case CLICKED:
                mStateMachine.tryMoveTo(AdProviderStateMachineWrapper.State.LearnMoreTouched, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                break;
            case COMPLETED:
                // The route goes through PlayingResumed, then PlayCompleted, then either the
                // companion end card or a completed session, as hasCompanions decides.
                mStateMachine.tryMoveTo(AdProviderStateMachineWrapper.State.PlayingResumed, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                mStateMachine.moveTo(AdProviderStateMachineWrapper.State.PlayCompleted, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                if (hasCompanions()) {
                    mStateMachine.moveTo(AdProviderStateMachineWrapper.State.DisplayingCompanionAd);
                } else {
                    mStateMachine.moveTo(AdProviderStateMachineWrapper.State.AdSessionCompleted);
                }
                break;
            case ALL_ADS_COMPLETED:
                // This repeats the COMPLETED route but uses tryMoveTo for every step, including
                // PlayCompleted, which COMPLETED moves to with moveTo.
                mStateMachine.tryMoveTo(AdProviderStateMachineWrapper.State.PlayingResumed, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                mStateMachine.tryMoveTo(AdProviderStateMachineWrapper.State.PlayCompleted, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
                if (hasCompanions()) {
                    mStateMachine.tryMoveTo(AdProviderStateMachineWrapper.State.DisplayingCompanionAd);
                } else {
                    mStateMachine.tryMoveTo(AdProviderStateMachineWrapper.State.AdSessionCompleted);
                }
                break;
        }
    }

    @Override
    public void onUrlRetrieved(String url) {
        mDownloadUrl = url;
        mVideoDownloadBehaviour.onUrlRetrieved(url, mVideoAdViews.getContext(), mVideoAdViews.getVideoView(), mAdUnitType);
    }

    @Override
    public void onCompanionAdClick() {
        mStateMachine.tryMoveTo(AdProviderStateMachineWrapper.State.EndCardClicked);
    }

    @Override
    public void onAudioStreamVolumeChanged(int streamType, int volume) {
        if (mStateMachine != null) {
            if (mStateMachine.currentState() == AdProviderStateMachineWrapper.State.Playing) {
                mStateMachine.sendAdProviderEvent(AdProviderStateMachineWrapper.NonStateEvent.VideoVolumeChanged, mAdMetadataBuilder.makeParametersWithPlayHeadPos());
            }
        }
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        com.google.ads.interactivemedia.v3.api.AdError adError = adErrorEvent.getError();

        AdProviderStateMachineWrapper.State errorState = mStateMachine.currentState();
        if (errorState == AdProviderStateMachineWrapper.State.Loading || errorState == AdProviderStateMachineWrapper.State.LoadingAd) {
            onTriggerAdLoadError(AdProviderStateMachineWrapper.State.LoadFailed, adError.getErrorType().name(),
                    adError.getErrorCodeNumber(), adError.getMessage());
        } else {
            Float playhead = (Float) mAdMetadataBuilder.makeParametersWithPlayHeadPos().getValue("adPlayHead", Float.valueOf(-1));
            onTriggerAdShowError(AdProviderStateMachineWrapper.State.LoadFailed, adError.getErrorType().name(),
                    adError.getErrorCodeNumber(), adError.getMessage(), playhead);
        }
    }

    @Override
    public void mediaPlayerError(int mediaPlayerErrorCodeWhat, int mediaPlayerErrorCodeExtra) {
        mVideoDownloadBehaviour.onMediaPlayerError(mAdErrorBuilder);
        mAdErrorBuilder.addToErrorLog("mediaPlayerErrorCodeWhat", Integer.toString(mediaPlayerErrorCodeWhat))
                .addToErrorLog("mediaPlayerErrorCodeExtra", Integer.toString(mediaPlayerErrorCodeExtra));
    }

    /**
     * Drops any manager from a previous ad and tears the views down, ready for the next
     * onEnterLoading.
     */
    void onEnterReadyToLoad() {
        destroyAndSetAdsManagerToNull();
        mVideoAdViews.term();
    }

    /**
     * Does nothing when the loader could not be created. The player must exist before requestAds,
     * because the display container reads it. The behaviour, bitrate and unit type must be set
     * first as well, because onAdsManagerLoaded and onUrlRetrieved read them.
     */
    void onEnterLoading(final String completeAdTagUrl, final int bitRate, final String adUnitType) {
        if (mAdsLoader != null) {
            mVideoAdViews.init();
            createPlaybackVideo();
            setCompanionClosingListeners();
            destroyAndSetAdsManagerToNull();
            createPreloadingVideoDownloadBehaviour();
            mWantedBitrate = bitRate;
            mAdUnitType = adUnitType;
            requestAds(completeAdTagUrl);
        }
    }

    void onEnterAboutToPlay() {
        // Needs the manager delivered by onAdsManagerLoaded; without it nothing is shown or
        // started.
        if (mAdsManager != null && mAdsLoader != null) {
            mVideoAdViews.show();
            mVideoDownloadBehaviour.onShowAd(mVideoAdViews.getVideoView());
            // Stopped again in endAdSession or terminate.
            mVolumeObserver.start(AudioManager.STREAM_MUSIC, this);
            mAdsManager.start();
            // The displayed flag marks the ad as on screen.
            mVideoPlayerWithAdPlayback.setAsDisplayed();
        }
    }

    /**
     * The position is always saved, but the IMA manager is paused only when a manager exists and
     * the player reports the ad as displayed; onEnterPlayingResumed mirrors this with restore and
     * resume.
     */
    void onEnterPlayingPaused() {
        mVideoPlayerWithAdPlayback.savePosition();
        if (mAdsManager != null && mVideoPlayerWithAdPlayback.getIsAdDisplayed()) {
            mAdsManager.pause();
        }
    }

    void onEnterPlayingResumed() {
        mVideoPlayerWithAdPlayback.restorePosition();
        if (mAdsManager != null && mVideoPlayerWithAdPlayback.getIsAdDisplayed()) {
            mAdsManager.resume();
        }
    }

    /**
     * Only shows the companion views; the session ends later through the close button, the back
     * key or a companion click handled by the state machine.
     */
    void onEnterDisplayingCompanionAd() {
        mVideoAdViews.showCompanionAds();
    }

    void onEnterAdSessionCompleted() {
        endAdSession();
    }

    /**
     * Ends the session first, then forces the player to stop.
     */
    void onEnterPlayFailed() {
        endAdSession();
        mVideoPlayerWithAdPlayback.forceStop();
    }

    /**
     * The loader is not recreated after this, so a terminated instance cannot load again.
     */
    void terminate() {
        mVolumeObserver.stop();
        destroyAndSetAdsLoaderToNull();
        destroyAndSetAdsManagerToNull();
    }

    /**
     * mainAssetURL is null if no URL was retrieved for this ad.
     */
    void loadComplete() {
        AdProviderNameValuePairs metadataAboutLatestAd = new AdProviderNameValuePairs();
        metadataAboutLatestAd.add("mainAssetURL", mDownloadUrl);
        metadataAboutLatestAd.add("adProvider", "IMA");
        mStateMachine.tryMoveTo(AdProviderStateMachineWrapper.State.ReadyToPlay, metadataAboutLatestAd);
    }

    void videoDownloadError(String errorMessage) {
        // The manager is dropped before the error is sent, so this object receives no more IMA
        // events for the failed ad.
        destroyAndSetAdsManagerToNull();
        onTriggerAdLoadError(AdProviderStateMachineWrapper.State.LoadFailed, "LOAD_ERR",
                AdProviderStateMachineWrapper.ErrorCode.VIDEO_DOWNLOAD_FAILED.value, errorMessage);
    }

    /**
     * Takes the shared builder, including any media-player entries gathered earlier, and clears it
     * after building so the next error starts empty. Only the type name, code and log are passed
     * to the state machine.
     */
    private void onTriggerAdLoadError(AdProviderStateMachineWrapper.State errorState, String errorTypeName, int errorCode, String errorMessage) {
        mAdErrorBuilder.setErrorState(errorState).setErrorTypeName(errorTypeName)
                .setErrorCode(errorCode).addToErrorLog("IMAAdErrorMessage", errorMessage);

        AdError adError = mAdErrorBuilder.build();
        mAdErrorBuilder.clearBuilder();
        mStateMachine.moveToLoadErrorState(adError.getErrorTypeName(), adError.getErrorCode(), adError.getErrorLog());
    }

    /**
     * Same as the load path, except the playhead position is passed on with the show error.
     */
    private void onTriggerAdShowError(AdProviderStateMachineWrapper.State errorState, String errorTypeName, int errorCode, String errorMessage, float playheadPos) {
        mAdErrorBuilder.setErrorState(errorState).setErrorTypeName(errorTypeName)
                .setErrorCode(errorCode).addToErrorLog("IMAAdErrorMessage", errorMessage);

        AdError adError = mAdErrorBuilder.build();
        mAdErrorBuilder.clearBuilder();
        mStateMachine.moveToShowErrorState(adError.getErrorTypeName(), adError.getErrorCode(), adError.getErrorLog(), playheadPos);
    }

    /**
     * The result arrives asynchronously through onAdsManagerLoaded or onAdError, both of which
     * this object registered for on the loader.
     */
    private void requestAds(String adTagUrl) {
        AdDisplayContainer adDisplayContainer = createAdsDisplayContainer();
        AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);
        mAdsLoader.requestAds(request);
    }

    private AdsRenderingSettings createAdsRenderingSettings(int bitRate) {
        AdsRenderingSettings adsRenderingSettings = ImaSdkFactory.getInstance().createAdsRenderingSettings();
        adsRenderingSettings.setBitrateKbps(bitRate);
        attemptToUsePreloading(adsRenderingSettings);
        return adsRenderingSettings;
    }

    private void attemptToUsePreloading(AdsRenderingSettings settings) {
        mVideoDownloadBehaviour.onAttemptToUsePreloading(settings);
    }

    /**
     * Binds the playback controller's player and UI container, plus both companion slots, so IMA
     * can render the video and the end cards.
     */
    private AdDisplayContainer createAdsDisplayContainer() {
        AdDisplayContainer adDisplayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer();
        adDisplayContainer.setPlayer(mVideoPlayerWithAdPlayback.getVideoAdPlayer());
        adDisplayContainer.setAdContainer(mVideoPlayerWithAdPlayback.getAdUiContainer());
        adDisplayContainer.setCompanionSlots(createAndConfigureCompanionAdSlots());
        return adDisplayContainer;
    }

    /**
     * Needs a connected network now plus both slots filled and the views reporting their
     * companions loaded; if any one fails, completion skips the end card.
     */
    private boolean hasCompanions() {
        return isInternetReachable() && mCompanionAdSlotPortrait.isFilled() && mCompanionAdSlotLandscape.isFilled() &&
                mVideoAdViews.hasCompanionsLoaded();
    }

    private void createPreloadingVideoDownloadBehaviour() {
        mVideoDownloadBehaviour = new PreloadingVideoBehaviour(LOG_TAG, this);
    }

    /**
     * Listeners are removed before destroy so this object stops receiving the old manager's
     * events; null means no manager is held.
     */
    private void destroyAndSetAdsManagerToNull() {
        if (mAdsManager != null) {
            mAdsManager.removeAdEventListener(this);
            mAdsManager.removeAdErrorListener(this);
            mAdsManager.destroy();
            mAdsManager = null;
        }
    }

    /**
     * Any Throwable during creation or registration leaves mAdsLoader null.
     */
    private void attemptToCreateAdsLoader() {
        try {
            mAdsLoader = ImaSdkFactory.getInstance().createAdsLoader(mVideoAdViews.getContext());
            mAdsLoader.addAdErrorListener(this);
            mAdsLoader.addAdsLoadedListener(this);
        } catch (Throwable tr) {
            destroyAndSetAdsLoaderToNull();
        }
    }

    private void destroyAndSetAdsLoaderToNull() {
        if (mAdsLoader != null) {
            mAdsLoader.removeAdErrorListener(this);
            mAdsLoader.removeAdsLoadedListener(this);
            mAdsLoader = null;
        }
    }

    private void setCompanionClosingListeners() {
        setCloseButtonListener();
        setBackButtonListener();
    }

    /**
     * Moves to AdSessionCompleted with moveTo, whatever the current state.
     */
    private void setCloseButtonListener() {
        mVideoAdViews.getButtonCloseCompanion().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mStateMachine.moveTo(AdProviderStateMachineWrapper.State.AdSessionCompleted);
            }
        });
    }

    private void setBackButtonListener() {
        // While the companion is shown, both down and up events are consumed, but only the up
        // event ends the session, so one press completes it once.
        mVideoAdViews.getVideoView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // While the companion is shown, both down and up are consumed, but only the up
                // event ends the session, so one press completes it once.
                if (mStateMachine.currentState() == AdProviderStateMachineWrapper.State.DisplayingCompanionAd && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        mStateMachine.moveTo(AdProviderStateMachineWrapper.State.AdSessionCompleted);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Every step also runs in onEnterPlayFailed, so changes here affect both the normal and the
     * failed end of a session.
     */
    private void endAdSession() {
        mVideoAdViews.hide();
        mVolumeObserver.stop();
        mVideoDuration = VIDEO_DURATION_UNAVAILABLE;
        destroyAndSetAdsManagerToNull();
    }

    private void createPlaybackVideo() {
        // This object is passed twice, as URL listener and as media-player error listener, so
        // onUrlRetrieved and mediaPlayerError are both fed from this controller.
        mVideoPlayerWithAdPlayback = new AdVideoPlayerWithAdPlaybackController(
                new AdVideoPlayerController(LOG_TAG, mVideoAdViews),
                mVideoAdViews.getAdUIContainer(), this, this);
        mVideoPlayerWithAdPlayback.init();
    }

    private ArrayList<CompanionAdSlot> createAndConfigureCompanionAdSlots() {
        ArrayList<CompanionAdSlot> companionAdSlots = new ArrayList<CompanionAdSlot>();

        mCompanionAdSlotPortrait = ImaSdkFactory.getInstance().createCompanionAdSlot();
        mCompanionAdSlotPortrait.setContainer(mVideoAdViews.getCompanionViewPortrait());
        mCompanionAdSlotPortrait.setSize(mCompanionWidth, mCompanionHeight);
        mCompanionAdSlotPortrait.addClickListener(this);
        companionAdSlots.add(mCompanionAdSlotPortrait);

        mCompanionAdSlotLandscape = ImaSdkFactory.getInstance().createCompanionAdSlot();
        mCompanionAdSlotLandscape.setContainer(mVideoAdViews.getCompanionViewLandscape());
        // Landscape swaps the sizes. For example, a width of 720 and a height of 1280 give a
        // 720x1280 portrait slot and a 1280x720 landscape slot.
        mCompanionAdSlotLandscape.setSize(mCompanionHeight, mCompanionWidth);
        mCompanionAdSlotLandscape.addClickListener(this);
        companionAdSlots.add(mCompanionAdSlotLandscape);
        return companionAdSlots;
    }

    private void setCompanionWidthAndHeight() {
        mCompanionWidth = AdsPlatformAbstraction.getWidth();
        mCompanionHeight = AdsPlatformAbstraction.getHeight();
    }

    /**
     * Returns true as soon as one network reports connected. It returns false when none are
     * connected or the platform returns a null array.
     */
    private boolean isInternetReachable() {
        ConnectivityManager cm = (ConnectivityManager) mVideoAdViews.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // API 21 and above walk getAllNetworks; older versions use the deprecated
        // getAllNetworkInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();

            if (networks != null) {
                for (Network n : networks) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(n);
                    if (networkInfo != null && networkInfo.isConnected())
                        return true;
                }
            }
        } else {
            @SuppressWarnings("deprecation")
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (NetworkInfo ni : netInfo) {
                    if (ni.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Uses tryMoveTo, so focus changes outside playback can be attempted without checking the
     * current state here.
     */
    void appGotFocus() {
        mStateMachine.tryMoveTo(AdProviderStateMachineWrapper.State.PlayingResumed,
                mAdMetadataBuilder.makeParametersWithPlayHeadPos());
    }

    void appLostFocus() {
        mStateMachine.tryMoveTo(AdProviderStateMachineWrapper.State.PlayingPaused,
                mAdMetadataBuilder.makeParametersWithPlayHeadPos());
    }
}
