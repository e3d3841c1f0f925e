/*
 * Splits the network operator string, read from the telephony service through the shared activity,
 * into its first three characters (the mobile country code) and the remainder (the mobile network
 * code). Each getter queries the service again and returns null when the string is null or at most
 * three characters long.
 */
package com.king.network;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.king.core.activityhelper.ActivityHelper;

public class TelephonyNetworkInfo {

    public static String getMobileNetworkCode() {
        TelephonyManager tel = (TelephonyManager) ActivityHelper.getInstance().getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();
        // For example, "12345" gives "45" here and "123" from getMobileCountryCode.
        if (networkOperator != null && networkOperator.length() > 3) {
            return networkOperator.substring(3);
        }
        return null;
    }

    public static String getMobileCountryCode() {
        TelephonyManager tel = (TelephonyManager) ActivityHelper.getInstance().getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();
        if (networkOperator != null && networkOperator.length() > 3) {
            return networkOperator.substring(0,3);
        }
        return null;
    }
}
