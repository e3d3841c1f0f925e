/*
 * Checks that the mobile country and network codes come from the telephony network operator
 * string. "310260" splits into "310" and "260", while a string of only three digits gives null for
 * both codes. ActivityHelper is initialised first, with a Robolectric activity.
 */
package com.king.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.king.core.activityhelper.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelephonyNetworkInfoTest {
	@Test
	public void codesComeFromTheOperatorStringAndNeedMoreThanThreeDigits() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHelper.getInstance().init(activity);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

		shadowOf(telephony).setNetworkOperator("310260");
		assertEquals("310", TelephonyNetworkInfo.getMobileCountryCode());
		assertEquals("260", TelephonyNetworkInfo.getMobileNetworkCode());

		// Exactly three digits is not enough, so both getters return null rather than a country
		// code with an empty network code.
		shadowOf(telephony).setNetworkOperator("310");
		assertNull(TelephonyNetworkInfo.getMobileCountryCode());
		assertNull(TelephonyNetworkInfo.getMobileNetworkCode());
	}
}
