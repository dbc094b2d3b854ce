/*
 * Plays one background track at a time through a pair of MediaPlayer slots, cross-fading between
 * them on timer threads. playBackgroundMusic swaps the roles of the two slots, fades the outgoing
 * player down to level 0 and resets it, then loads the new file into the other slot and fades it
 * up. Fades step an integer level once per timer tick between 0 and mIntVolumeMax. getFloatVolume
 * turns each level into a gain on a log curve, capped by the volume set through
 * setBackgroundVolume. Pause and resume use the same swap to fade the player out to a pause and
 * back in, and end releases both players and returns to the first-play state.
 */
package com.fenvitra.lib.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FenvitraMusic {

    private static final String TAG = "FenvitraMusic";

    /**
     * Total length of a fade in milliseconds, split across the integer levels, so with the default
     * maximum of 50 each step lasts 1000 / 50 = 20 ms.
     */
    private static final int FADE_DURATION = 1000; // ms

    private static final int INT_VOLUME_MIN = 0;

    private static final float FLOAT_VOLUME_MIN = 0.0f;

    private Context mContext = null;

    private MediaPlayer mBackgroundMediaPlayer;

    /**
     * Slots are created lazily: slot 0 on the first play, the other only when a second track is
     * started.
     */
    private MediaPlayer[] playerPool = new MediaPlayer[2]; // one for play and one for fade out

    /**
     * -1 until the first play, afterwards 0 or 1; this is the slot that stop, rewind,
     * isBackgroundMusicPlaying and getBackgroundVolume examine.
     */
    private int fadeInPlayerIdx = -1; // used by fading in and playing

    /**
     * Stays -1 until the first swap, which sets it to 1 before exchanging, so from then on the two
     * indices alternate between 0 and 1.
     */
    private int fadeOutPlayerIdx = -1; // used by fading out

    /**
     * Gain cap for getFloatVolume; it is 0 until setBackgroundVolume is called, so until then
     * every computed gain is 0.
     */
    private float mLeftVolume;

    private float mRightVolume;

    private boolean mIsPaused;

    /**
     * Set by stopBackgroundMusic so isBackgroundMusicPlaying reports false; cleared when a track
     * starts in playBgMusicIndeed.
     */
    private boolean mIsStoped;

    /**
     * Number of fade steps and the top integer level; setBackgroundVolume sets it to round(100 ×
     * volume), so the default 50 matches a volume of 0.5.
     */
    private int mIntVolumeMax = 50;

    /**
     * Current integer level of the fading-in player, from 0 to mIntVolumeMax; exchanged with
     * fadeOutIntVolume whenever the slots swap.
     */
    private int fadeInIntVolume;

    /**
     * Level the outgoing player fades down from; fadeOut also derives its step delay from it.
     */
    private int fadeOutIntVolume;

    private Timer fadeInTimer;

    private Timer fadeOutTimer;

    /**
     * Set only after a file prepares successfully; while null, playBackgroundMusic takes the
     * first-play branch.
     */
    private String mCurrentPath;

    public FenvitraMusic(Context context) {
        mContext = context;
        initData();
    }

    /**
     * Starts path, looping if isLoop, fading it in over fadeInDuration ms, or over FADE_DURATION
     * when fadeInDuration is negative. Once any track has loaded, each call swaps the slots so the
     * current player fades out while the new one fades in.
     */
    public void playBackgroundMusic(String path, boolean isLoop, int fadeInDuration) {
        if (null != mCurrentPath) {
            // already has players
            switchPlayerIndex();

            // stop last fade out
            if (null != playerPool[fadeOutPlayerIdx]) {
                // A playing outgoing player fades to 0 over about FADE_DURATION and is reset only
                // when its level reaches 0; one that is not playing is reset at once.
                if (playerPool[fadeOutPlayerIdx].isPlaying()) {
                    fadeOutTimer = new Timer(true);
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            updateFadeOutVolume(-1);
                            if (fadeOutIntVolume == 0) {
                                fadeOutTimer.cancel();
                                fadeOutTimer.purge();
                                FenvitraAudioThread.log("stop last fade out timer canceled");
                                // The task runs later on the timer thread, by which time end may
                                // have cleared the slot, hence the second null check.
                                if (null != playerPool[fadeOutPlayerIdx]) {
                                    playerPool[fadeOutPlayerIdx].reset();
                                }
                            }
                        }
                    };
                    FenvitraAudioThread.log("stop last fade out");
                    fadeOut(timerTask);
                } else {
                    playerPool[fadeOutPlayerIdx].reset();
                }
            }

            // create fade in player
            if (playerPool[fadeInPlayerIdx] == null) {
                // The incoming slot is null only the first time a second track is played;
                // otherwise its player is reset to the idle state so setDataSource can be called
                // on it.
                playerPool[fadeInPlayerIdx] = new MediaPlayer();
            } else {
                playerPool[fadeInPlayerIdx].reset();
            }

            playBgMusicIndeed(path, isLoop, fadeInDuration);
        } else {
            // first playing; a player left by a failed first load is released before it is replaced
            if (null != playerPool[0]) {
                playerPool[0].release();
            }
            playerPool[0] = new MediaPlayer();
            fadeInPlayerIdx = 0;

            playBgMusicIndeed(path, isLoop, fadeInDuration);
        }
    }

    /**
     * Cancels both fade timers and exchanges the roles of the two slots together with their
     * integer levels, so the playing player becomes the fading-out one and keeps its level. On the
     * first call in=0, out=-1 becomes in=1, out=0, and the next call gives in=0, out=1.
     */
    private void switchPlayerIndex() {
        if (null != fadeInTimer) {
            fadeInTimer.cancel();
            fadeInTimer.purge();
        }
        if (null != fadeOutTimer) {
            fadeOutTimer.cancel();
            fadeOutTimer.purge();
        }

        if (-1 == fadeOutPlayerIdx) {
            fadeOutPlayerIdx = 1;
        }

        // switch fadeInPlayerIdx and fadeOutPlayerIdx
        int temp = fadeInPlayerIdx;
        fadeInPlayerIdx = fadeOutPlayerIdx;
        fadeOutPlayerIdx = temp;

        // switch fadeInIntVolume and fadeOutIntVolume
        temp = fadeInIntVolume;
        fadeInIntVolume = fadeOutIntVolume;
        fadeOutIntVolume = temp;
    }

    /**
     * Loads path from the media root directory when a file exists there, otherwise from the app
     * assets with the first "/" replaced by "media/", so "/bgm.mp3" becomes "media/bgm.mp3".
     * prepare runs synchronously, and the player starts at gain 0 before fading in.
     */
    private void playBgMusicIndeed(String path, boolean isLoop, int fadeInDuration) {
        String sdcardPath = FenvitraAudioThread.sme.GetMediaRootPath() + path;
        String assetsPath = path.replaceFirst("/", "media/");

        try {
            File sdcardFile = new File(sdcardPath);
            if (sdcardFile.exists()) {
                playerPool[fadeInPlayerIdx].setDataSource(sdcardPath);
            } else {
                AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd(assetsPath);
                playerPool[fadeInPlayerIdx].setDataSource(
                        assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
                assetFileDescriptor.close();
            }
            playerPool[fadeInPlayerIdx].prepare();
            playerPool[fadeInPlayerIdx].setVolume(0.0f, 0.0f); // vol is 0 at the beginning
        } catch (Exception e) {
            // A load failure returns before mCurrentPath changes, leaving the incoming slot idle
            // and the previous path in place.
            return;
        }

        mCurrentPath = path;
        playerPool[fadeInPlayerIdx].setLooping(isLoop);

        try {
            // Any exception from here on leaves the paused and stopped flags unchanged.
            playerPool[fadeInPlayerIdx].seekTo(0);
            playerPool[fadeInPlayerIdx].start();
            FenvitraAudioThread.log("play new fade in");
            fadeIn(fadeInDuration);
            mIsPaused = false;
            mIsStoped = false;
        } catch (Exception e) {
        }
    }

    /**
     * Sets the current player to level 0, then raises it one level per timer tick until
     * mIntVolumeMax, when the task cancels its own timer. With a maximum of 50 and fadeInDuration
     * 2000, each tick is 2000 / 50 = 40 ms, so the fade lasts about 2 s.
     */
    private void fadeIn(int fadeInDuration) {
        fadeInIntVolume = 0;
        updateFadeInVolume(0);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                updateFadeInVolume(1);
                // The level lands exactly on mIntVolumeMax because getResultIntVolume clamps to
                // it; with a maximum of 0 the first tick already matches.
                if (fadeInIntVolume == mIntVolumeMax) {
                    fadeInTimer.cancel();
                    fadeInTimer.purge();
                    FenvitraAudioThread.log("play fade in timer canceled");
                }
            }
        };
        int delay = 1;
        FenvitraAudioThread.log("fade in mIntVolumeMax=" + mIntVolumeMax);
        if (fadeInDuration >= 0) {
            delay = 0 == mIntVolumeMax ? 0 : fadeInDuration / mIntVolumeMax;
        } else {
            delay = 0 == mIntVolumeMax ? 0 : FADE_DURATION / mIntVolumeMax;
        }
        // Timer rejects a period of 0, so very short durations, and a maximum of 0, fall back to
        // 1 ms per step.
        if (0 == delay) {
            delay = 1;
        }
        // Daemon timer, so a pending fade does not keep the process alive; its task runs on the
        // timer's own thread.
        fadeInTimer = new Timer(true);
        try {
            fadeInTimer.schedule(timerTask, delay, delay);
        } catch (IllegalStateException e) {
            // If schedule throws IllegalStateException, a new timer is made and scheduling is
            // tried once more.
            fadeInTimer = new Timer(true);
            fadeInTimer.schedule(timerTask, delay, delay);
        }
        FenvitraAudioThread.log("play fade in timer scheduled");
    }

    /**
     * Applies the outgoing player's current level, then schedules timerTask repeatedly on
     * fadeOutTimer, and the task decides what happens at level 0. The delay spreads FADE_DURATION
     * over the remaining levels: from level 25 it is 1000 / 25 = 40 ms for 25 steps, and from
     * level 0 it falls back to FADE_DURATION / mIntVolumeMax.
     */
    private void fadeOut(TimerTask timerTask) {
        updateFadeOutVolume(0);
        int delay = 1;
        if (fadeOutIntVolume <= 0) {
            FenvitraAudioThread.log("fade out mIntVolumeMax=" + mIntVolumeMax);
            delay = 0 == mIntVolumeMax ? 0 : FADE_DURATION / mIntVolumeMax;
        } else {
            delay = FADE_DURATION / fadeOutIntVolume;
        }
        if (0 == delay) {
            delay = 1;
        }
        // Callers create fadeOutTimer just before calling, so a timer is made here only if the
        // field is still null.
        if (null == fadeOutTimer) {
            fadeOutTimer = new Timer(true);
        }
        try {
            fadeOutTimer.schedule(timerTask, delay, delay);
        } catch (IllegalStateException e) {
            fadeOutTimer = new Timer(true);
            fadeOutTimer.schedule(timerTask, delay, delay);
        }
        FenvitraAudioThread.log("fade out timer scheduled");
    }

    /**
     * Stops both players; when the current slot holds a player, mIsStoped then makes
     * isBackgroundMusicPlaying report false until a new track starts.
     */
    public void stopBackgroundMusic() {
        if (-1 != fadeInPlayerIdx) {
            if (null != playerPool[fadeInPlayerIdx]) {
                try {
                    playerPool[fadeInPlayerIdx].stop();
                } catch (IllegalStateException e) {
                    // a player reset by a pause or a finished fade out has nothing to stop
                }
                mIsPaused = false;
                mIsStoped = true;
            }
        }
        if (-1 != fadeOutPlayerIdx) {
            if (null != playerPool[fadeOutPlayerIdx]) {
                try {
                    playerPool[fadeOutPlayerIdx].stop();
                } catch (IllegalStateException e) {
                    // a player reset by a pause or a finished fade out has nothing to stop
                }
            }
        }
    }

    /**
     * Moves the playing player into the fade-out role, fades it to 0 and pauses it there. The
     * other slot is reset. resumeBackgroundMusic swaps the two back. A second pause before the
     * resume does nothing, as its swap would put the paused player in the slot that is reset.
     */
    public void pauseBackgroundMusic() {
        if (mIsPaused) {
            return;
        }
        // After the swap the playing player sits in the fade-out slot and keeps its level, so the
        // fade to silence starts from where it was.
        switchPlayerIndex();
        if (-1 != fadeOutPlayerIdx) {
            if (null != playerPool[fadeOutPlayerIdx]) {
                if (playerPool[fadeOutPlayerIdx].isPlaying()) {
                    mIsPaused = true;
                    // fade out
                    fadeOutTimer = new Timer(true);
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            updateFadeOutVolume(-1);
                            if (fadeOutIntVolume == 0) {
                                // At level 0 the player is paused rather than reset, so resume can
                                // start it again from the same position.
                                playerPool[fadeOutPlayerIdx].pause();
                                mIsPaused = true;
                                fadeOutTimer.cancel();
                                fadeOutTimer.purge();
                                FenvitraAudioThread.log("pause fade out timer canceled");
                            }
                        }
                    };
                    FenvitraAudioThread.log("pause fade out");
                    fadeOut(timerTask);
                }
            }
        }

        // The new fade-in slot holds the player faded out earlier, or is empty; resetting it ends
        // any leftover playback there.
        if (-1 != fadeInPlayerIdx) {
            if (null != playerPool[fadeInPlayerIdx]) {
                playerPool[fadeInPlayerIdx].reset();
            }
        }

    }

    /**
     * Swaps the slots back so the paused player is current again, then fades it in over
     * FADE_DURATION from level 0.
     */
    public void resumeBackgroundMusic() {
        switchPlayerIndex();
        if (-1 != fadeInPlayerIdx) {
            if (null != playerPool[fadeInPlayerIdx]) {
                // The swap has cancelled the fade-out timer, so the player may still be running;
                // pausing first puts it in the paused state before start.
                playerPool[fadeInPlayerIdx].pause();
                playerPool[fadeInPlayerIdx].start();
                FenvitraAudioThread.log("resume fade in");
                fadeIn(-1);
                mIsPaused = false;
            }
        }
    }

    /**
     * Restarts the current player from the beginning; a stopped MediaPlayer must be prepared again
     * before it can start, hence stop, prepare, seek and start in that order. The gain reached so
     * far is kept, with no new fade.
     */
    public void rewindBackgroundMusic() {
        if (-1 == fadeInPlayerIdx) {
            return;
        }
        if (null == playerPool[fadeInPlayerIdx]) {
            return;
        }

        try {
            playerPool[fadeInPlayerIdx].stop();
            playerPool[fadeInPlayerIdx].prepare();
            playerPool[fadeInPlayerIdx].seekTo(0);
            playerPool[fadeInPlayerIdx].start();
            mIsPaused = false;
        } catch (Exception e) {
        }
    }

    /**
     * Reports false when no player exists, after stopBackgroundMusic, or when isPlaying throws
     * because the player cannot be queried in its current state.
     */
    public boolean isBackgroundMusicPlaying() {
        boolean ret = false;
        if (-1 == fadeInPlayerIdx) {
            return ret;
        }
        if (null == playerPool[fadeInPlayerIdx]) {
            return ret;
        }

        if (mIsStoped) {
            return ret;
        }

        try {
            ret = playerPool[fadeInPlayerIdx].isPlaying();
        } catch (IllegalStateException e) {
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Cancels both fade timers, releases both players and clears the indices and the current path.
     * The next playBackgroundMusic then takes the first-play branch and creates slot 0 anew.
     */
    public void end() {
        if (null != fadeInTimer) {
            fadeInTimer.cancel();
        }
        if (null != fadeOutTimer) {
            fadeOutTimer.cancel();
        }
        if (-1 != fadeInPlayerIdx) {
            if (null != playerPool[fadeInPlayerIdx]) {
                playerPool[fadeInPlayerIdx].release();
                playerPool[fadeInPlayerIdx] = null;
            }
        }
        if (-1 != fadeOutPlayerIdx) {
            if (null != playerPool[fadeOutPlayerIdx]) {
                playerPool[fadeOutPlayerIdx].release();
                playerPool[fadeOutPlayerIdx] = null;
            }
        }
        mIsStoped = true;

        initData();
    }

    /**
     * Returns the volume last set, averaged over both channels, or 0 before the first play; a
     * player mid-fade can be quieter.
     */
    public float getBackgroundVolume() {
        if (-1 == fadeInPlayerIdx) {
            return 0;
        }
        if (null == playerPool[fadeInPlayerIdx]) {
            return 0;
        }

        return (mLeftVolume + mRightVolume) / 2;
    }

    /**
     * set the volume of background music
     *
     * @param volume clamped to the range 0.0~1.0
     */
    public void setBackgroundVolume(float volume) {
        if (volume < 0.0f) {
            volume = 0.0f;
        }
        if (volume > 1.0f) {
            volume = 1.0f;
        }

        mRightVolume = mLeftVolume = volume;
        // Later fades use the new level count, so 0.3 gives 30 steps; this method sets no gain on
        // a player itself.
        mIntVolumeMax = Math.round(100 * volume);
    }

    /**
     * Returns to the first-play state: no slots assigned, no current path and a gain cap of 0.
     * mIntVolumeMax, the integer levels and the player array are left as they are.
     */
    private void initData() {
        mLeftVolume = 0;
        mRightVolume = 0;
        fadeInPlayerIdx = -1;
        fadeOutPlayerIdx = -1;
        mIsPaused = false;
        mIsStoped = false;
        mCurrentPath = null;
    }

    /**
     * Only non-negative changes act here, and updateFadeOutVolume takes only non-positive ones, so
     * each level moves in one direction. The new level is clamped, mapped through getFloatVolume
     * and applied to both channels.
     */
    private void updateFadeInVolume(int change) {
        if (change >= 0) {
            fadeInIntVolume = getResultIntVolume(fadeInIntVolume, change);
            FenvitraAudioThread.log("fadeInIntVolume==" + fadeInIntVolume);
            float fVolume = getFloatVolume(fadeInIntVolume);
            if (playerPool[fadeInPlayerIdx] == null) {
                FenvitraAudioThread.log("updateFadeInVolume, player null");
            } else {
                playerPool[fadeInPlayerIdx].setVolume(fVolume, fVolume);
            }
        }
    }

    private void updateFadeOutVolume(int change) {
        if (change <= 0) {
            fadeOutIntVolume = getResultIntVolume(fadeOutIntVolume, change);
            float fVolume = getFloatVolume(fadeOutIntVolume);
            if (playerPool[fadeOutPlayerIdx] == null) {
                FenvitraAudioThread.log("updateFadeOutVolume, player null");
            } else {
                playerPool[fadeOutPlayerIdx].setVolume(fVolume, fVolume);
            }
        }
    }

    /**
     * Maps an integer level to a gain on a log curve that rises slowly at first, then steeply.
     * With a maximum of 50, level 0 gives 0, level 25 gives 1 − ln25/ln50 ≈ 0.18, and level 49
     * gives 1. At the maximum level the log of 0 is negative infinity. Level 0 with a maximum of 0
     * or 1 gives NaN, which counts as 0. The result never exceeds mLeftVolume.
     */
    private float getFloatVolume(int volume) {
        float fVolume = 1.0f - (float) Math.log(mIntVolumeMax - volume) / (float) Math.log(mIntVolumeMax);
        if (fVolume < 0.0f || Float.isNaN(fVolume)) {
            fVolume = 0.0f;
        } else if (fVolume > mLeftVolume) {
            fVolume = mLeftVolume;
        }
        return fVolume;
    }

    /**
     * Clamps volume + change to 0..mIntVolumeMax; with a maximum of 50, 49 + 1 gives 50 and 0 − 1
     * gives 0.
     */
    private int getResultIntVolume(int volume, int change) {
        int result = volume + change;
        if (result < INT_VOLUME_MIN) {
            result = INT_VOLUME_MIN;
        } else if (result > mIntVolumeMax) {
            result = mIntVolumeMax;
        }
        return result;
    }
}
