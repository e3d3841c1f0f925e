/*
 * Checks how KingSDK forwards activity lifecycle events to ActivityHelper listeners and to the
 * engine, and how its web view listener relays callbacks. setUp resets the shared singletons by
 * clearing the web view listener and deiniting ActivityHelper. It then registers listeners that
 * log every lifecycle and result event into seen. With lifecycle handling on, KingSDK.init sends
 * events to both the listeners and the engine; with it off, only the engine gets them. The web
 * view helper holds callbacks while started and passes them to the engine only on update.
 */
package com.king.ksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.king.core.activityhelper.ActivityHelper;
import com.king.sdk.core.KsdkCoreActivityHelper;
import com.king.web.WebViewHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class KingSDKTest {
	/**
	 * Records listener events in arrival order so the tests can compare whole sequences.
	 */
	private final List<String> seen = new ArrayList<String>();
	private Activity activity;

	@Before
	public void setUp() {
		Engine.clear();
		// Cleared so that the listener read below is the one installed by this test's own init.
		WebViewHelper.mWebViewListener = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHelper.getInstance().deinit();
		ActivityHelper.getInstance().addActivityLifeCycleListener(new ActivityHelper.ActivityLifeCycleListener() {
			public void onCreate(Bundle savedInstanceState) { seen.add("create"); }
			public void onResume() { seen.add("resume"); }
			public void onPause() { seen.add("pause"); }
			public void onNewIntent(Intent intent) { seen.add("newIntent " + intent.getAction()); }
			public void onDestroy() { seen.add("destroy"); }
		});
		ActivityHelper.getInstance().addActivityResultListener(new ActivityHelper.ActivityResultListener() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) { seen.add("result " + requestCode); }
		});
	}

	@Test
	public void lifecycleIsForwardedToListenersAndEngine() {
		KingSDK.init(activity);
		// init registers the same activity with both helpers.
		assertSame(activity, ActivityHelper.getInstance().getActivity());
		assertSame(activity, KsdkCoreActivityHelper.getInstance().getActivity());

		KingSDK.onCreate(new Intent("start"));
		KingSDK.onResume();
		KingSDK.onNewIntent(new Intent("open"));
		KingSDK.onActivityResult(7, Activity.RESULT_OK, null);
		KingSDK.onPause();
		KingSDK.onDestroy();

		assertEquals(Arrays.asList("create", "resume", "newIntent open", "result 7", "pause", "destroy"), seen);
		// onDestroy clears ActivityHelper's activity.
		assertNull(ActivityHelper.getInstance().getActivity());
		// Of all the forwarded events, only new intents and activity results reach the engine.
		assertEquals(Arrays.asList("KingSDK.nativeOnNewIntent", "KingSDK.nativeOnActivityResult"), Engine.names());
		assertEquals(7, Engine.last("KingSDK.nativeOnActivityResult").args[0]);
	}

	@Test
	public void withoutLifecycleHandlingOnlyTheEngineHears() {
		KingSDK.init(activity, false);
		// With lifecycle handling off, ActivityHelper is left unset while the SDK core helper
		// still gets the activity.
		assertNull(ActivityHelper.getInstance().getActivity());
		assertSame(activity, KsdkCoreActivityHelper.getInstance().getActivity());

		KingSDK.onResume();
		KingSDK.onNewIntent(new Intent("open"));
		KingSDK.onActivityResult(3, Activity.RESULT_CANCELED, null);

		assertEquals(new ArrayList<String>(), seen);
		assertEquals(Arrays.asList("KingSDK.nativeOnNewIntent", "KingSDK.nativeOnActivityResult"), Engine.names());
	}

	@Test
	public void webViewCallbacksReachTheEngineOnUpdateBetweenStartAndStop() {
		KingSDK.init(activity);
		KsdkAndroidHelper helper = (KsdkAndroidHelper) WebViewHelper.mWebViewListener;

		// A callback before start is dropped, not kept for a later update.
		helper.onWebViewPageLoadSuccess(1);
		helper.update();
		assertEquals(new ArrayList<String>(), Engine.names());

		helper.start();
		helper.onWebViewPageLoadSuccess(2);
		helper.onWebViewPageLoadError(3, "offline");
		helper.onWebViewMessage(4, "ns", "msg", "body");
		helper.onWebViewBackKeyDown();
		helper.onWebViewBackKeyUp();
		// After start, callbacks are held until update and then delivered in arrival order.
		assertEquals(new ArrayList<String>(), Engine.names());
		helper.update();
		assertEquals(Arrays.asList("WebListenerJavaBridge.onWebViewPageLoadSuccess",
				"WebListenerJavaBridge.onWebViewPageLoadError", "WebListenerJavaBridge.onWebViewMessage",
				"WebListenerJavaBridge.onWebViewBackKeyDown", "WebListenerJavaBridge.onWebViewBackKeyUp"), Engine.names());
		assertEquals("[4, ns, msg, body]", Arrays.toString(Engine.last("WebListenerJavaBridge.onWebViewMessage").args));

		Engine.clear();
		helper.onWebViewBackKeyDown();
		// stop discards a callback still waiting for update.
		helper.stop();
		helper.update();
		assertEquals(new ArrayList<String>(), Engine.names());

		// A second init keeps the existing listener instead of installing a new one.
		KingSDK.init(activity);
		assertSame(helper, WebViewHelper.mWebViewListener);
	}
}
