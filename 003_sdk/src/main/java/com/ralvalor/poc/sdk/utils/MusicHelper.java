/*
 * Plays short tones from raw resources through a process-wide singleton that holds one reusable
 * MusicPlayer per tone type. The constructor builds both players into a SparseArray keyed by type.
 * playMusic and pauseMusic look up the player, skip types marked in the disable set, and forward
 * to MusicPlayer.play or pause. Each MusicPlayer keeps a small state machine in mState: play from
 * the stopped state creates a MediaPlayer and prepares it asynchronously, and the prepared
 * listener then starts playback. Completion, errors and failed setup release the player and notify
 * the optional completion callback.
 */
package com.ralvalor.poc.sdk.utils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.IntDef;
import android.util.Property;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.R;
import com.ralvalor.poc.sdk.ui.conversion.POCWarningToneCompleteCallBack;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Description:一个简单的声音辅助类
 */

public class MusicHelper {
    public static final int TYPE_READY_GO = 2;
    public static final int TYPE_END_GO = 1;
    @IntDef({TYPE_READY_GO, TYPE_END_GO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }


    /**
     * Maps a tone type to the label used in logs and error messages; any other value, for example
     * 7, yields "unknow-7".
     */
    public static String typeToString(int type) {
        switch (type) {
            case TYPE_READY_GO:
                return "ready-go";
            case TYPE_END_GO:
                return "end-background";
        }
        return "unknow-" + type;
    }

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully constructed instance
     * published by another thread.
     */
    private static volatile MusicHelper sSelf;
    private Context mAppContext;

    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
     * the inner check stops two racing callers from both constructing one. Only the first caller's
     * context is used; later arguments are ignored.
     */
    public static MusicHelper getInstance(Context context) {
        if (sSelf != null) {
            return sSelf;
        }
        synchronized (MusicHelper.class) {
            if (sSelf == null) {
                sSelf = new MusicHelper(context);
            }
        }
        return sSelf;
    }

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * pin a short-lived context such as an Activity. Both players are built non-looping.
     */
    private MusicHelper(Context context) {
        mAppContext = context.getApplicationContext();
        mPlayers.append(TYPE_READY_GO, new MusicPlayer(R.raw.ppt_start, typeToString(TYPE_READY_GO), mAppContext, false));
        mPlayers.append(TYPE_END_GO, new MusicPlayer(R.raw.ppt_stop, typeToString(TYPE_END_GO), mAppContext, false));

    }


    /**
     * Java runs field initializers before the constructor body, so this map is already non-null
     * when the constructor appends to it. It is keyed by tone type.
     */
    private SparseArray<MusicPlayer> mPlayers = new SparseArray<>();

    /**
     * Holds the types passed to disableMusic. get returns false for absent keys, so every type
     * starts enabled, and nothing in this class clears an entry.
     */
    private SparseBooleanArray mDisableMusics = new SparseBooleanArray();

    /**
     * Exposes a player's volume as an animatable float property named "volume". It reads the
     * cached value in MusicPlayer rather than querying MediaPlayer.
     */
    public static class VolumeProperty extends Property<MusicPlayer, Float> {

        public VolumeProperty() {
            super(Float.class, "volume");
        }

        @Override
        public Float get(MusicPlayer object) {
            return object.getVolume();
        }

        @Override
        public void set(MusicPlayer object, Float value) {
            object.setVolume(value);
        }
    }

    public static class MusicPlayer {


        private static final String TAG = "MusicPlayer";

        @IntDef({STATE_STOPED, STATE_PREPARING, STATE_PLAYING_FADING, STATE_PLAYING, STATE_PAUSE_FADING, STATE_PAUSED})
        @Retention(RetentionPolicy.SOURCE)
        public @interface State {
        }

        // 定义播放器支持的状态
        private static final int STATE_STOPED = 0x1;//默认停止状态
        private static final int STATE_PREPARING = 0x2;//播放器准备状态
        private static final int STATE_PLAYING_FADING = 0x3;//播放器进入播放中渐入状态
        private static final int STATE_PLAYING = 0x4;//播放器进入播放状态
        private static final int STATE_PAUSE_FADING = 0x5;//播放器暂停中渐出状态
        private static final int STATE_PAUSED = 0x6;//播放器暂停状态

        private MediaPlayer mMediaPlayer;
        private final Context mAppContext;
        private final int mMusicId;
        private final boolean mLoop;
        private int mState = STATE_STOPED;//初始状态为 stop
        /**
         * Holds the fade flag from the most recent play or pause call. The prepared listener reads
         * it later, after preparation finishes.
         */
        private boolean mFade;
        /**
         * Cached because MediaPlayer has no volume getter. getVolume returns this value, and
         * releasePlayer resets it to 0.
         */
        private float mCurrentVolume;
        private ObjectAnimator mVolumeAnimator;
        private final String mType;

        /**
         * Optional callback. It is invoked when playback completes or fails, and also when
         * preparation finishes after the player has left the preparing state.
         */
        private POCWarningToneCompleteCallBack mCompleteListener;
        public void setCompleteListener(POCWarningToneCompleteCallBack completeListener){
            mCompleteListener = completeListener;
        }

        /**
         * 准备完毕，开始播放
         */
        private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                LogUtils.ELog("MusicPlayer", "mState: " + mState);
                // Preparation is asynchronous, so the state may have changed since play was
                // called. If the player is no longer preparing, the clip is not started and the
                // callback reports it as finished.
                if (mState != STATE_PREPARING) {
                    if(mCompleteListener != null){
                        mCompleteListener.completeCallBack();
                    }
                    return;
                }
                LogUtils.ELog("MusicPlayer", "mLoop: " + mLoop);
                if (mLoop) {
                    mp.setLooping(true);
                }
                LogUtils.ELog("MusicPlayer", "mFade: " + mFade);
                if(mFade){
                    mp.setVolume(1, 1);
                    setState(STATE_PLAYING_FADING);
                    fade(true);
                }else{
                    // Playback without fade runs at half volume on both channels.
                    mMediaPlayer.setVolume(0.5f,0.5f);
                    setState(STATE_PLAYING);
                }
                // Playback starts only after looping and volume are set, so the first samples
                // already use them.
                mp.start();
            }
        };

        /**
         * 播放完毕
         */
        private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // A player that was not stopped either restarts (when looping) or moves to
                // stopped.
                if (mState != STATE_STOPED) {
                    if (mLoop) {
                        mp.start();
                    } else {
                        setState(STATE_STOPED);
                    }
                }
                // Completion frees the MediaPlayer and resets the state, so the next play builds a
                // fresh player.
                releasePlayer();
                if (mCompleteListener != null) {
                    mCompleteListener.completeCallBack();
                }
            }
        };

        /**
         * Only stores settings. No MediaPlayer exists until the first play.
         */
        public MusicPlayer(int musicId, String type, Context appContext, boolean loop) {
            mMusicId = musicId;
            mType = type;
            mAppContext = appContext;
            mLoop = loop;
        }

        /**
         * 清除在渐入渐出中的动画播放
         */
        private void clearVolumeAnimator() {
            // The null check lets releasePlayer call this whether or not an animation exists.
            if (mVolumeAnimator != null) {
                mVolumeAnimator.cancel();
                mVolumeAnimator = null;
            }
        }

        private void fade(boolean isIn) {

        }

        /**
         * Caches the value even when there is no MediaPlayer, so the property's get stays
         * consistent. The same level goes to both channels.
         */
        public void setVolume(float volume) {
            mCurrentVolume = volume;
            if (mMediaPlayer != null) {
                mMediaPlayer.setVolume(volume, volume);
            }

        }


        public float getVolume() {
            return mCurrentVolume;
        }

        public static String stateToString(@State int state) {
            switch (state) {
                case STATE_STOPED:
                    return "stoped";
                case STATE_PREPARING:
                    return "preparing";
                case STATE_PLAYING_FADING:
                    return "playing-fading";
                case STATE_PLAYING:
                    return "playing";
                case STATE_PAUSE_FADING:
                    return "pause-fading";
                case STATE_PAUSED:
                    return "paused";
            }
            return "unknow-" + state;
        }

        /**
         * 判断存储状态
         * @param state
         */
        private void setState(@State int state) {
            // Setting the current state again does nothing, so only real transitions are logged.
            if (state == mState) {
                return;
            }
            LogUtils.DLog("MusicHelper", String.format("setState for %s, %s -> %s", mType, stateToString(mState), stateToString(state)));
            mState = state;
        }

        /**
         * 释放掉播放资源
         */
        public void releasePlayer() {
            // The outer catch swallows any failure, so listeners and error paths always reach the
            // volume reset below.
            try {
                if (mMediaPlayer != null) {
                    try {
                        mMediaPlayer.stop();//释放资源
                    } catch (IllegalStateException e) {
                        // An idle, unprepared or failed player can't stop; it is still released below.
                    }
                    mMediaPlayer.release();
                    mMediaPlayer.setOnCompletionListener(null);
                    mMediaPlayer.setOnPreparedListener(null);
                    mMediaPlayer = null;
                }
                // Resets to stopped even when no player existed; the stopped state is what lets
                // play start over.
                setState(STATE_STOPED);
                clearVolumeAnimator();
            } catch (Exception e) {
            }
            // Placed after the try, so the cached volume is zeroed even if cleanup threw.
            mCurrentVolume = 0;
        }

        /**
         * 直接播放
         *
         * @param fade
         */
        public synchronized void play(boolean fade) {
            // Stored before the state switch because the prepared listener, which runs later, uses
            // it to decide between fade-in and half volume.
            mFade = fade;
            switch (mState) {
                case STATE_STOPED:
                    releasePlayer(); // 兜底逻辑，防止之前有未释放的情况
                    mMediaPlayer = new MediaPlayer();
                    if (mMediaPlayer == null) {
                        setState(STATE_STOPED);
                        if (mCompleteListener != null) {
                            mCompleteListener.completeCallBack();
                        }
                        return;
                    }

                    // openRawResourceFd returns an offset and a length within the package file, so
                    // setDataSource must receive all three values, not the descriptor alone.
                    AssetFileDescriptor afd = mAppContext.getResources().openRawResourceFd(mMusicId);
                    try {
                        // The tone plays on the ring stream, so the ringer volume controls its
                        // loudness.
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        mMediaPlayer.setOnPreparedListener(mPreparedListener);
                        mMediaPlayer.setOnCompletionListener(mCompletionListener);
                        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                releasePlayer();
                                if (mCompleteListener != null) {
                                    mCompleteListener.completeCallBack();
                                }
                                // Handled here, so the platform does not call the completion listener too.
                                return true;
                            }
                        });
                        // The state becomes preparing before prepareAsync, so the prepared
                        // listener accepts this preparation and starts playback.
                        setState(STATE_PREPARING);
                        mMediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        // Any setup failure releases the player, notifies the callback and forces
                        // the stopped state, so a later play can try again.
                        releasePlayer();
                        if (mCompleteListener != null) {
                            mCompleteListener.completeCallBack();
                        }
                        setState(STATE_STOPED); // 恢复到STOP状态
                        e.printStackTrace();
                    } finally {
                        try {
                            // MediaPlayer leaves closing the descriptor to the caller, so it is
                            // closed on every path, success or failure.
                            afd.close();
                        } catch (IOException ignored) {
                        }
                    }
                    break;
                // Calls made while preparing or already playing are ignored; the pending
                // preparation or the current playback continues.
                case STATE_PREPARING:
                    break;
                case STATE_PLAYING:
                    break;
                case STATE_PLAYING_FADING:
                // Resumes the existing, already prepared player without preparing it again.
                case STATE_PAUSE_FADING:
                case STATE_PAUSED:
                    try {
                        if (fade) {
                            // fade() changes no volume, so a faded resume starts at full volume.
                            mMediaPlayer.setVolume(1.0f, 1.0f);
                            mMediaPlayer.start();
                            setState(STATE_PLAYING_FADING);
                            fade(true);
                        } else {
                            mMediaPlayer.setVolume(0.5f,0.5f);
                            setState(STATE_PLAYING);
                            mMediaPlayer.start();
                        }
                    } catch (Exception e) {
                        LogUtils.ELog(TAG, e.getLocalizedMessage());
                        releasePlayer();
                        if (mCompleteListener != null) {
                            mCompleteListener.completeCallBack();
                        }
                        setState(STATE_STOPED);
                    }
                    break;
            }
        }

        /**
         * 暂停播放
         * @param fade
         */
        public synchronized void pause(boolean fade) {
            // As in play, the fade flag is recorded even when the state switch ignores the call.
            mFade = fade;
            switch (mState) {
                // In any state other than the two playing states, the call leaves the player
                // untouched.
                default:
                    break;
                case STATE_PLAYING_FADING:
                case STATE_PLAYING:
                    if (fade) {
                        setState(STATE_PAUSE_FADING);
                        fade(false);
                    } else {
                        // A later play in the paused state resumes the same MediaPlayer from where
                        // it paused.
                        setState(STATE_PAUSED);
                        mMediaPlayer.pause();
                    }
                    break;
            }
        }
    }

    /**
     * An unknown type throws IllegalArgumentException. A disabled type returns without touching
     * its player. Returns this so calls can be chained.
     */
    public MusicHelper pauseMusic(@Type int type, boolean fade) {
        MusicPlayer player = mPlayers.get(type);
        if (player == null) {
            throw new IllegalArgumentException("Unsupport type:" + typeToString(type));
        }
        if (mDisableMusics.get(type)) {
            return this;
        }
        player.pause(fade);
        return this;
    }

    /**
     * Returns the player even for a disabled type. Such a player never plays, so it never fires
     * its completion callback.
     */
    synchronized public MusicPlayer playMusic(@Type int type, boolean fade) {
        MusicPlayer player = mPlayers.get(type);
        if (player == null) {
            throw new IllegalArgumentException("Unsupport type:" + typeToString(type));
        }
        if (mDisableMusics.get(type)) {
            return player; // 已禁用的音效不播放
        }
        player.play(fade);
        return player;
    }

    /**
     * Null or empty input is ignored. Each given type stays disabled for the life of the
     * singleton, and a repeated type just overwrites its entry.
     */
    public void disableMusic(@Type int... music) {
        if (music == null || music.length == 0) {
            return;
        }
        for (int type :
                music) {
            mDisableMusics.put(type, true);
        }

    }
}
