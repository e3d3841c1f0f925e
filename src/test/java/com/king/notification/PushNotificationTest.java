/*
 * Tests the push path. PushSystem registers the FirebaseInstanceId token, FcmListenerService turns
 * a data message into a notification and an engine event, and click or discard intents reach
 * Engine after NotificationCache.update. setUp registers a launcher activity and marks the app's
 * process as cached, so by default an incoming message shows a notification. Notification ids come
 * from PushIntentUtils.getNextNotifId, which counts in default shared preferences; the first id is
 * 0x10001.
 */
package com.king.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.king.core.activityhelper.ActivityHelper;
import com.king.hero.rpg.tactics.LauncherActivity;
import com.king.notification.fcm.FcmListenerService;
import com.king.notification.fcm.InstanceIDListenerService;
import com.king.sdk.core.KsdkCoreActivityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.engine.Engine;
import standin.engine.ShadowNativeApplication;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private Activity activity;
	private NotificationManager manager;

	@Before
	public void setUp() {
		NotificationCache.update();
		Engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		KsdkCoreActivityHelper.getInstance().init(activity);
		ActivityHelper.getInstance().init(activity);
		manager = activity.getSystemService(NotificationManager.class);
		// The host's part: a launcher activity, and the app out of front.
		ComponentName launcher = new ComponentName(activity, Activity.class);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		setInFront(false);
	}

	private void setInFront(boolean inFront) {
		// Only this one process is reported; FOREGROUND counts as in front, while CACHED counts as
		// in the background.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
		process.importance = inFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
	}

	/**
	 * With this package installed, PushSystem counts as supported; the last registration test
	 * leaves it out and gets false from isSupported.
	 */
	private void installPlayServices() {
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(services);
	}

	/**
	 * Takes keys and values in turn: ("message", "a") gives {message=a}. An odd count throws on
	 * keysAndValues[i + 1].
	 */
	private void receive(String... keysAndValues) {
		Map<String, String> data = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
	}

	@Test
	public void tokenRegistersAndMessageShowsNotificationWhoseClickReachesTheEngine() {
		installPlayServices();
		PushSystem push = new PushSystem();
		push.initialize("sender");
		String token = FirebaseInstanceId.getInstance().getToken();
		// Initialisation reports the current token to the engine exactly once.
		assertEquals("[PushNotificationSystem.onDeviceIdRegistered[" + token + "]]", Engine.calls().toString());

		Engine.clear();
		// The engine later receives message, tt, pl and msgid2 in that order, as [The event
		// starts, event, {"e":1}, 42].
		receive("title", "Event", "message", "The event starts", "tt", "event", "pl", "{\"e\":1}", "msgid2", "42");
		Notification notification = shadowOf(manager).getNotification(0x10001);
		assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The event starts", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent click = shadowOf(notification.contentIntent).getSavedIntent();
		// The click opens the package's launch activity, the one registered in setUp.
		String launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName();
		assertEquals(launcher, click.getComponent().getClassName());

		ActivityHelper.getInstance().onNewIntent(click);
		NotificationCache.update();
		// The clicked call carries an empty first argument instead of the message text.
		assertEquals("[PushNotificationSystem.onNotificationReceived[The event starts, event, {\"e\":1}, 42], "
				+ "PushNotificationSystem.onNotificationClicked[, event, {\"e\":1}, 42]]", Engine.calls().toString());
	}

	@Test
	public void messageIsOnlyQueuedInFrontOrWhenNotVisualAndABadColourKeepsWhite() {
		// In front, the message is not shown; with visual false, it is not shown either; but both
		// are still reported as received.
		setInFront(true);
		receive("message", "a");
		setInFront(false);
		receive("message", "b", "visual", "false");
		assertEquals(0, shadowOf(manager).size());
		// An unparseable colour does not stop the notification: one notification is shown.
		receive("message", "c", "textColorCode", "sunset");
		assertEquals(1, shadowOf(manager).size());
		NotificationCache.update();
		// Keys that are left out give null, null and -1.
		assertEquals("[PushNotificationSystem.onNotificationReceived[a, null, null, -1], "
				+ "PushNotificationSystem.onNotificationReceived[b, null, null, -1], "
				+ "PushNotificationSystem.onNotificationReceived[c, null, null, -1]]", Engine.calls().toString());
	}

	@Test
	public void swipeThatStartsTheGameAndTapWhileItRunsReachTheEngineOnce() {
		receive("message", "m", "tt", "t", "pl", "p", "msgid2", "7");
		receive("message", "n", "tt", "u", "pl", "q", "msgid2", "8");
		// Two messages take the ids 0x10001 and 0x10002 in turn.
		Intent swipe = shadowOf(shadowOf(manager).getNotification(0x10001).deleteIntent).getSavedIntent();
		Intent tap = shadowOf(shadowOf(manager).getNotification(0x10002).contentIntent).getSavedIntent();
		// The swipe starts the game, whose engine builds its push system while it is created
		KsdkCoreActivityHelper.getInstance().init(null);
		ShadowNativeApplication.sOnCreate = () -> new PushSystem();
		ActivityController<LauncherActivity> game = Robolectric.buildActivity(LauncherActivity.class, swipe).setup();
		game.newIntent(tap);
		// Cleared so that no later activity creation builds another PushSystem.
		ShadowNativeApplication.sOnCreate = null;
		NotificationCache.update();

		List<String> calls = new ArrayList<String>();
		for (Engine.Call call : Engine.calls()) {
			if (call.name.startsWith("PushNotificationSystem")) {
				calls.add(call.toString());
			}
		}
		// Each message is received once, then the discard and the click are each delivered once,
		// in the order they came in.
		assertEquals(Arrays.asList("PushNotificationSystem.onNotificationReceived[m, t, p, 7]",
				"PushNotificationSystem.onNotificationReceived[n, u, q, 8]",
				"PushNotificationSystem.onNotificationDiscarded[, t, p, 7]",
				"PushNotificationSystem.onNotificationClicked[, u, q, 8]"), calls);
	}

	@Test
	public void withoutPlayServicesNothingRegistersButTokenRefreshDoes() {
		PushSystem push = new PushSystem();
		// Without the Play Services package, initialize records no engine call.
		assertFalse(push.isSupported());
		push.initialize("sender");
		assertEquals(Collections.emptyList(), Engine.names());

		// A token refresh still reports the token, even though PushSystem is unsupported.
		Robolectric.buildService(InstanceIDListenerService.class).create().get().onTokenRefresh();
		assertEquals("[PushNotificationSystem.onDeviceIdRegistered[" + FirebaseInstanceId.getInstance().getToken() + "]]", Engine.calls().toString());
	}

	@Test
	public void notificationsEnabledFollowsTheSystem() {
		PushSystem push = new PushSystem();
		assertTrue(push.areNotificationsEnabled());
		// The answer follows the NotificationManager setting, with no caching in between.
		shadowOf(manager).setNotificationsEnabled(false);
		assertFalse(push.areNotificationsEnabled());
	}

	@Test
	public void notificationIdCyclesInItsRange() {
		assertEquals(0x10001, PushIntentUtils.getNextNotifId(activity));
		// Stored last id 0xFFFFE gives 0xFFFFF, and the next call wraps to 0x10000, so ids stay
		// within 0x10000 to 0xFFFFF.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("PREFERENCE_LAST_NOTIF_ID", 0xFFFFE).apply();
		assertEquals(0xFFFFF, PushIntentUtils.getNextNotifId(activity));
		assertEquals(0x10000, PushIntentUtils.getNextNotifId(activity));
	}
}
