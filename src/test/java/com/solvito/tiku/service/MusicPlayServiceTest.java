/*
 * Drives MusicPlayService by broadcasts under the ACTION prefix and inspects the private
 * MediaPlayer it holds. ShadowMediaPlayer gives every source a 60000 ms length and a 500 ms
 * preparation delay. Tests check local against http playback, progress and state broadcasts, seek
 * limits, completion, reset and self-stop. The player is read once in setup, so the tests expect
 * the service to keep that one player across every PLAY.
 */
package com.solvito.tiku.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.zhengquan.tiku.action.";
	private static final String LOCAL = "/sdcard/lesson.mp3";
	private static final String HTTP = "http://localhost/lesson.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;

	@Before
	public void start() {
		// Every source reports 60000 ms of media and takes 500 ms of looper time to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 500));
		controller = Robolectric.buildService(MusicPlayService.class).create();
		player = ReflectionHelpers.getField(controller.get(), "player");
	}

	@After
	public void destroy() {
		if (controller != null) {
			controller.destroy();
		}
	}

	private void send(String action) {
		send(new Intent(ACTION + action));
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(getMainLooper()).idle();
	}

	private static Intent play(String path) {
		return new Intent(ACTION + "PLAY").putExtra("newmediapath", path);
	}

	private static Intent seek(int progress) {
		return new Intent(ACTION + "SEEKTO").putExtra("currentProgress", progress);
	}

	private List<Intent> sent(String action) {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> (ACTION + action).equals(i.getAction())).toList();
	}

	@Test
	public void localPathPlaysAndReportsProgressEverySecond() throws Exception {
		send(play(LOCAL));
		assertTrue(player.isPlaying());
		// Real sleeps, because progress comes from the service's worker thread and not the looper.
		Thread.sleep(2500);
		send("PAUSE");
		Thread.sleep(1200);
		List<Intent> progress = sent("PLAY_UPDATE_PROGRESS");
		// About 2.5 s of playing at one update a second, and none while paused; the 2 to 4 range
		// leaves room for timing.
		assertTrue("updates: " + progress.size(), progress.size() >= 2 && progress.size() <= 4);
		assertTrue(progress.get(0).hasExtra("currentProgress"));
	}

	@Test
	public void httpPathPreparesAsyncThenStartsAndReportsDurationAndBuffering() {
		send(play(HTTP));
		// An http source must still be preparing right after PLAY, and plays only after the 500 ms
		// delay.
		assertFalse(player.isPlaying());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
		Intent state = sent("PLAY_STATE").get(0);
		assertEquals(1, state.getIntExtra("playState", 0));
		assertEquals(60000, state.getIntExtra("playduration", 0));
		// 40 percent buffered must come back as secondaryProgress 40.
		buffered(40);
		assertEquals(40, sent("CURRENT_MUSIC_CHANGED").get(0).getIntExtra("secondaryProgress", 0));
		send(play("https://localhost/lesson.mp3"));
		// Checked right after the send, before any preparation time passes.
		assertFalse(player.isPlaying());
	}

	/** What the device's media reports as buffered; the shadow has no call for it. */
	private void buffered(int percent) {
		// Calls the listener the service registered on the player, found through the player's own
		// field.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
				.onBufferingUpdate(player, percent);
	}

	@Test
	public void fromAnalyStartsAtStartMillsWithoutDuration() {
		// fromanaly starts at playstartmills (5000), and its state broadcast carries no duration.
		send(play(HTTP).putExtra("fromanaly", true).putExtra("playduration", 30000).putExtra("playstartmills", 5000));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
		assertEquals(5000, player.getCurrentPosition());
		Intent state = sent("PLAY_STATE").get(0);
		assertEquals(1, state.getIntExtra("playState", 0));
		assertFalse(state.hasExtra("playduration"));
	}

	@Test
	public void pauseThenPlaySameMediaResumesAndStopStops() {
		send(play(LOCAL));
		send(seek(7000));
		send("PAUSE");
		assertFalse(player.isPlaying());
		// newmedia false means the same media, which resumes from the paused 7000 ms.
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(7000, player.getCurrentPosition());
		send("STOP");
		assertEquals(State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void seekStaysWithinThePlayableShareAndResumesWhenPaused() {
		send(play(HTTP));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		// 50 percent buffered of 60000 ms makes 30000 ms playable.
		buffered(50);
		// 40000 lies past the playable share, so the position stays at 0.
		send(seek(40000));
		assertEquals(0, player.getCurrentPosition());
		send("PAUSE");
		// 20000 is within the share, so the seek lands there and also resumes the paused player.
		send(seek(20000));
		assertEquals(20000, player.getCurrentPosition());
		assertTrue(player.isPlaying());

		send(play(LOCAL));
		// For a local file, after a value at the media's end and then a negative one, the position
		// reads 0, while 50000 lands exactly.
		send(seek(60000));
		send(seek(-1));
		assertEquals(0, player.getCurrentPosition());
		send(seek(50000));
		assertEquals(50000, player.getCurrentPosition());
	}

	@Test
	public void playingToTheEndBroadcastsState4() {
		send(play(LOCAL));
		// 59 s of looper time stays short of the 60 s media, leaving only the start broadcast; 2 s
		// more passes the end.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(1, sent("PLAY_STATE").size());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(4, sent("PLAY_STATE").get(1).getIntExtra("playState", 0));
	}

	@Test
	public void emptyPathOnlyResetsThePlayer() {
		send(play(LOCAL));
		// An empty path only resets the player to IDLE; it does not start playback.
		send(play(""));
		assertEquals(State.IDLE, shadowOf(player).getState());
	}

	@Test
	public void stopServiceEndsTheWorkerAndReleasesThePlayer() throws Exception {
		send(play(LOCAL));
		// Gives the progress worker time to start before the service stops itself.
		Thread.sleep(300);
		send("PLAY_STOP_SERVICE");
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		controller.destroy();
		controller = null;
		// The worker must end within 3 s of destroy, and the player must be released.
		worker.join(3000);
		assertFalse(worker.isAlive());
		assertEquals(State.END, shadowOf(player).getState());
	}
}
