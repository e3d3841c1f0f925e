/*
 * Exercises the ad player: a Player fragment holding a surface, an image decor layer and two
 * overlays, fed by VideoItem and ImageItem media that report to the engine. Robolectric's shadow
 * MediaPlayer supplies durations, errors and playback time, and the main looper is advanced by
 * hand so that positions and callbacks follow simulated time. Media callbacks carry the item id
 * first (7, 8, 9 or 10), while volume and foreground callbacks carry the player id 42. Tests also
 * cover the web dialog opened over the player, back-stack handling and restoration after the
 * activity is recreated.
 */
package com.king.kvast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.king.kvast.fragments.WebDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import standin.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Used only as the key under which media info is registered with the shadow MediaPlayer.
	 */
	private static final String VIDEO = "/sdcard/ad.mp4";
	private Activity activity;
	private Player player;
	private VideoItem video;

	@Before
	public void setUp() {
		Engine.clear();
		// Runs any AsyncTask work inline on the calling thread, so work handed to AsyncTask
		// completes before the call that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		player = new Player(42, activity);
		// Idled so the player's fragment is attached before tests look it up by tag.
		idle();
		video = new VideoItem(activity);
		video.initialize(7);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Moves the main looper clock forward and runs every task that falls due, which is also how
	 * shadow media playback advances.
	 */
	private static void advance(int msec) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
	}

	private Fragment fragment(String tag) {
		return activity.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * A fragment counts as showing only while it exists and is added.
	 */
	private boolean showing(String tag) {
		return fragment(tag) != null && fragment(tag).isAdded();
	}

	/** The host describes the file to its MediaPlayer, then the engine prepares and hands it on. */
	private MediaInfo prepare(int duration) {
		MediaInfo info = new MediaInfo(duration, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), info);
		video.prepare(VIDEO);
		idle();
		player.setVideoItem(video);
		return info;
	}

	/**
	 * Returns the last call's arguments as text, or null when no such call was recorded.
	 */
	private String call(String name) {
		Engine.Call call = Engine.last(name);
		return call == null ? null : Arrays.toString(call.args);
	}

	@Test
	public void videoPlaysPausesSeeksStopsAndCompletes() {
		ViewGroup root = (ViewGroup) fragment("kvast_player").getView();
		SurfaceView surface = (SurfaceView) root.getChildAt(0);
		SurfaceHolder holder = surface.getHolder();
		// The shadow surface never creates a surface by itself, so its callbacks are fired by
		// hand.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle();
		// A ready surface alone does not show the player; it appears only once play is called.
		assertFalse(showing("kvast_player"));

		prepare(10000);
		assertEquals("[7]", call("VideoItem.onPrefetched"));
		assertEquals(10000, player.getDuration());

		player.play();
		idle();
		assertTrue(showing("kvast_player"));
		assertEquals("[7, 0]", call("VideoItem.onPlay"));
		advance(1500);
		player.pause();
		assertEquals("[7, " + player.getCurrentPosition() + "]", call("VideoItem.onPause"));
		// 1500 ms of simulated time passed while playing, so the paused position is at least that.
		assertTrue(player.getCurrentPosition() >= 1500);
		player.seekTo(4000);
		player.play();
		advance(1000);
		// Seeking to 4000 and then playing for 1000 ms lands exactly on 5000.
		assertEquals(5000, player.getCurrentPosition());
		player.restart();
		advance(10000);
		// From the restart, 10000 ms reaches the end of the 10000 ms video, and completion reports
		// the full duration.
		assertEquals("[7, 10000]", call("VideoItem.onCompleted"));
		player.stop(PlayerControl.STOP_REASON_SKIPPED);
		idle();
		// Stopping after completion keeps position 10000, passes the skipped reason as 3, and then
		// hides the fragment.
		assertEquals("[7, 10000, 3]", call("VideoItem.onStop"));
		assertFalse(showing("kvast_player"));
	}

	@Test
	public void mediaEventsReachTheEngineOnce() {
		MediaInfo info = prepare(10000);
		// Reads the private player and its buffering listener so buffering updates can be injected
		// directly.
		MediaPlayer mp = ReflectionHelpers.getField(video, "mPlayer");
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener");
		// An error is scheduled at 2000 ms within the 3000 ms advance, and play, error and
		// completion must each be reported exactly once.
		info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Engine.clear();
		player.play();
		advance(3000);
		assertEquals(Arrays.asList("VideoItem.onPlay", "VideoItem.onError", "VideoItem.onCompleted"), Engine.names());

		Engine.clear();
		// Buffering is reported once, at its first value 40; the 70 adds nothing, and the repeated
		// 100 adds no second completion.
		buffering.onBufferingUpdate(mp, 40);
		buffering.onBufferingUpdate(mp, 70);
		buffering.onBufferingUpdate(mp, 100);
		buffering.onBufferingUpdate(mp, 100);
		assertEquals(Arrays.asList("VideoItem.onBuffering", "VideoItem.onBufferingComplete"), Engine.names());
		assertEquals("[7, 40]", call("VideoItem.onBuffering"));

		// Makes setting this data source throw, which the item reports as an error under its own
		// id 8.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/broken.mp4"), new java.io.IOException("unreadable"));
		VideoItem broken = new VideoItem(activity);
		broken.initialize(8);
		broken.prepare("/sdcard/broken.mp4");
		assertEquals("[8]", call("VideoItem.onError"));
	}

	@Test
	public void interfacesShowTimeAndTheirButtonsDriveThePlayer() {
		ViewGroup root = (ViewGroup) fragment("kvast_player").getView();
		// Root children as used here: 0 is the surface, 1 the decor layer, 2 the video controls
		// and 3 the ad overlay.
		View ui = root.getChildAt(2);
		View ad = root.getChildAt(3);
		player.setUI(Player.VIDEO_UI_VIDEO);
		prepare(10000);
		player.play();
		advance(2500);
		player.update();
		SeekBar timeline = ui.findViewById(R.id.time_bar);
		// The bar's maximum equals the duration, and 2500 ms is shown as 00:00:02, in whole
		// seconds only.
		assertEquals(10000, timeline.getMax());
		assertEquals("00:00:02", ((TextView) ui.findViewById(R.id.time_label)).getText().toString());
		assertEquals("[7, 2500]", call("VideoItem.onUpdate"));

		ImageView play = ui.findViewById(R.id.play_button);
		// The button shows the pause icon while playing; a click pauses and switches it to play,
		// and a second click resumes.
		assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
		play.performClick();
		assertEquals(Arrays.asList("VideoItem.onUpdate", "VideoItem.onPause", "VideoItem.onPlay"),
				Engine.names().subList(Engine.names().size() - 3, Engine.names().size()));
		ui.findViewById(R.id.close_button).performClick();
		// Close stops at the current 2500 ms with reason 2.
		assertEquals("[7, 2500, 2]", call("VideoItem.onStop"));

		// Tapping the root brings the video controls back into view.
		root.performClick();
		assertEquals(View.VISIBLE, ui.getVisibility());
		player.setUI(Player.VIDEO_UI_ADS);
		// Switching to the ad interface hides the video controls and shows the overlay.
		assertEquals(View.GONE, ui.getVisibility());
		assertEquals(View.VISIBLE, ad.getVisibility());
		// With no video item, the overlay shows close and hides the call to action.
		player.setVideoItem(null);
		assertEquals(View.VISIBLE, ad.findViewById(R.id.close_button).getVisibility());
		assertEquals(View.GONE, ad.findViewById(R.id.cta_label).getVisibility());
		this.video = new VideoItem(activity);
		this.video.initialize(7);
		prepare(15000);
		player.play();
		advance(2500);
		player.update();
		assertEquals(View.GONE, ad.findViewById(R.id.close_button).getVisibility());
		assertEquals(15000, ((ProgressBar) ad.findViewById(R.id.time_bar)).getMax());
		// 15000 minus 2500 leaves 12500 ms, shown as the 12 whole seconds remaining; meanwhile the
		// close button stays hidden.
		assertEquals("Ad : 12", ((TextView) ad.findViewById(R.id.time_label)).getText().toString());
		ad.findViewById(R.id.cta_label).performClick();
		// The call to action reports a click with 1 after the item id.
		assertEquals("[7, 1]", call("VideoItem.onClick"));
	}

	@Test
	public void imageDecorPlaysWithThePlayerAndTakesTaps() throws Exception {
		ViewGroup decor = (ViewGroup) ((ViewGroup) fragment("kvast_player").getView()).getChildAt(1);
		File picture = new File(activity.getCacheDir(), "decor.png");
		// Writes a real 4x4 PNG so ImageItem decodes an actual file.
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageItem image = new ImageItem(activity);
		image.initialize(9);
		image.prepare(picture.getPath());
		assertEquals("[9]", call("ImageItem.onPrefetched"));
		assertNotNull(image.getBitmap());

		player.setDecor(image, 0);
		// Setting the decor starts it at position 0.
		assertEquals("[9, 0]", call("ImageItem.onPlay"));
		ImageView view = (ImageView) decor.getChildAt(0);
		// The decor view shows the very bitmap the item decoded.
		assertSame(image.getBitmap(), ((BitmapDrawable) view.getDrawable()).getBitmap());
		view.performClick();
		assertEquals("[9, 0]", call("ImageItem.onClick"));
		// Pause and stop on the player also reach the decor, with stop carrying the closed reason
		// 2.
		player.pause();
		assertEquals("[9, 0]", call("ImageItem.onPause"));
		player.stop(PlayerControl.STOP_REASON_CLOSED);
		assertEquals("[9, 0, 2]", call("ImageItem.onStop"));
		// Both a proxy item whose every method returns null and no decor at all are accepted, and
		// the latter leaves the layer empty.
		player.setDecor((MediaItem) Proxy.newProxyInstance(MediaItem.class.getClassLoader(),
				new Class<?>[] {MediaItem.class}, (proxy, method, args) -> null), 0);
		player.setDecor(null, 0);
		assertEquals(0, decor.getChildCount());

		ImageItem missing = new ImageItem(activity);
		missing.initialize(10);
		// A path with no file behind it makes prepare report an error for id 10.
		missing.prepare(new File(activity.getCacheDir(), "none.png").getPath());
		assertEquals("[10]", call("ImageItem.onError"));
	}

	@Test
	public void volumeAndHeadsetChangesReachTheEngineOnce() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		player.setUI(Player.VIDEO_UI_VIDEO);
		prepare(10000);
		player.play();
		// While playing, the activity's volume keys drive the music stream.
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		// Two updates with an unchanged volume produce a single volume callback.
		player.update();
		player.update();
		// Three headset broadcasts with states 1, 1 and 0 produce only the two headset callbacks
		// asserted below, false and then true.
		for (int state : new int[] {1, 1, 0}) {
			activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
			idle();
		}
		player.stop(PlayerControl.STOP_REASON_FINISHED);
		idle();
		// After stop, a headset broadcast produces no callback.
		activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		// Volume is reported as a percentage of the stream maximum; for example, with a maximum of
		// 15, volume 10 gives 1000 / 15 = 66.
		int percent = 10 * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(Arrays.asList("[42, " + percent + "]", "[42, false]", "[42, true]"), volumeCalls());
		// Stopping hands volume control back from the music stream.
		assertFalse(activity.getVolumeControlStream() == AudioManager.STREAM_MUSIC);
	}

	private java.util.List<String> volumeCalls() {
		java.util.List<String> seen = new java.util.ArrayList<String>();
		// Collects the arguments of every VolumeController call in order, skipping all other
		// engine calls.
		for (Engine.Call call : Engine.calls()) {
			if (call.name.startsWith("VolumeController.")) {
				seen.add(Arrays.toString(call.args));
			}
		}
		return seen;
	}

	@Test
	public void webDialogShowsThePageAndClosesOneLevelOrAll() {
		String url = "https://shop.example.com/offer?id=3";
		prepare(10000);
		player.play();
		WebDialogFragment.newInstance(player, ViewCloseType.CLOSE_CURRENT, url, -1, -1).addDialogFragment(activity);
		idle();
		View page = fragment("kvast_web_view").getView();
		WebView web = page.findViewById(R.id.wb_webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Opening the dialog tells the engine that the player is no longer in the foreground.
		assertEquals("[42, false]", call("Player.onSetForeground"));

		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		// While the page loads, the spinner shows and the right button is disabled.
		assertEquals(View.VISIBLE, page.findViewById(R.id.tw_loading).getVisibility());
		assertFalse(page.findViewById(R.id.img_right_button).isEnabled());
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Summer offer – Shop");
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.VISIBLE, page.findViewById(R.id.ll_title).getVisibility());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.tw_loading).getVisibility());
		assertTrue(page.findViewById(R.id.img_right_button).isEnabled());
		// The title is cut before its first separator, giving "Summer offer", and the lower line
		// shows the URL's host.
		assertEquals("Summer offer", ((TextView) page.findViewById(R.id.tw_title_top)).getText().toString());
		// fromFirstOccurenceOfAny returns the text from the first character found in the set
		// onward.
		assertEquals("– Shop", StringUtils.fromFirstOccurenceOfAny("Summer offer – Shop", "–\n-|."));
		assertEquals("shop.example.com", ((TextView) page.findViewById(R.id.tw_title_bot)).getText().toString());

		// With CLOSE_CURRENT, the left button removes only the dialog; the player returns to the
		// foreground and the video is not stopped.
		page.findViewById(R.id.img_left_button).performClick();
		idle();
		assertFalse(showing("kvast_web_view"));
		assertTrue(showing("kvast_player"));
		assertEquals("[42, true]", call("Player.onSetForeground"));
		assertNull(Engine.last("VideoItem.onStop"));

		WebDialogFragment.newInstance(player, ViewCloseType.CLOSE_ALL, url, -1, -1).addDialogFragment(activity);
		idle();
		// With CLOSE_ALL, the same button also stops the video with the CTA reason and removes the
		// player.
		fragment("kvast_web_view").getView().findViewById(R.id.img_left_button).performClick();
		idle();
		assertEquals(PlayerControl.STOP_REASON_CTA, Engine.last("VideoItem.onStop").args[2]);
		assertFalse(showing("kvast_web_view"));
		assertFalse(showing("kvast_player"));
	}

	@Test
	public void itemClearedByAnotherThreadBeforeTheUiTaskRuns() throws Exception {
		player.setUI(Player.VIDEO_UI_VIDEO);
		// The item is set and cleared on another thread before the main looper runs, so any UI
		// work posted for it runs after it is gone and the duration stays 0.
		Thread engine = new Thread(() -> { player.setVideoItem(video); player.setVideoItem(null); });
		engine.start();
		engine.join();
		idle();
		assertEquals(0, player.getDuration());
	}

	@Test
	public void dialogsAddedAgainReplaceTheOldOnesAndPopToRootUsesEntryIds() {
		// With a second player created and the dialog added twice, the manager ends with exactly
		// two fragments, so adding again replaces the earlier ones.
		new Player(43, activity);
		for (int i = 0; i < 2; i++) {
			WebDialogFragment.newInstance(player, ViewCloseType.CLOSE_CURRENT, "https://example.com/", -1, -1).addDialogFragment(activity);
			idle();
		}
		FragmentManager fm = activity.getFragmentManager();
		assertEquals(2, fm.getFragments().size());

		// A pop still pending when the next entries are committed leaves ids that differ from indices.
		fm.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().add(new Fragment(), "a").addToBackStack("a").commit();
		fm.beginTransaction().add(new Fragment(), "b").addToBackStack("kvast_player").commit();
		idle();
		// fragmentPopToRoot must clear every entry, whatever ids they were given.
		AndroidUtils.fragmentPopToRoot(activity);
		idle();
		assertEquals(0, fm.getBackStackEntryCount());
	}

	@Test
	public void webDialogRecreatedAfterProcessDeathKeepsItsClientsAndCloses() {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		WebDialogFragment.newInstance(player, ViewCloseType.CLOSE_ALL, "https://example.com/", -1, -1).addDialogFragment(first.get());
		idle();
		Bundle saved = new Bundle();
		// Saves the first activity's state with the dialog open and restores it into a new
		// activity, as happens after process death.
		first.saveInstanceState(saved);
		activity = Robolectric.buildActivity(Activity.class).setup(saved).get();
		View page = fragment("kvast_web_view").getView();
		// The restored dialog gets its web view client back, and its close button still dismisses
		// it.
		assertNotNull(shadowOf((WebView) page.findViewById(R.id.wb_webview)).getWebViewClient());
		page.findViewById(R.id.img_left_button).performClick();
		idle();
		assertFalse(showing("kvast_web_view"));
	}
}
