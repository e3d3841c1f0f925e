/*
 * Drives LauncherActivity under Robolectric and reads back what reached the engine through
 * Engine's recorded calls. ShadowNativeApplication's statics steer the engine's answers: sRunning
 * says whether it keeps going, and sRejectedInput is a pattern of text to refuse. Work for the
 * engine is queued onto a game thread, so tests drain that thread before reading calls. They also
 * block it with a latch to show that key events wait for it. create is recorded first, so later
 * checks skip it with subList(1, ...).
 */
package com.king.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.king.hero.rpg.tactics.LauncherActivity;
import com.king.sdk.core.KsdkCoreActivityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.engine.Engine;
import standin.engine.ShadowNativeApplication;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private ActivityController<LauncherActivity> controller;
	private LauncherActivity activity;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		// These statics outlive a single test, so they are reset before each activity is built.
		// The accelerometer is added before setup so the sensor exists when the activity starts.
		Engine.clear();
		ShadowNativeApplication.sRunning = true;
		ShadowNativeApplication.sRejectedInput = null;
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		activity = controller.get();
	}

	/** Waits until the game thread has run everything queued so far. */
	private void drainGameThread() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// Relies on runOnGameThread running tasks in the order they were queued. The 5-second
		// limit fails the test instead of hanging it when the thread is stuck.
		activity.runOnGameThread(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** The engine calls so far, but create (its arguments are objects). */
	private List<String> received() {
		List<String> calls = new ArrayList<String>();
		for (Engine.Call call : Engine.calls()) {
			// Other calls lose their "NativeApplication." prefix, so "NativeApplication.update[]"
			// is kept as "update[]".
			calls.add(call.name.equals("NativeApplication.create") ? call.name : call.toString().replace("NativeApplication.", ""));
		}
		return calls;
	}

	@Test
	public void lifecycleAndSystemEventsReachTheEngineInOrder() throws Exception {
		// Focus gained gives DID_BECOME_ACTIVE and focus lost gives WILL_RESIGN_ACTIVE. The pause,
		// resume and regained focus together add DID_ENTER_BACKGROUND and then DID_BECOME_ACTIVE.
		// onLowMemory adds the memory warning last.
		controller.windowFocusChanged(true).windowFocusChanged(false).pause().resume().windowFocusChanged(true);
		activity.onLowMemory();
		drainGameThread();

		assertEquals(Arrays.asList("NativeApplication.create",
				"onSystemEvent[SYSTEM_EVENT_DID_BECOME_ACTIVE]", "onSystemEvent[SYSTEM_EVENT_WILL_RESIGN_ACTIVE]",
				"onSystemEvent[SYSTEM_EVENT_DID_ENTER_BACKGROUND]", "onSystemEvent[SYSTEM_EVENT_DID_BECOME_ACTIVE]",
				"onSystemEvent[SYSTEM_EVENT_DID_RECEIVE_MEMORY_WARNING]"), received());
		// After these events the window still carries immersive sticky, and both GameLib and
		// KsdkCoreActivityHelper point at this activity.
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		assertEquals(activity, GameLib.mGameActivity);
		assertEquals(activity, KsdkCoreActivityHelper.getInstance().getActivity());
	}

	@Test
	public void volumeKeysStayWithinTheMusicRangeAndMenuKeyGoesToTheGameThread() throws Exception {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Starting one step below the maximum, two volume-up presses stop at the maximum. From 0,
		// volume-down stays at 0. onKeyDown returns true to claim the key.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// While the game thread is busy the menu key waits for it
		final CountDownLatch busy = new CountDownLatch(1);
		activity.runOnGameThread(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		// The menu key is claimed at once, but the engine sees nothing while the game thread is
		// blocked. Once released, down and up arrive in that order.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(received().contains("onMenuKeyDown[]"));
		busy.countDown();
		drainGameThread();
		assertEquals(Arrays.asList("onMenuKeyDown[]", "onMenuKeyUp[]"), received().subList(1, 3));
	}

	@Test
	public void orientationsAreRequestedAsAllowed() {
		// Flags 1 and 3 give sensor portrait, flag 4 alone gives reverse landscape, and flags 1
		// and 2 give unspecified. Each call replaces the previous request.
		activity.setAllowedOrientations(true, false, true, false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		activity.setAllowedOrientations(false, false, false, true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		activity.setAllowedOrientations(true, true, false, false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
	}

	@Test
	public void turningTheDeviceKeepsTheGameAndTheBackKeyGoesToTheGameThread() throws Exception {
		activity.setAllowedOrientations(true, true, false, false);
		// The UI flags are cleared first so the later check proves the configuration change sets
		// immersive sticky again.
		activity.getWindow().getDecorView().setSystemUiVisibility(0);
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		turned.screenWidthDp = turned.screenHeightDp;
		turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
		turned.keyboardHidden = Configuration.KEYBOARDHIDDEN_YES;
		// Width and height are swapped and orientation is set to landscape. assertSame shows the
		// activity handled the change itself and was not recreated.
		controller.configurationChange(turned);
		assertSame(activity, controller.get());
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

		final CountDownLatch busy = new CountDownLatch(1);
		activity.runOnGameThread(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		// The non-short-circuit & sends the key-up even if the key-down returns false. whileBusy
		// is read before the latch opens, proving both back events wait for the game thread.
		boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
				& activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		List<String> whileBusy = received();
		busy.countDown();
		assertTrue(handled);
		assertEquals(Arrays.asList("NativeApplication.create"), whileBusy);
		drainGameThread();
		assertEquals(Arrays.asList("NativeApplication.create", "onBackKeyDown[]", "onBackKeyUp[]"), received());
		// The back key went to the engine and did not close the activity.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void accelerometerIsRotatedForTheDisplayAndSmoothed() throws Exception {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// At ROTATION_90 the raw (0, 10, 5) is rotated to (-10, 0, 5). Two identical samples then
		// reach 0.99 of that value, which gives (-9.9, 0, 4.95).
		activity.initAccelerometer();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 10, 5 }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 10, 5 }).build());
		drainGameThread();

		Engine.Call last = Engine.last("NativeApplication.onAccelerometer");
		assertEquals(-9.9f, (Float) last.args[0], 1e-4f);
		assertEquals(0f, (Float) last.args[1], 1e-4f);
		assertEquals(4.95f, (Float) last.args[2], 1e-4f);
	}

	@Test
	public void framesKeepTheTargetFpsAndTouchesReachTheEngine() throws Exception {
		GameView view = activity.getGameView();
		view.setTargetFps(20);
		// At 20 fps frames are 50 ms apart, so two frames must span about one period. The check
		// allows 5 ms of timer slack.
		long start = System.nanoTime();
		view.onDrawFrame(null);
		view.onDrawFrame(null);
		assertTrue(System.nanoTime() - start >= 45000000L);
		assertFalse(activity.isFinishing());

		// Touches are recorded as pointer index, x and y, for example onTouchDown[0, 10.0, 20.0].
		// They follow both update calls.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 11, 21, 0));
		drainGameThread();
		assertEquals(Arrays.asList("update[]", "update[]", "onTouchDown[0, 10.0, 20.0]", "onTouchUp[0, 11.0, 21.0]"),
				received().subList(1, 5));

		// The engine is done: the activity quits
		ShadowNativeApplication.sRunning = false;
		// With sRunning false, the next frame finishes the activity.
		view.onDrawFrame(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keyboardTextGoesThroughLengthLimitAndEngineFilter() throws Exception {
		ShadowNativeApplication.sRejectedInput = ".*[0-9].*";
		// The keyboard starts with "ab" and a maximum length of 5. The value 7L returns as the
		// first argument of each shouldRejectTextInputChanges call. "1" matches the digit pattern
		// and is refused. "cdefg" is clipped to "cde" before the engine is asked, giving "abcde".
		activity.showKeyboard("ab", 5, 0, 1, 0, 7L, 0);
		assertTrue(activity.isKeyboardShowing());
		InputConnection input = activity.getGameView().getInputConnection();
		input.commitText("1", 1);
		input.commitText("cdefg", 1);
		assertEquals("abcde", activity.getGameView().getEditableText().toString());
		assertEquals(5, activity.getCursorPosition());

		activity.setCursorPosition(2);
		assertEquals(2, activity.getCursorPosition());
		// DEL with the cursor at 2 removes the character before it, so "abcde" becomes "acde" and
		// the cursor moves to 1. Only onTextInputChanged is sent, with no reject check.
		activity.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertEquals("acde", activity.getGameView().getEditableText().toString());
		assertEquals(1, activity.getCursorPosition());

		// The done action hides the keyboard and sends onTextInputSubmit.
		input.performEditorAction(EditorInfo.IME_ACTION_DONE);
		drainGameThread();
		assertFalse(activity.isKeyboardShowing());
		assertEquals(Arrays.asList("shouldRejectTextInputChanges[7, ab]", "onTextInputChanged[ab]",
				"shouldRejectTextInputChanges[7, 1]", "shouldRejectTextInputChanges[7, cde]", "onTextInputChanged[abcde]",
				"onTextInputChanged[acde]", "onTextInputSubmit[]"), received().subList(1, 8));
	}
}
