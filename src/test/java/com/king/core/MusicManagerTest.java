/*
 * Drives MusicManager against Robolectric's ShadowMediaPlayer. Every track is given a 180-second
 * length and prepares at once, and every created MediaPlayer is collected so playing() can find
 * the started one. The main looper is advanced by hand to let playback time pass. The tests cover
 * resource ids, the cache file, position across suspend and resume, ducking, loop countdown and
 * the speaker check.
 */
package com.king.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.king.core.activityhelper.ActivityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicManagerTest {
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private Activity activity;
	private ShadowAudioManager audio;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHelper.getInstance().init(activity);
		audio = shadowOf((AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE));
		// The host's part: every track lasts three minutes and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// Collects every player MusicManager creates, including the chained one waiting for a
		// later loop pass.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private MediaPlayer playing() {
		for (MediaPlayer player : players) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
				return player;
			}
		}
		return null;
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void engineLoadsPlaysDucksSuspendsAndResumesMusic() {
		MusicManager music = new MusicManager();
		// Ids count from 1 within each manager, and every call gets a new id, even for a name
		// already loaded.
		assertEquals(1, music.LoadResource("music/theme.mp3", new byte[] {1, 2, 3}));
		assertEquals(2, music.LoadResource("music/battle.mp3", new byte[] {4, 5}));

		music.Resume();
		// Play(1, 3, 12.5F) plays track 1 with 3 loops from 12.5 s. Two seconds of looper time
		// later the position is 14.5. The length is reported in seconds, so 180000 ms becomes
		// 180.0.
		music.Play(1, 3, 12.5F);
		idle(0);
		assertTrue(music.IsPlaying());
		assertEquals(180.0F, music.GetTimeLength(), 0.0F);
		idle(2);
		assertEquals(14.5F, music.GetTimePosition(), 0.01F);
		assertEquals(3, music.GetLoopCount());

		music.SetVolume(0.5F);
		assertEquals(0.5F, shadowOf(playing()).getLeftVolume(), 0.0F);
		// Ducking drops the player to 0.1 whatever volume was set. After Suspend and Resume, the
		// 0.5 from SetVolume is back.
		audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.1F, shadowOf(playing()).getLeftVolume(), 0.0F);

		// Suspend stops the player, but IsPlaying stays true and the position holds at 14.5 while
		// 5 s pass. After Resume it moves on, reaching 15.5 one second later.
		music.Suspend();
		assertNull(playing());
		assertTrue(music.IsPlaying());
		idle(5);
		assertEquals(14.5F, music.GetTimePosition(), 0.01F);

		music.Resume();
		idle(1);
		assertEquals(15.5F, music.GetTimePosition(), 0.01F);
		assertEquals(0.5F, shadowOf(playing()).getLeftVolume(), 0.0F);
	}

	@Test
	public void sameLengthReusesTheCachedFileAndOtherLengthRewritesIt() throws Exception {
		MusicManager music = new MusicManager();
		music.LoadResource("music/theme.mp3", new byte[] {1, 2, 3});
		File cached = new File(activity.getCacheDir(), "music_theme.mp3");
		// The cache name swaps "/" for "_", so "music/theme.mp3" becomes "music_theme.mp3". New
		// bytes of the same length (3) leave the old {1,2,3}, while a different length (2)
		// rewrites the file. Ids still go 1, 2, 3.
		assertEquals(2, music.LoadResource("music/theme.mp3", new byte[] {7, 8, 9}));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(cached.toPath()));
		assertEquals(3, music.LoadResource("music/theme.mp3", new byte[] {7, 8}));
		assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void loopsCountDownAndTheEndIsSeenAtTheNextUpdate() {
		MusicManager music = new MusicManager();
		music.LoadResource("music/theme.mp3", new byte[] {1});
		music.Resume();
		// 200 s is past the 180-second length, so play starts at 0. One full pass takes the loop
		// count from 2 to 1, and onCompletion takes it to 0. IsPlaying stays true until Update
		// notices the end.
		music.Play(1, 2, 200.0F);
		idle(0);
		// a start past the end plays from the start
		assertEquals(0.0F, music.GetTimePosition(), 0.01F);
		MediaPlayer first = playing();
		idle(180);
		assertEquals(1, music.GetLoopCount());
		// the device starts the chained player; the host does that here
		music.onCompletion(first);
		assertEquals(0, music.GetLoopCount());
		assertTrue(music.IsPlaying());
		music.Update();
		assertFalse(music.IsPlaying());

		// An unknown id, here 9, starts nothing.
		music.Play(9, 1, 0.0F);
		assertFalse(music.IsPlaying());
	}

	@Test
	public void aNewTrackStopsTheLastPassOfTheOldOne() {
		MusicManager music = new MusicManager();
		music.LoadResource("music/theme.mp3", new byte[] {1});
		music.LoadResource("music/battle.mp3", new byte[] {2});
		music.Resume();
		music.Play(1, 2, 0.0F);
		idle(180);
		// the device starts the chained player for the last pass; the host does that here
		MediaPlayer last = players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.PREPARED).findFirst().get();
		last.start();
		music.Play(2, 1, 0.0F);
		idle(0);
		assertEquals(1, players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED).count());
		assertFalse(last.isPlaying());
	}

	@Test
	public void aUsbHeadsetIsNotTheDeviceSpeaker() {
		assertTrue(new MusicManager().IsUsingDeviceSpeaker());
		// With only a USB headset among the outputs, a manager built after the change reports that
		// the device speaker is not in use.
		audio.setOutputDevices(Collections.singletonList(
				AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build()));
		assertFalse(new MusicManager().IsUsingDeviceSpeaker());
	}
}
