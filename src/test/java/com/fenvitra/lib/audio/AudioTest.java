/*
 * Robolectric tests that launch the game and drive its audio thread through static calls. A custom
 * SoundPool shadow records pause, resume, stop and volume calls in a shared list and gives each
 * play its own stream number. Reflection reaches the music players and sound pool held by the
 * running thread instance. Results are read back from log lines, player states and the recorded
 * calls, and each assert requires Device.await to report true.
 */
package com.fenvitra.lib.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.KeyEvent;

import com.fenvitra.xxsfjl.XxsAppDJ;

import host.Device;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import support.Game;

/**
 * Config puts PoolCalls in place of the SoundPool shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.PoolCalls.class)
public class AudioTest {

	/** The host's SoundPool, keeping the pause, resume and stop calls that it gets. */
	@Implements(SoundPool.class)
	public static class PoolCalls extends ShadowSoundPool {
		/**
		 * Shared across tests and threads, hence the copy-on-write list; tests clear it just
		 * before the step they check.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		@Implementation
		protected void autoPause() {
			calls.add("autoPause");
		}

		@Implementation
		protected void autoResume() {
			calls.add("autoResume");
		}

		@Implementation
		protected void stop(int streamID) {
			calls.add("stop " + streamID);
		}

		@Implementation
		protected void setVolume(int streamID, float leftVolume, float rightVolume) {
			calls.add("volume " + streamID);
		}

		/** Each stream gets its own ID, as on a phone. */
		private int streams = 0;

		@Override
		protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
			// The parent call still runs so the shadow keeps recording the play. The returned IDs
			// go 1, 2, 3 and so on, distinct for each play.
			super._play(soundID, leftVolume, rightVolume, priority, loop, rate);
			return ++streams;
		}
	}

	/** A track in the media folder that the host's decoder knows. */
	private static String track(String path) throws Exception {
		// Creates an empty file under the media root and registers it with ShadowMediaPlayer as a
		// track of 100000 ms with no preparation delay, so the player accepts it although the file
		// holds no audio.
		File file = new File(FenvitraAudioThread.sme.GetMediaRootPath() + path);
		file.getParentFile().mkdirs();
		file.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(100000, 0));
		return path;
	}

	/** The music's two players. */
	private static MediaPlayer[] players() throws Exception {
		// Reads private fields by name, so renaming mMusic or playerPool breaks this helper.
		Field music = FenvitraAudioThread.class.getDeclaredField("mMusic");
		music.setAccessible(true);
		Field pool = FenvitraMusic.class.getDeclaredField("playerPool");
		pool.setAccessible(true);
		return (MediaPlayer[]) pool.get(music.get(FenvitraAudioThread.sme));
	}

	private static boolean logged(String text) throws Exception {
		// Requires an exact message under the audio thread's log tag.
		return Device.await(() -> ShadowLog.getLogsForTag("FenvitraAudioThread").stream().anyMatch(l -> l.msg.equals(text)));
	}

	@Test
	public void musicPlaysCrossFadesPausesResumesStopsAndReportsFailure() throws Exception {
		Game.launch();
		FenvitraAudioThread.setBackgroundVolume(0.5f);
		FenvitraAudioThread.playBackgroundMusic(track("/bgm/a.wav"), true, 10);
		assertTrue(logged("music play succ:/bgm/a.wav"));
		assertTrue(FenvitraAudioThread.isBackgroundMusicPlaying());
		FenvitraAudioThread.playBackgroundMusic(track("/bgm/b.wav"), true, 10);
		assertTrue(logged("music play succ:/bgm/b.wav"));
		// No file or media info exists for this path, so the log must report a failure.
		FenvitraAudioThread.playBackgroundMusic("/bgm/missing.wav", true, 10);
		assertTrue(logged("music play fail:/bgm/missing.wav"));
		FenvitraAudioThread.playBackgroundMusic("/bgm/a.wav", true, 10);
		assertTrue(Device.await(FenvitraAudioThread::isBackgroundMusicPlaying));
		MediaPlayer[] players = players();
		// Whichever of the two players is playing holds the current track.
		MediaPlayer track = players[players[0].isPlaying() ? 0 : 1];
		FenvitraAudioThread.pauseBackgroundMusic();
		assertTrue(Device.await(() -> !FenvitraAudioThread.isBackgroundMusicPlaying()));
		// The second pause reaches music that is already paused and must not keep resume from
		// restarting it.
		FenvitraAudioThread.pauseBackgroundMusic();
		FenvitraAudioThread.resumeBackgroundMusic();
		assertTrue(Device.await(FenvitraAudioThread::isBackgroundMusicPlaying));
		// STARTED shows that this same player was restarted by resume.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(track).getState());
		FenvitraAudioThread.rewindBackgroundMusic();
		FenvitraAudioThread.stopBackgroundMusic();
		assertTrue(Device.await(() -> !FenvitraAudioThread.isBackgroundMusicPlaying()));
		// The audio thread ends while a fade in still runs: its timer stops with it.
		FenvitraAudioThread.playBackgroundMusic("/bgm/b.wav", true, 1000);
		assertTrue(Device.await(FenvitraAudioThread::isBackgroundMusicPlaying));
		FenvitraAudioThread.SetInterrupt(true);
		// join returns once the thread has ended; the sleep leaves time for any leftover timer
		// task before the media root is checked for files ending in _cpplogcat.txt.
		FenvitraAudioThread.sme.join();
		Thread.sleep(200);
		File media = new File(FenvitraAudioThread.sme.GetMediaRootPath());
		assertEquals(0, media.listFiles((dir, name) -> name.endsWith("_cpplogcat.txt")).length);
	}

	@Test
	public void musicFromTheBundledAssetsPlaysWhenTheMediaRootHasNone() throws Exception {
		Game.launch();
		// The host's decoder knows every track, here one that only src/main/assets holds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
		// distributor.txt is never created under the media root, so success here must come from
		// the bundled asset.
		FenvitraAudioThread.playBackgroundMusic("distributor.txt", true, 10);
		assertTrue(logged("music play succ:distributor.txt"));
		assertTrue(Device.await(FenvitraAudioThread::isBackgroundMusicPlaying));
	}

	@Test
	public void effectPlaysOnceLoadedStopsByItsStreamAndFailureIsReported() throws Exception {
		Game.launch();
		File hit = new File(FenvitraAudioThread.sme.GetMediaRootPath() + "/sfx/hit.wav");
		hit.getParentFile().mkdirs();
		hit.createNewFile();
		// The first play of a sound that is not yet loaded returns -1; the play is expected later,
		// once the load is reported.
		assertEquals(-1, FenvitraAudioThread.playEffect("/sfx/hit.wav", false, 1, 1.0f));
		// A missing file also returns -1, but it logs a failure.
		assertEquals(-1, FenvitraAudioThread.playEffect("/sfx/missing.wav", false, 2, 1.0f));
		assertTrue(logged("sound play fail:/sfx/missing.wav"));
		Field sound = FenvitraAudioThread.class.getDeclaredField("mSound");
		sound.setAccessible(true);
		Field pool = FenvitraSound.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		SoundPool soundPool = (SoundPool) pool.get(sound.get(FenvitraAudioThread.sme));
		// Reports the load as finished, after which the pending play must reach the pool.
		shadowOf(soundPool).notifyPathLoaded(hit.getPath(), true);
		assertTrue(Device.await(() -> shadowOf(soundPool).wasPathPlayed(hit.getPath())));
		// Now that the sound is loaded, the play returns a stream ID from PoolCalls._play.
		int streamID = FenvitraAudioThread.playEffect("/sfx/hit.wav", true, 3, 1.0f);
		assertNotEquals(-1, streamID);
		int other = FenvitraAudioThread.playEffect("/sfx/hit.wav", true, 4, 1.0f);
		// Cleared so that only calls caused by setEffectsVolume count; both playing streams must
		// get a volume call.
		PoolCalls.calls.clear();
		FenvitraAudioThread.setEffectsVolume(0.2f);
		assertTrue(Device.await(() -> PoolCalls.calls.contains("volume " + streamID) && PoolCalls.calls.contains("volume " + other)));
		PoolCalls.calls.clear();
		// stopEffect must pass on the same stream ID that playEffect returned.
		FenvitraAudioThread.stopEffect(streamID);
		assertTrue(Device.await(() -> PoolCalls.calls.contains("stop " + streamID)));
	}

	@Test
	public void pausingTheGamePausesItsMusicAndEffects() throws Exception {
		ActivityController<XxsAppDJ> game = Game.launch();
		FenvitraAudioThread.playBackgroundMusic(track("/bgm/a.wav"), true, 10);
		assertTrue(Device.await(FenvitraAudioThread::isBackgroundMusicPlaying));
		PoolCalls.calls.clear();
		// Pausing the activity must stop the music and auto-pause the pool, and resuming must
		// restore both.
		game.pause();
		assertTrue(Device.await(() -> !FenvitraAudioThread.isBackgroundMusicPlaying()));
		assertTrue(Device.await(() -> PoolCalls.calls.contains("autoPause")));
		game.resume();
		assertTrue(Device.await(FenvitraAudioThread::isBackgroundMusicPlaying));
		assertTrue(Device.await(() -> PoolCalls.calls.contains("autoResume")));
	}

	@Test
	public void mutedMusicGoesThroughThePauseAndResumeOfTheGameAndANewTrack() throws Exception {
		ActivityController<XxsAppDJ> game = Game.launch();
		FenvitraAudioThread.setBackgroundVolume(0.5f);
		FenvitraAudioThread.playBackgroundMusic(track("/bgm/a.wav"), true, 10);
		assertTrue(Device.await(FenvitraAudioThread::isBackgroundMusicPlaying));
		MediaPlayer[] players = players();
		// Volume is set to zero while playing; pause must still move player 0 to PAUSED.
		FenvitraAudioThread.setBackgroundVolume(0.0f);
		game.pause();
		assertTrue(Device.await(() -> shadowOf(players[0]).getState() == ShadowMediaPlayer.State.PAUSED));
		game.resume();
		assertTrue(Device.await(FenvitraAudioThread::isBackgroundMusicPlaying));
		FenvitraAudioThread.playBackgroundMusic(track("/bgm/b.wav"), true, 10);
		assertTrue(logged("music play succ:/bgm/b.wav"));
		// After a new track, the audio thread must still be alive and both players must stay at
		// zero volume on the left channel.
		assertTrue(FenvitraAudioThread.sme.isAlive());
		for (MediaPlayer player : players) {
			assertEquals(0.0f, shadowOf(player).getLeftVolume(), 0.0f);
		}
	}

	@Test
	public void volumeKeysStepMusicVolumeWithinRange() throws Exception {
		XxsAppDJ game = Game.launch().get();
		AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Starting at 5, one volume-up step must give 6 and onKeyDown must return true; at the
		// maximum and at 0 the volume must not move.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
