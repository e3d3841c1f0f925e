package com.king.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.king.logging.Logging;

/**
 * Reads the app link data that a Facebook app link puts in the launch intent and hands its target
 * URL on as the intent's data, where the game reads its deep links.
 */
class AppLinkUtils
{
    private static final String TAG = AppLinkUtils.class.getSimpleName();

    static void processIntentForAppLink(Intent intent)
    {
        Bundle appLinkData = intent.getBundleExtra("al_applink_data");
        String targetUrl = appLinkData != null ? appLinkData.getString("target_url") : null;

        if (targetUrl != null)
        {
            Logging.logInfo(TAG, "app link target " + targetUrl);
            intent.setData(Uri.parse(targetUrl));
        }
    }
}
