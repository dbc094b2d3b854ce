/*
 * Plays short sound effects through one SoundPool, keyed by file path. preloadEffect loads each
 * path once and keeps its sample id. playEffect plays a loaded sample on a numbered channel,
 * stopping whatever that channel was playing, or queues the play until onLoadComplete reports the
 * sample ready. Each play is recorded per path by a message to a Handler, which updates, stops or
 * drops those records when the volume changes, all effects stop or a path is unloaded. The effect
 * volume defaults to 0.5 and is scaled per stream by a factor, then clamped to 0..1.
 */
package com.fenvitra.lib.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FenvitraSound implements
        android.media.SoundPool.OnLoadCompleteListener {

    private static final String TAG = "FenvitraSound";

    private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;

    private static final int INVALID_STREAM_ID = -1;

    private static final int INVALID_SOUND_ID = -1;

    private static final float SOUND_RATE = 1.0f;

    private static final int SOUND_PRIORITY = 1;

    private static final int SOUND_QUALITY = 5;

    private static final String KEY_PATH = "path";

    private static final String KEY_STREAM_ID = "streamID";

    private static final int MSG_RECORD_STREAM_ID = 0;

    private static final int MSG_SET_STREAM_VOLUME = 1;

    private static final int MSG_STOP_ALL_EFFECTS = 2;

    private static final int MSG_REMOVE_ITEM = 3;

    private static final int MSG_REMOVE_RECORD = 4;

    private Context mContext;

    /**
     * Recorded streams of each path, at most 8 per path, added and pruned on the handler's thread.
     */
    private HashMap<String, ArrayList<PlayChannel>> mPathStreamIDsMap; // <path, ArrayList<PlayChannel>>
    /**
     * One record per loaded path: loadID is the SoundPool sample id, and the other fields hold the
     * latest play's channel, factor and stream id.
     */
    private HashMap<String, PlayChannel> mPathSoundIdMap; // <path, channel+loadID+playID>
    /**
     * Plays requested before their sample finished loading; onLoadComplete replays and removes
     * them.
     */
    private ArrayList<WaitSound> mWaitSoundList;
    /**
     * Maps a channel number to the stream id last played on it, so a new play on that channel
     * first stops the previous one.
     */
    private HashMap<Integer, Integer> mPlayingChannel;
    private SoundPool mSoundPool;

    /**
     * Base gains for every stream, 0.5 after initData, multiplied by each stream's VolumeFactor.
     */
    private float mLeftVolume;
    private float mRightVolume;

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs this object, and the messages below are handled there one at a time.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RECORD_STREAM_ID:
                    String path = msg.getData().getString(KEY_PATH);
                    PlayChannel pc = (PlayChannel) msg.obj;
                    ArrayList<PlayChannel> streamIds = mPathStreamIDsMap.get(path);
                    if (streamIds == null) {
                        streamIds = new ArrayList<PlayChannel>();
                        mPathStreamIDsMap.put(path, streamIds);
                    }
                    // Keeps at most 8 records per path: the ninth play of a path drops the oldest
                    // record before adding its own.
                    if (streamIds.size() == 8) {
                        streamIds.remove(0);
                    }
                    streamIds.add(pc);
                    break;
                case MSG_SET_STREAM_VOLUME:
                    // Re-applies the base gains to every recorded stream, each scaled by its own
                    // factor.
                    if (!mPathStreamIDsMap.isEmpty()) {
                        Iterator<?> iter = mPathStreamIDsMap.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, ArrayList<PlayChannel>> entry = (Map.Entry<String, ArrayList<PlayChannel>>) iter
                                    .next();
                            ArrayList<PlayChannel> list = entry.getValue();
                            for (PlayChannel stream : list) {
                                mSoundPool.setVolume(stream.playID,
                                        ScaleVolume(mLeftVolume, stream.VolumeFactor),
                                        ScaleVolume(mRightVolume, stream.VolumeFactor));
                            }
                        }
                    }
                    break;
                case MSG_STOP_ALL_EFFECTS:
                    // Stops each recorded stream and frees its channel, then drops all records;
                    // streams that were never recorded are not stopped.
                    if (!mPathStreamIDsMap.isEmpty()) {
                        Iterator<?> iter = mPathStreamIDsMap.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, ArrayList<PlayChannel>> entry = (Map.Entry<String, ArrayList<PlayChannel>>) iter
                                    .next();
                            ArrayList<PlayChannel> list = entry.getValue();
                            for (PlayChannel stream : list) {
                                mSoundPool.stop(stream.playID);
                                mPlayingChannel.remove(stream.Channel);
                            }
                        }
                    }
                    mPathStreamIDsMap.clear();
                    break;
                case MSG_REMOVE_ITEM:
                    // Drops all records of an unloaded path and frees their channels.
                    String path1 = (String) msg.obj;
                    ArrayList<PlayChannel> arr = mPathStreamIDsMap.remove(path1);
                    if (arr != null) {
                        for (PlayChannel stream : arr) {
                            mPlayingChannel.remove(stream.Channel);
                        }
                    }
                    break;
                case MSG_REMOVE_RECORD:
                    // Drops every record whose stream id matches and frees that record's channel.
                    int streamID = (Integer) msg.obj;
                    Iterator<?> iter = mPathStreamIDsMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, ArrayList<PlayChannel>> entry = (Map.Entry<String, ArrayList<PlayChannel>>) iter
                                .next();
                        ArrayList<PlayChannel> list = entry.getValue();
                        for (PlayChannel stream : list) {
                            if (stream.playID == streamID) {
                                entry.getValue().remove(stream);
                                mPlayingChannel.remove(stream.Channel);
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Serves both as the per-path load record and as a per-play stream record; Channel -1 and
     * playID 0 are its unset values.
     */
    class PlayChannel {
        int Channel;
        float VolumeFactor;
        int loadID;
        int playID;

        PlayChannel() {
            Channel = -1;
            VolumeFactor = 1;
            loadID = 0;
            playID = 0;
        }
    }

    /**
     * Multiplies a base gain by a stream factor and clamps the result to 0..1: base 0.5 with
     * factor 1.6 gives 0.8, and with factor 3 gives 1.0.
     */
    private float ScaleVolume(float volume, float factor) {
        float ret = volume * factor;

        if (ret < 0.0f) {
            ret = 0.0f;
        }

        if (ret > 1.0f) {
            ret = 1.0f;
        }

        return ret;
    }

    public FenvitraSound(Context context) {
        mContext = context;
        initData();
    }

    /**
     * Returns the record for path and starts an asynchronous load only on the first call. loadID
     * is -1 when the load could not be started, and that record is kept in the map too.
     */
    public PlayChannel preloadEffect(String path) {
        PlayChannel sound = mPathSoundIdMap.get(path);
        if (null == sound) {
            sound = new PlayChannel();
            sound.loadID = createSoundIdFromAsset(path);
            mPathSoundIdMap.put(path, sound);
        }
        return sound;
    }

    /**
     * Posts removal of the path's stream records, unloads its sample and frees the channel named
     * by the shared record. The path must have been preloaded, as its record is read without a
     * null check.
     */
    public void unloadEffect(String path) {
        ArrayList<PlayChannel> list = mPathStreamIDsMap.get(path);
        handler.obtainMessage(MSG_REMOVE_ITEM, path).sendToTarget();
        PlayChannel sound = mPathSoundIdMap.get(path);
        mSoundPool.unload(sound.loadID);
        mPathSoundIdMap.remove(path);
        mPlayingChannel.remove(sound.Channel);
    }

    /**
     * Plays a loaded path on channel at the base gains times volumeFactor and returns the
     * SoundPool stream id. An unknown path is loaded instead and -1 is returned, whether the play
     * was queued or the load could not start; a queued play gets its stream id later, when
     * onLoadComplete plays it.
     */
    public int playEffect(String path, boolean isLoop, int channel, float volumeFactor) {

        PlayChannel soundId = mPathSoundIdMap.get(path);
        if (soundId != null) {
            soundId.Channel = channel;
            soundId.VolumeFactor = volumeFactor;
            // A channel holds one stream at a time: a stream still mapped to it is stopped before
            // the new one starts.
            Integer prePlayID = mPlayingChannel.get(channel);
            if (prePlayID != null) {
                if (prePlayID >= 0) {
                    stopEffect(prePlayID);
                }
            }
            // SoundPool loop count: -1 repeats until stopped, 0 plays once.
            int loop = isLoop ? -1 : 0;
            soundId.playID = mSoundPool.play(soundId.loadID,
                    ScaleVolume(mLeftVolume, soundId.VolumeFactor),
                    ScaleVolume(mRightVolume, soundId.VolumeFactor), SOUND_PRIORITY, loop,
                    SOUND_RATE);
            mPlayingChannel.put(channel, soundId.playID);

            // record it, in a record of its own, as soundId is shared by all plays of the path
            PlayChannel stream = new PlayChannel();
            stream.Channel = channel;
            stream.VolumeFactor = volumeFactor;
            stream.loadID = soundId.loadID;
            stream.playID = soundId.playID;
            Bundle bundle = new Bundle(1);
            bundle.putString(KEY_PATH, path);
            Message msg = handler.obtainMessage(MSG_RECORD_STREAM_ID, stream);
            msg.setData(bundle);
            msg.sendToTarget();
        } else {
            // First play of this path: loading is asynchronous, so the request waits in
            // mWaitSoundList, with the channel and factor stored on the shared record.
            soundId = preloadEffect(path);
            soundId.Channel = channel;
            soundId.VolumeFactor = volumeFactor;
            soundId.playID = INVALID_STREAM_ID;
            if (soundId.loadID == INVALID_SOUND_ID) {
                return -1;
            }
            mWaitSoundList.add(new WaitSound(soundId, path, isLoop));
        }

        return soundId.playID;
    }

    /**
     * Stops one stream by the id playEffect returned.
     */
    public void stopEffect(int streamID) {
        mSoundPool.stop(streamID);
        handler.obtainMessage(MSG_REMOVE_RECORD, streamID);
    }

    public void pauseEffect(int streamID) {
        mSoundPool.pause(streamID);
    }

    public void resumeEffect(int streamID) {
        mSoundPool.resume(streamID);
    }

    /**
     * autoPause pauses every active stream, and autoResume resumes only the streams paused that
     * way.
     */
    public void pauseAllEffects() {
        mSoundPool.autoPause();
    }

    public void resumeAllEffects() {
        mSoundPool.autoResume();
    }

    /**
     * Stopping is done on the handler's thread and covers only the recorded streams.
     */
    public void stopAllEffects() {
        handler.obtainMessage(MSG_STOP_ALL_EFFECTS).sendToTarget();
    }

    public float getEffectsVolume() {
        return (mLeftVolume + mRightVolume) / 2;
    }

    /**
     * Clamps volume to 0..1, stores it as both base gains and posts a refresh of every recorded
     * stream; plays started later use it directly.
     */
    public void setEffectsVolume(float volume) {
        if (volume < 0) {
            volume = 0.0f;
        }

        if (volume > 1.0f) {
            volume = 1.0f;
        }

        mRightVolume = mLeftVolume = volume;

        handler.obtainMessage(MSG_SET_STREAM_VOLUME).sendToTarget();
    }

    /**
     * Releases the pool and clears the maps, then initData builds a new SoundPool, an empty wait
     * list and base gains of 0.5, so the object can be used again.
     */
    public void end() {
        mSoundPool.release();
        mPathStreamIDsMap.clear();
        mPathSoundIdMap.clear();
        mPlayingChannel.clear();

        initData();
    }

    /**
     * Starts loading path from the media root directory if a file exists there, else from assets
     * with the first "/" replaced by "media/". Returns the SoundPool sample id, or -1 if the file
     * cannot be opened or load throws.
     */
    public int createSoundIdFromAsset(String path) {
        int result = INVALID_SOUND_ID;
        String sdcardPath = FenvitraAudioThread.sme.GetMediaRootPath() + path;
        String assetsPath = path.replaceFirst("/", "media/");

        try {
            File sdcardFile = new File(sdcardPath);
            if (sdcardFile.exists()) {
                result = mSoundPool.load(sdcardPath, 0);
            } else {
                AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd(assetsPath);
                result = mSoundPool.load(assetFileDescriptor, 0);
                assetFileDescriptor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Creates fresh maps and a SoundPool allowing 5 simultaneous streams on the music stream,
     * registers this object for load callbacks and sets both base gains to 0.5.
     */
    private void initData() {
        mPathStreamIDsMap = new HashMap<String, ArrayList<PlayChannel>>();
        mPathSoundIdMap = new HashMap<String, PlayChannel>();
        mPlayingChannel = new HashMap<Integer, Integer>();
        mWaitSoundList = new ArrayList<WaitSound>();
        mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC,
                SOUND_QUALITY);
        mSoundPool.setOnLoadCompleteListener(this);

        mLeftVolume = 0.5f;
        mRightVolume = 0.5f;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        if (status == 0) {
            for (Iterator<WaitSound> iterator = mWaitSoundList.iterator(); iterator.hasNext(); ) {
                WaitSound waitSound = iterator.next();
                PlayChannel pc = waitSound.getSoundId();
                if (pc.loadID == sampleId) {
                    playEffect(waitSound.getPath(), waitSound.isLoop(), pc.Channel, pc.VolumeFactor);
                    mWaitSoundList.remove(waitSound);
                    break;
                }
            }
        }
    }

    /**
     * A play requested before its sample loaded; it holds the shared per-path record, so the
     * replay uses the channel and factor last stored there.
     */
    private class WaitSound {
        private PlayChannel soundId;
        private String path;
        private boolean isLoop;

        private WaitSound(PlayChannel soundId, String path, boolean isLoop) {
            this.soundId = soundId;
            this.path = path;
            this.isLoop = isLoop;
        }

        private PlayChannel getSoundId() {
            return soundId;
        }

        private void setSoundId(PlayChannel soundId) {
            this.soundId = soundId;
        }

        private String getPath() {
            return path;
        }

        private void setPath(String path) {
            this.path = path;
        }

        private boolean isLoop() {
            return isLoop;
        }

        private void setLoop(boolean isLoop) {
            this.isLoop = isLoop;
        }
    }
}
