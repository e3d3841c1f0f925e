/*
 * Tests local notifications scheduled by NotificationScheduler or shown by Notifier, using
 * Robolectric shadows of JobScheduler, AlarmManager and NotificationManager. A scheduled
 * notification becomes a pending job with the same id, and runJob starts JobSchedulerService by
 * hand to show it. Without that service an alarm is set instead, and its intent starts
 * AlarmService. Clicks and discards go back in through ActivityHelper.onNewIntent, but they reach
 * Engine only on NotificationCache.update. So setUp calls update and then Engine.clear, which
 * stops events left from an earlier test from showing up.
 */
package com.king.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Intent;

import com.king.core.activityhelper.ActivityHelper;
import com.king.hero.rpg.tactics.LauncherActivity;
import com.king.sdk.core.KsdkCoreActivityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.engine.Engine;
import standin.engine.ShadowNativeApplication;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private Activity activity;
	/**
	 * Must be assigned in every test, because tearDown calls scheduler.tearDown; the last test
	 * assigns it from inside the sOnCreate hook.
	 */
	private NotificationScheduler scheduler;
	private android.app.job.JobScheduler jobs;
	private NotificationManager manager;

	@Before
	public void setUp() {
		NotificationCache.update();
		Engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		KsdkCoreActivityHelper.getInstance().init(activity);
		ActivityHelper.getInstance().init(activity);
		jobs = activity.getSystemService(android.app.job.JobScheduler.class);
		manager = activity.getSystemService(NotificationManager.class);
	}

	@After
	public void tearDown() {
		// Resets the hook so a later test does not create a scheduler when an activity is built.
		ShadowNativeApplication.sOnCreate = null;
		scheduler.tearDown();
	}

	private long inAMinute() {
		// Uses the Robolectric clock, the same one the scheduler compares against to drop past
		// times.
		return ShadowSystem.currentTimeMillis() + 60000;
	}

	/**
	 * Looks up the pending job under the notification id, checks that it targets
	 * JobSchedulerService, runs onStartJob with the job's extras, and returns whatever is then
	 * shown under that id.
	 */
	private Notification runJob(int id) {
		JobInfo job = jobs.getPendingJob(id);
		assertEquals(JobSchedulerService.class.getName(), job.getService().getClassName());
		Robolectric.buildService(JobSchedulerService.class).create().get()
				.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0, false, false, false, null, null, null));
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void scheduledJobShowsNotificationWhoseClickAndDiscardReachTheEngine() {
		scheduler = new NotificationScheduler();
		// The three strings after the time come back to the engine in reverse order, as
		// [chest_title, daily, m7].
		scheduler.showNotificationAt(7, "Chest", "Your chest is ready", inAMinute(), "m7", "daily", "chest_title", null, null, 0xff00ff00);

		Notification notification = runJob(7);
		assertEquals("Chest", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your chest is ready", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent click = shadowOf(notification.contentIntent).getSavedIntent();
		// The click opens the activity that ActivityHelper was initialised with.
		assertEquals(activity.getClass().getName(), click.getComponent().getClassName());

		ActivityHelper.getInstance().onNewIntent(click);
		ActivityHelper.getInstance().onNewIntent(shadowOf(notification.deleteIntent).getSavedIntent());
		// Nothing reaches the engine until NotificationCache.update runs.
		assertEquals(Collections.emptyList(), Engine.names());
		NotificationCache.update();
		assertEquals("[LocalNotificationSystem.onNotificationClicked[chest_title, daily, m7], "
				+ "LocalNotificationSystem.onNotificationDiscarded[chest_title, daily, m7]]", Engine.calls().toString());
	}

	@Test
	public void cancelRemovesJobsAndShownNotificationsAndPastTimesAreDropped() {
		scheduler = new NotificationScheduler();
		scheduler.showNotificationAt(1, "A", "a", inAMinute(), "m1", "t", "k", null, null, 0);
		scheduler.showNotificationAt(2, "B", "b", inAMinute(), "m2", "t", "k", null, null, 0);
		// A time one second in the past is dropped, so no job is created for id 3.
		scheduler.showNotificationAt(3, "C", "c", ShadowSystem.currentTimeMillis() - 1000, "m3", "t", "k", null, null, 0);
		assertNull(jobs.getPendingJob(3));
		runJob(1);
		runJob(2);

		// Cancelling one id removes only its job and its shown notification; id 2 stays.
		scheduler.cancelNotification(1);
		assertNull(jobs.getPendingJob(1));
		assertNull(shadowOf(manager).getNotification(1));
		assertNotNull(jobs.getPendingJob(2));
		assertNotNull(shadowOf(manager).getNotification(2));

		scheduler.cancelAllNotifications();
		assertEquals(Collections.emptyList(), jobs.getAllPendingJobs());
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void withoutTheJobServiceAnAlarmShowsTheNotification() {
		// With the job service removed, the scheduler falls back to AlarmManager, and no job is
		// created.
		shadowOf(activity.getPackageManager()).removeService(new ComponentName(activity, JobSchedulerService.class));
		scheduler = new NotificationScheduler();
		scheduler.showNotificationAt(5, "Lives", "Lives are full", inAMinute(), "m5", "lives", "lives_title", null, null, 0);
		assertEquals(Collections.emptyList(), jobs.getAllPendingJobs());

		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		// The saved intent of the alarm's PendingIntent is used to start AlarmService by hand, as
		// if the alarm had fired.
		Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
		Notification notification = shadowOf(manager).getNotification(5);
		assertEquals("Lives are full", notification.extras.getString(Notification.EXTRA_TEXT));

		scheduler.cancelNotification(5);
		// Cancelling removes the pending alarm as well as the shown notification.
		assertEquals(Collections.emptyList(), alarms.getScheduledAlarms());
		assertEquals(0, shadowOf(manager).size());

		// the id used again shows the new text
		scheduler.showNotificationAt(5, "Lives", "One life back", inAMinute(), "m6", "lives", "lives_title", null, null, 0);
		// The new alarm must carry the new text, so reusing id 5 does not bring back the cancelled
		// content.
		fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(AlarmService.class, fired).create().startCommand(0, 1);
		assertEquals("One life back", shadowOf(manager).getNotification(5).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void tapThatStartsTheGameAndSwipeWhileItRunsReachTheEngineOnceAndOutlastAPause() {
		Notifier notifier = new Notifier(activity);
		// Notifier shows the notification at once, with LauncherActivity as the click target, and
		// the engine later sees [k8, tt8, m8].
		notifier.showNotification(8, LauncherActivity.class.getName(), "T", "x", "tt8", "m8", "k8", true, null, null, 0);
		notifier.showNotification(9, LauncherActivity.class.getName(), "T", "y", "tt9", "m9", "k9", true, null, null, 0);
		Intent tap = shadowOf(shadowOf(manager).getNotification(8).contentIntent).getSavedIntent();
		Intent swipe = shadowOf(shadowOf(manager).getNotification(9).deleteIntent).getSavedIntent();
		// The tap starts the game, whose engine builds its scheduler while it is created
		KsdkCoreActivityHelper.getInstance().init(null);
		// The scheduler is built only once LauncherActivity is created from the tap intent, so the
		// tap is handled from the launch intent.
		ShadowNativeApplication.sOnCreate = () -> scheduler = new NotificationScheduler();
		ActivityController<LauncherActivity> game = Robolectric.buildActivity(LauncherActivity.class, tap).setup();
		// The swipe arrives as a new intent while the game is already running.
		game.newIntent(swipe);

		game.pause();
		NotificationCache.update();
		// While the activity is paused, update delivers nothing; after resume, each event arrives
		// exactly once.
		assertEquals(Collections.emptyList(), notificationCalls());
		game.resume();
		NotificationCache.update();
		assertEquals(Arrays.asList("LocalNotificationSystem.onNotificationClicked[k8, tt8, m8]",
				"LocalNotificationSystem.onNotificationDiscarded[k9, tt9, m9]"), notificationCalls());
	}

	/**
	 * Keeps only the LocalNotificationSystem calls, so other engine calls recorded while the game
	 * starts do not affect the comparison.
	 */
	private List<String> notificationCalls() {
		List<String> calls = new ArrayList<String>();
		for (Engine.Call call : Engine.calls()) {
			if (call.name.startsWith("LocalNotificationSystem")) {
				calls.add(call.toString());
			}
		}
		return calls;
	}
}
