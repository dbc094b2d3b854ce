/*
 * Runs all music and sound-effect work on one HandlerThread. The constructor publishes the
 * instance in the static sme, and onLooperPrepared builds the FenvitraMusic and FenvitraSound on
 * that thread. Each static request wraps its call in a Runnable that post queues on the thread's
 * Looper, so requests run one at a time in the order they were posted. The thread must be started
 * before the first request, because post asks it for its Looper. Play and load outcomes go back as
 * messages to XxsApp.handler, while playEffect and isBackgroundMusicPlaying answer their caller
 * directly. SetInterrupt(true) quits the Looper, after which run releases both players.
 */
package com.fenvitra.lib.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import com.fenvitra.xxsfjl.XxsApp;

/**
 * Owns the game's FenvitraMusic and FenvitraSound and carries out the engine's requests for them,
 * in order, on its own thread. Music results go to XxsApp.handler as 1001 (played) or 1002
 * (failed), a failed sound as 1003, with the path in obj.
 */
public class FenvitraAudioThread extends HandlerThread {
	private static final String TAG = "FenvitraAudioThread";

	/**
	 * The single live instance that every static method reaches the players through, so a second
	 * constructor call sends all later requests to the newer thread.
	 */
	public static FenvitraAudioThread sme = null;
	/**
	 * Built in the constructor from the system AudioManager; it works whether or not the thread is
	 * running.
	 */
	public static MusicVolume dhmusicmg = null;

	private final Context mContext;
	private final String mMediaRootPath;
	/**
	 * Created lazily by post on first use and bound to this thread's Looper.
	 */
	private Handler mHandler;
	private FenvitraMusic mMusic;
	private FenvitraSound mSound;
	/**
	 * Read and written only inside posted runnables, so only on the audio thread.
	 */
	private boolean mMusicPausedByGame = false;

	public FenvitraAudioThread(Context context, String mediaRootPath) {
		super(TAG);
		mContext = context;
		mMediaRootPath = mediaRootPath;
		sme = this;
		dhmusicmg = new MusicVolume((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
	}

	public String GetMediaRootPath() {
		return mMediaRootPath;
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void SetInterrupt(boolean interrupt) {
		if (interrupt && sme != null) {
			// Quitting drops messages still waiting in the queue, so requests that were posted but
			// have not run are lost, and later posts do not run.
			sme.quit();
		}
	}

	@Override
	protected void onLooperPrepared() {
		// Runs on this thread before its loop handles any message, so every posted request finds
		// both players built.
		mMusic = new FenvitraMusic(mContext);
		mSound = new FenvitraSound(mContext);
	}

	@Override
	public void run() {
		// super.run returns only after the Looper has quit, and the players are then ended on this
		// same thread.
		super.run();
		mMusic.end();
		mSound.end();
	}

	/**
	 * synchronized keeps two first callers from each creating a Handler. getLooper waits until the
	 * thread has prepared its Looper, and returns null if the thread was never started.
	 */
	private static synchronized void post(Runnable request) {
		if (sme.mHandler == null) {
			sme.mHandler = new Handler(sme.getLooper());
		}
		sme.mHandler.post(request);
	}

	private static void report(int what, String path) {
		// what carries the result code and obj carries the path, for example 1003 with the
		// effect's path after a failed preload.
		XxsApp.handler.obtainMessage(what, path).sendToTarget();
	}

	public static void playBackgroundMusic(final String path, final boolean isLoop, final int fadeInDuration) {
		post(new Runnable() {
			public void run() {
				sme.mMusic.playBackgroundMusic(path, isLoop, fadeInDuration);
				// Reads the playing state right after the play call on the same thread, so a play
				// that did not start reports 1002.
				report(sme.mMusic.isBackgroundMusicPlaying() ? 1001 : 1002, path);
			}
		});
	}

	public static void pauseBackgroundMusic() {
		post(new Runnable() {
			public void run() {
				sme.mMusic.pauseBackgroundMusic();
			}
		});
	}

	public static void resumeBackgroundMusic() {
		post(new Runnable() {
			public void run() {
				sme.mMusic.resumeBackgroundMusic();
			}
		});
	}

	public static void stopBackgroundMusic() {
		post(new Runnable() {
			public void run() {
				sme.mMusic.stopBackgroundMusic();
			}
		});
	}

	public static void rewindBackgroundMusic() {
		post(new Runnable() {
			public void run() {
				sme.mMusic.rewindBackgroundMusic();
			}
		});
	}

	public static boolean isBackgroundMusicPlaying() {
		// Runs on the caller's thread, not the audio thread, and answers false until
		// onLooperPrepared has built the player.
		return sme.mMusic != null && sme.mMusic.isBackgroundMusicPlaying();
	}

	public static void setBackgroundVolume(final float volume) {
		post(new Runnable() {
			public void run() {
				sme.mMusic.setBackgroundVolume(volume);
			}
		});
	}

	public static void preloadEffect(final String path) {
		post(new Runnable() {
			public void run() {
				// A loadID of -1 marks a failed load and is reported; a successful preload sends
				// nothing.
				if (sme.mSound.preloadEffect(path).loadID == -1) {
					report(1003, path);
				}
			}
		});
	}

	/**
	 * Returns the stream ID for stopEffect, or -1 while the effect is loading or when it failed.
	 */
	public static int playEffect(final String path, final boolean isLoop, final int channel, final float volumeFactor) {
		FutureTask<Integer> request = new FutureTask<Integer>(new Callable<Integer>() {
			public Integer call() {
				int streamID = sme.mSound.playEffect(path, isLoop, channel, volumeFactor);
				// -1 is also the answer while the effect is still loading; only a failed load counts.
				if (streamID == -1 && sme.mSound.preloadEffect(path).loadID == -1) {
					report(1003, path);
				}
				return streamID;
			}
		});
		// The caller blocks until the audio thread has run the task. This must therefore not be
		// called from the audio thread itself, where get would wait on work that thread never
		// reaches.
		post(request);
		try {
			return request.get();
		} catch (Exception e) {
			// Interruption, or an exception inside call, also yields -1, the same value as a
			// loading or failed effect.
			return -1;
		}
	}

	public static void stopEffect(final int streamID) {
		post(new Runnable() {
			public void run() {
				sme.mSound.stopEffect(streamID);
			}
		});
	}

	public static void unloadEffect(final String path) {
		post(new Runnable() {
			public void run() {
				sme.mSound.unloadEffect(path);
			}
		});
	}

	public static void setEffectsVolume(final float volume) {
		post(new Runnable() {
			public void run() {
				sme.mSound.setEffectsVolume(volume);
			}
		});
	}

	/**
	 * The game pausing pauses the music that plays and the effects.
	 */
	public void onPause() {
		post(new Runnable() {
			public void run() {
				// Example: music playing sets the flag, so it is paused here and resumed in
				// onResume; music the game had already paused leaves the flag false, so onResume
				// keeps it paused.
				mMusicPausedByGame = mMusic.isBackgroundMusicPlaying();
				if (mMusicPausedByGame) {
					mMusic.pauseBackgroundMusic();
				}
				mSound.pauseAllEffects();
			}
		});
	}

	public void onResume() {
		post(new Runnable() {
			public void run() {
				if (mMusicPausedByGame) {
					mMusicPausedByGame = false;
					mMusic.resumeBackgroundMusic();
				}
				// Effects are resumed on every onResume, whatever their state was at pause.
				mSound.resumeAllEffects();
			}
		});
	}

	/**
	 * The device's music volume and its maximum.
	 */
	public static class MusicVolume {
		private final AudioManager mAudioManager;

		MusicVolume(AudioManager audioManager) {
			mAudioManager = audioManager;
		}

		public int getMusicVol() {
			return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}

		public int getMusicMaxVol() {
			return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}

		public void setMusicVol(int volume) {
			// Flag 0 sets the level without showing the system volume UI.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
	}
}
