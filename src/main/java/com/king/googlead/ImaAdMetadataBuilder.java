package com.king.googlead;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.king.adprovider.AdProviderNameValuePairs;

/**
 * Builds name/value parameters describing an IMA ad and its playhead position.
 */
public class ImaAdMetadataBuilder {
    private VideoAdViews mVideoAdViews;

    /**
     * Create the class
     * @param videoAdViews The views which are showing the ad
     */
    ImaAdMetadataBuilder(VideoAdViews videoAdViews) {
        mVideoAdViews = videoAdViews;
    }

    /**
     * Extract some ad details from the argument
     * @param adEvent Any details we can use about the Ad we are showing
     * @param adDuration Duration of the ad video
     * @return All the metrics as string keys to determine things about the Ad
     */
    public AdProviderNameValuePairs makeFromAdEvent(AdEvent adEvent, final float adDuration) {
        AdProviderNameValuePairs jniParameters = new AdProviderNameValuePairs();

        jniParameters.add("adId", adEvent.getAd().getAdId());
        jniParameters.add("adCreativeName",  adEvent.getAd().getTitle());
        jniParameters.add("adDuration", adDuration);
        jniParameters.add("adProvider", "IMA");
        // Wrapper ids and systems are joined into one comma-separated string, e.g. ids "a" and "b"
        // give "a,b"; an ad with no wrappers gives an empty string.
        jniParameters.add("adIds", getAdWrapperIds(adEvent));
        jniParameters.add("dealId", adEvent.getAd().getDealId());
        jniParameters.add("adSystems", getAdWrapperSystems(adEvent));
        jniParameters.add("adTraffickingParams", getTraffickingParams(adEvent));

        return jniParameters;
    }

    /**
     * Extract the current playhead position of the video view
     * @return Playhead position as string keys to determine things about the Ad
     */
    public AdProviderNameValuePairs makeParametersWithPlayHeadPos() {
        AdProviderNameValuePairs jniParameters = new AdProviderNameValuePairs();

        // adPlayHead is left out entirely, not sent as zero, when there is no video view to read
        // from.
        if (mVideoAdViews != null && mVideoAdViews.getVideoView() != null) {
            jniParameters.add("adPlayHead", (float) mVideoAdViews.getVideoView().getCurrentPosition());
        }

        return jniParameters;
    }

    private String getTraffickingParams(AdEvent adEvent) {
        // An empty parameter string is replaced by the marker "no_trafficking_params" so this
        // value is never empty.
        return (adEvent.getAd().getTraffickingParameters().isEmpty() ? "no_trafficking_params" : adEvent.getAd().getTraffickingParameters());
    }

    private String trimTrailingComma(String adIds) {
        // Removes only a single trailing comma; null or empty input is returned unchanged.
        if ((adIds != null) && (adIds.length() > 0) && (adIds.charAt(adIds.length() - 1) == ',')) {
            adIds = adIds.substring(0, adIds.length() - 1);
        }
        return adIds;
    }

    private String getAdWrapperIds(AdEvent adEvent) {
        String adIds = "";
        for (String id : adEvent.getAd().getAdWrapperIds()) {
            adIds += id;
            adIds += ",";
        }
        return trimTrailingComma(adIds);
    }

    private String getAdWrapperSystems(AdEvent adEvent) {
        String adSystems = "";

        for (String system : adEvent.getAd().getAdWrapperSystems()) {
            adSystems += system;
            adSystems += ",";
        }

        return trimTrailingComma(adSystems);
    }
}
