/*
 * Builds UnityGameActivity through its full setup and checks that it registers itself with
 * ActivityHelper. It also checks that the activity forwards new intents and activity results to
 * KingSDK, which reports them to the engine in that order.
 */
package com.king.ksdkunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;

import com.king.core.activityhelper.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class UnityGameActivityTest {
	@Test
	public void startsOnTheUnityStandInAndForwardsToKingSDK() {
		Engine.clear();
		ActivityController<UnityGameActivity> controller = Robolectric.buildActivity(UnityGameActivity.class).setup();
		UnityGameActivity activity = controller.get();
		assertSame(activity, ActivityHelper.getInstance().getActivity());

		controller.newIntent(new Intent("open"));
		activity.onActivityResult(5, Activity.RESULT_OK, new Intent());

		assertEquals(Arrays.asList("KingSDK.nativeOnNewIntent", "KingSDK.nativeOnActivityResult"), Engine.names());
		// The intent given to newIntent reaches the engine as its first argument, with its action
		// intact.
		assertEquals("open", ((Intent) Engine.last("KingSDK.nativeOnNewIntent").args[0]).getAction());
	}
}
