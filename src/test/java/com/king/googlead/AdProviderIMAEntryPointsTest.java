/*
 * Drives AdProviderIMAEntryPoints through load, play, companion and error flows by playing both
 * the ad server and the engine. A loopback HttpServer serves, from served, an ad tag of key=value
 * lines and the video bodies. enter() sets the state the shadowed native state-machine functions
 * report for ADDRESS, after which the test calls the matching onEnter method and drains the main
 * looper so posted work runs. Every state-machine call the ads make is recorded in Engine, and
 * assertions compare the order and arguments of those calls.
 */
package com.king.googlead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.king.adprovider.AdProviderStateMachineWrapper.State;
import com.king.core.activityhelper.ActivityHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.engine.Engine;
import standin.engine.ShadowAdProviderStateMachineNativeFunctions;

@RunWith(RobolectricTestRunner.class)
public class AdProviderIMAEntryPointsTest {
	/**
	 * Prefix of every recorded state-machine call name, which received() strips.
	 */
	private static final String SM = "AdProviderStateMachineNativeFunctions.";
	/**
	 * Handed to onEnterInit and to every enter(), so the states set here are the ones the ads
	 * read.
	 */
	private static final long ADDRESS = 42L;
	/**
	 * Maps request paths to bodies. A path with no entry gets a 404 with no body, and "URL" in a
	 * body becomes the server's base, so the tag can point back at this server.
	 */
	private final Map<String, String> served = new HashMap<String, String>();
	private HttpServer server;
	private Activity activity;
	private AdProviderIMAEntryPoints ads;

	@Before
	public void setUp() throws Exception {
		Engine.clear();
		ShadowAdProviderStateMachineNativeFunctions.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The game's surface, where the ads look for it.
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(new GLSurfaceView(activity));
		ActivityHelper.getInstance().init(activity);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = served.get(exchange.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.replace("URL", url("")).getBytes("UTF-8");
			// "/short.mp4" announces more bytes than it sends.
			exchange.sendResponseHeaders(body == null ? 404 : 200, exchange.getRequestURI().getPath().equals("/short.mp4") ? bytes.length * 2 : bytes.length);
			// Closing the stream ends the reply. For /short.mp4 that happens after 10 of the 20
			// announced bytes, so the download comes up short.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// 3000 bytes of 'v', the size the show-error message reports as videoFileSize.
		served.put("/ad.mp4", new String(new char[3000]).replace('\0', 'v'));
		served.put("/short.mp4", "0123456789");
		// duration 4.0 is what getVideoDuration returns after loading. The wrapper ids and systems
		// reappear as adIds and adSystems in the LoadingAd arguments.
		served.put("/tag", "id=ad-7\ntitle=Summer Promo\nduration=4.0\nwrapperIds=w1,w2\nwrapperSystems=sysA,sysB\n"
				+ "mediaUrl=URL/ad.mp4\ncompanions=320x480,480x320\n");
		// The rewarded video is cached under this name. Marking it as having video lets the
		// downloaded file pass the check, and the load-error test turns this off.
		ShadowMediaMetadataRetriever.addMetadata(activity.getCacheDir() + "/file_rewarded.mp4", MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
		ads = new AdProviderIMAEntryPoints("IMA");
		ads.onEnterInit(ADDRESS);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void fullAdWithCompanion() {
		loadUntil("tryMoveTo", "/tag", "rewarded");
		assertEquals(4.0, ads.getVideoDuration(), 0);
		enter(State.AboutToPlay);
		ads.onEnterAboutToPlay();
		idle();
		ShadowVideoView video = shadowOf(videoView());
		assertEquals(activity.getCacheDir() + "/file_rewarded.mp4", video.getVideoPath());

		// The host plays the video: 4 s long, the playhead moving through it.
		video.setDuration(4000);
		// Seeking to 1000, 2000 and 3000 ms of the 4000 ms video, with 200 ms passing each time,
		// yields the first quartile, midpoint and third quartile events in turn.
		for (int position = 1000; position <= 3000; position += 1000) {
			videoView().seekTo(position);
			play(200);
		}
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		play(200);
		video.getOnCompletionListener().onCompletion(new MediaPlayer());
		play(200);
		ads.onEnterDisplayingCompanionAd();
		idle();
		ArrayList<View> close = new ArrayList<View>();
		// The companion's close button is found by its content description, closeAd.
		activity.getWindow().getDecorView().findViewsWithText(close, "closeAd", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		close.get(0).performClick();
		ads.onEnterAdSessionCompleted();
		idle();

		assertEquals(Arrays.asList("moveTo LoadingAd", "tryMoveTo ReadyToPlay", "logBreadcrumb", "moveTo Playing",
				"tryMoveTo Playing", "sendAdProviderEvent VideoFirstQuartile", "sendAdProviderEvent VideoMidPoint",
				"sendAdProviderEvent VideoThirdQuartile", "sendAdProviderEvent VideoVolumeChanged",
				"tryMoveTo PlayingResumed", "moveTo PlayCompleted", "moveTo DisplayingCompanionAd",
				"moveTo AdSessionCompleted"), received());
		// Arguments of the first moveTo, the move to LoadingAd: ad details from the tag plus the
		// provider name, with no_trafficking_params where the tag gives none.
		assertEquals("{adCreativeName=Summer Promo, adDuration=4.0, adId=ad-7, adIds=w1,w2, adProvider=IMA, "
				+ "adSystems=sysA,sysB, adTraffickingParams=no_trafficking_params, dealId=}", args("moveTo", 0)[1].toString());
		assertEquals("{adProvider=IMA, mainAssetURL=" + url("/ad.mp4") + "}", args("tryMoveTo", 0)[1].toString());
		// The second ad event, the midpoint, carries the playhead from the 2000 ms seek.
		assertEquals("{adPlayHead=2000.0}", args("sendAdProviderEvent", 1)[1].toString());
		// Once the session completed, the duration is reset and the video view hidden.
		assertEquals(0.0, ads.getVideoDuration(), 0);
		assertEquals(View.INVISIBLE, ads.getVideoView().getVisibility());
	}

	@Test
	public void loadErrorsCarryTheBuildersLog() {
		// A missing tag path fails the load with LOAD, the HTTP status and the message logged
		// while building the error.
		loadUntil("moveToLoadErrorState", "/missing", "rewarded");
		Object[] error = Engine.last(SM + "moveToLoadErrorState").args;
		assertEquals("LOAD", error[0]);
		assertEquals(404, error[1]);
		assertEquals(" IMAAdErrorMessage: The ad tag URL answered HTTP 404;", error[2]);

		// The next ad's video is not a video, the one after is cut short.
		ShadowMediaMetadataRetriever.addMetadata(activity.getCacheDir() + "/file_rewarded.mp4", MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "no");
		// In the first pass the cached file reports no video. In the second the metadata says yes
		// again, but the tag's media points at /short.mp4, whose download stops at 10 bytes. Both
		// passes end in LOAD_ERR with code 5005 and a message naming the cause.
		for (String message : new String[] {"invalid or corrupted video", "progress was 10 "}) {
			Engine.clear();
			loadUntil("moveToLoadErrorState", "/tag", "rewarded");
			error = Engine.last(SM + "moveToLoadErrorState").args;
			assertEquals("LOAD_ERR", error[0]);
			assertEquals(5005, error[1]);
			assertTrue(error[2].toString(), error[2].toString().contains(message));
			ShadowMediaMetadataRetriever.addMetadata(activity.getCacheDir() + "/file_rewarded.mp4", MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
			// Runs after each pass, so the first pass still loads /ad.mp4 and only the second sees
			// /short.mp4.
			served.put("/tag", served.get("/tag").replace("ad.mp4", "short.mp4"));
		}
	}

	@Test
	public void mediaPlayerErrorAddsItsCodesToTheShowError() {
		loadUntil("tryMoveTo", "/tag", "rewarded");
		enter(State.AboutToPlay);
		ads.onEnterAboutToPlay();
		play(200);
		videoView().seekTo(1500);
		// A media player error after seeking to 1500 ms ends in a PLAY show error. Its message
		// adds the file size and the player's what and extra codes, and its fourth argument is the
		// 1500 playhead.
		shadowOf(videoView()).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		idle();

		Object[] error = Engine.last(SM + "moveToShowErrorState").args;
		assertEquals("PLAY", error[0]);
		assertTrue(error[2].toString(), error[2].toString().contains(
				"videoFileSize: 3000; mediaPlayerErrorCodeWhat: 1; mediaPlayerErrorCodeExtra: -1004;"));
		assertEquals(1500f, error[3]);
		// Entering PlayFailed resets the duration.
		ads.onEnterPlayFailed();
		idle();
		assertEquals(0.0, ads.getVideoDuration(), 0);
	}

	@Test
	public void aSecondInitForwardsEachPlayerEventOnce() {
		VideoAdViews views = new VideoAdViews(activity, "IMA");
		views.init();
		AdVideoPlayerWithAdPlaybackController playback = new AdVideoPlayerWithAdPlaybackController(
				new AdVideoPlayerController("IMA", views), views.getAdUIContainer(), null, null);
		// init runs twice, yet the callback added afterwards must hear each of play, pause and
		// resume exactly once.
		playback.init();
		playback.init();
		List<String> heard = new ArrayList<String>();
		VideoAdPlayer player = playback.getVideoAdPlayer();
		// A dynamic proxy records the name of each callback method invoked.
		player.addCallback((VideoAdPlayer.VideoAdPlayerCallback) Proxy.newProxyInstance(VideoAdPlayer.class.getClassLoader(),
				new Class<?>[] {VideoAdPlayer.VideoAdPlayerCallback.class}, (proxy, method, args) -> heard.add(method.getName())));
		player.playAd();
		player.pauseAd();
		player.resumeAd();
		assertEquals(Arrays.asList("onPlay", "onPause", "onResume"), heard);
	}

	/** The engine's part: ReadyToLoad, then Loading the tag, until the engine hears the named call. */
	private void loadUntil(String call, String tagPath, String adUnit) {
		// Enters ReadyToLoad, then Loading with the tag URL and ad unit. It keeps draining the
		// main looper, yielding between passes, until Engine records the named call or ten seconds
		// pass. A timeout is not an error here, so the caller's assertions report it.
		enter(State.ReadyToLoad);
		ads.onEnterReadyToLoad();
		idle();
		enter(State.Loading);
		ads.onEnterLoading(url(tagPath), 500, adUnit);
		long end = System.currentTimeMillis() + 10000;
		while (Engine.last(SM + call) == null && System.currentTimeMillis() < end) {
			idle();
			Thread.yield();
		}
		idle();
	}

	private VideoView videoView() {
		return (VideoView) ads.getVideoView();
	}

	private void enter(State state) {
		// Sets the state the shadowed native functions report for ADDRESS, standing for the
		// engine's move into it.
		ShadowAdProviderStateMachineNativeFunctions.enter(ADDRESS, state);
	}

	private static void idle() {
		// Runs everything already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void play(long millis) {
		// Advances the main looper's clock by the given time, running delayed tasks that fall due
		// within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The engine's calls by method and state or event name, queries left out. */
	private static List<String> received() {
		List<String> received = new ArrayList<String>();
		for (Engine.Call call : Engine.calls()) {
			String method = call.name.substring(SM.length());
			// Leaves out currentState queries and lists logBreadcrumb by name alone. Every other
			// call is listed with its first argument, the state or event name.
			if (!method.equals("currentState")) {
				received.add(method.equals("logBreadcrumb") ? method : method + " " + call.args[0]);
			}
		}
		return received;
	}

	/** The arguments of the index-th call of that method. */
	private static Object[] args(String method, int index) {
		List<Object[]> found = new ArrayList<Object[]>();
		for (Engine.Call call : Engine.calls()) {
			if (call.name.equals(SM + method)) {
				found.add(call.args);
			}
		}
		// index counts from 0, and asking beyond the calls found throws.
		return found.get(index);
	}
}
