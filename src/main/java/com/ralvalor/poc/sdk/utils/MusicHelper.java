/*
 * Plays short tones from raw resources for the two declared types, with one MusicPlayer per type
 * held in a SparseArray. playMusic and pauseMusic look up the player, throw for an unknown type
 * and do nothing for a type switched off with disableMusic. Each MusicPlayer wraps a MediaPlayer
 * in a small state machine. A play call from the stopped state builds a new MediaPlayer, prepares
 * it asynchronously and starts it in the prepared callback. Completion, a playback error or a
 * setup failure releases the MediaPlayer, returns to the stopped state and calls the completion
 * listener. fade has an empty body, so the fade flag only chooses a volume of 1.0 instead of 0.5.
 */
package com.ralvalor.poc.sdk.utils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.IntDef;
import android.support.annotation.Keep;
import android.util.Property;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.R;
import com.ralvalor.poc.sdk.ui.conversion.POCWarningToneCompleteCallBack;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class MusicHelper {

    public static final int TYPE_END_GO = 1;
    public static final int TYPE_READY_GO = 2;

    @IntDef({TYPE_END_GO, TYPE_READY_GO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type { }

    /**
     * Gives the label used in log lines and as each player's type name; an unknown value still
     * yields a string instead of failing.
     */
    public static String typeToString(@Type int type) {
        switch (type) {
            case TYPE_READY_GO:
                return "ready-go";
            case TYPE_END_GO:
                return "end-background";
            default:
                return "unknow-" + type;
        }
    }

    /**
     * Keyed by type constant and filled only in the constructor, so only the two declared types
     * resolve to a player.
     */
    private SparseArray<MusicPlayer> mPlayers = new SparseArray<>();
    /**
     * Types stored here as true are skipped by playMusic and pauseMusic; a missing key reads as
     * false, so every type starts enabled.
     */
    private SparseBooleanArray mDisableMusics = new SparseBooleanArray();
    private static MusicHelper sSelf;

    public MusicHelper(Context context) {
        // The players keep the application context, which outlives any activity that created the
        // helper.
        Context mAppContext = context.getApplicationContext();
        mPlayers.append(TYPE_READY_GO, new MusicPlayer(R.raw.poc_ppt_start, typeToString(TYPE_READY_GO), mAppContext, false));
        mPlayers.append(TYPE_END_GO, new MusicPlayer(R.raw.poc_ppt_stop, typeToString(TYPE_END_GO), mAppContext, false));
    }

    /**
     * 播放音频
     *
     * @param type 类型
     * @return 播放控制器
     */
    public synchronized MusicPlayer playMusic(@Type int type, boolean fade) {
        MusicPlayer player = mPlayers.get(type);
        if (player == null) {
            throw new IllegalArgumentException("Unsupport type:" + typeToString(type));
        }
        // A disabled type still returns its player, so callers can attach a listener without
        // checking whether the sound is on.
        if (mDisableMusics.get(type)) {
            return player;
        }
        player.play(fade);
        return player;
    }

    /**
     * Unlike playMusic, this method does not lock the helper; MusicPlayer.pause locks on the
     * player instead. It returns the helper so calls can be chained.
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

    public void disableMusic(@Type int... music) {
        // Null or empty arguments do nothing; a repeated type just writes the same true entry
        // again.
        if (null == music || music.length == 0) {
            return;
        }
        for (@Type int type : music) {
            mDisableMusics.put(type, true);
        }
    }

    /**
     * Exposes getVolume and setVolume under the name "volume" so that an ObjectAnimator can drive
     * a player's volume.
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
        public void set(MusicPlayer object, Float value) { object.setVolume(value); }
    }

    public static class MusicPlayer {

        @IntDef({ STATE_STOPED, STATE_PREPARING,
                STATE_PLAYING_FADING, STATE_PLAYING,
                STATE_PAUSE_FADING, STATE_PAUSED})
        @Retention(RetentionPolicy.SOURCE)
        public @interface State {}

        private static final int STATE_STOPED = 1;
        private static final int STATE_PREPARING = 2;
        private static final int STATE_PLAYING_FADING = 3;
        private static final int STATE_PLAYING = 4;
        private static final int STATE_PAUSE_FADING = 5;
        private static final int STATE_PAUSED = 6;
        private static final String TAG = "MusicPlayer";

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
                default:
                    return "unknow-" + state;
            }
        }

        private final Context mAppContext;
        private final int mMusicId;
        private final String mType;
        private @State
        int mState = STATE_STOPED;
        private MediaPlayer mMediaPlayer;
        private boolean mFade;
        private final boolean mLoop;

        private POCWarningToneCompleteCallBack mCompleteListener;

        public void setCompleteListener(POCWarningToneCompleteCallBack completeListener) {
            this.mCompleteListener = completeListener;
        }

        public MusicPlayer(int mMusicId, String mType, Context mAppContext, boolean loop) {
            this.mMusicId = mMusicId;
            this.mType = mType;
            this.mAppContext = mAppContext;
            this.mLoop = loop;
        }

        /**
         * Holds the last volume passed to setVolume; releasePlayer resets it to 0.
         */
        private float mCurrentVolume;
        private ObjectAnimator mVolumeAnimator;

        private void clearVolumeAnimator() {
            if (mVolumeAnimator != null) {
                mVolumeAnimator.cancel();
                mVolumeAnimator = null;
            }
        }

        // 不做音量渐变
        private void fade(boolean fadeIn) {
        }

        public void setVolume(float volume) {
            mCurrentVolume = volume;
            if (mMediaPlayer != null) {
                mMediaPlayer.setVolume(volume, volume);
            }
        }

        public float getVolume() {
            return mCurrentVolume;
        }

        private void setState(@State int state) {
            // Repeated transitions to the same state are dropped, so the log shows only real
            // changes.
            if (state == mState) {
                return;
            }
            LogUtils.DLog("MusicHelper", String.format("setState for %s, %s -> %s", mType, stateToString(mState), stateToString(state)));
            mState = state;
        }

        private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                LogUtils.ELog(TAG, "mState: " + mState);
                // Preparation can finish after the player has left the preparing state, for
                // example after releasePlayer has run. In that case the tone is not started, but
                // the listener is still told the tone is done.
                if (mState != STATE_PREPARING) {
                    if (null != mCompleteListener) {
                        mCompleteListener.completeCallBack();
                    }
                    return;
                }

                LogUtils.ELog(TAG, "mLoop: " + mLoop);
                if (mLoop) {
                    mp.setLooping(mLoop);
                }
                LogUtils.ELog(TAG, "mFade: " + mFade);
                if (mFade) {
                    mp.setVolume(1.0f, 1.0f);
                    setState(STATE_PLAYING_FADING);
                    fade(true);
                } else {
                    // Without fade, the tone plays at half volume on both channels.
                    mMediaPlayer.setVolume(0.5f, 0.5f);
                    setState(STATE_PLAYING);
                }
                mp.start();
            }
        };
        private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only a non-looping tone that is not already stopped changes state here. On every
                // completion the player is then released and the listener is notified.
                if (mState != STATE_STOPED) {
                    if (mLoop) {
                        mp.start();
                    } else {
                        setState(STATE_STOPED);
                    }
                }
                releasePlayer();

                if (null != mCompleteListener) {
                    mCompleteListener.completeCallBack();
                }
            }
        };

        public void releasePlayer() {
            try {
                if (mMediaPlayer != null) {
                    try {
                        mMediaPlayer.stop();
                    } catch (IllegalStateException e) {
                        // An idle, unprepared or failed player can't stop; it is still released below.
                    }
                    mMediaPlayer.release();
                    // The listeners are cleared after release, so the released object no longer
                    // refers back to this player.
                    mMediaPlayer.setOnCompletionListener(null);
                    mMediaPlayer.setOnPreparedListener(null);
                    mMediaPlayer = null;
                }
                // This runs even when there is no MediaPlayer, so a completed releasePlayer leaves
                // the state stopped. The outer catch keeps teardown exceptions from reaching
                // callers.
                setState(STATE_STOPED);
                clearVolumeAnimator();
            } catch (Exception e) {
                // 忽略释放时的异常
            }
            mCurrentVolume = 0f;
        }

        public synchronized void play(boolean fade) {
            mFade = fade;
            // A play call while preparing or playing is ignored, so repeated calls do not restart
            // the tone.
            switch (mState) {
                case STATE_PREPARING:
                case STATE_PLAYING:
                    // do nothing
                    break;
                case STATE_STOPED:
                    // Any leftover player is released before a new one is created, so each
                    // MusicPlayer holds one MediaPlayer at a time.
                    releasePlayer();
                    mMediaPlayer = new MediaPlayer();
                    AssetFileDescriptor afd = mAppContext.getResources().openRawResourceFd(mMusicId);
                    try {
                        // The tones use the ring stream, so the device's ring volume governs them
                        // rather than its media volume.
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        // The raw resource is read as a slice of the package file, which is why
                        // the descriptor's start offset and length are passed.
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        mMediaPlayer.setOnPreparedListener(mPreparedListener);
                        mMediaPlayer.setOnCompletionListener(mCompletionListener);
                        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                releasePlayer();
                                if (null != mCompleteListener) {
                                    mCompleteListener.completeCallBack();
                                }
                                // Handled here, so the platform does not call the completion listener too.
                                return true;
                            }
                        });
                        setState(STATE_PREPARING);
                        // prepareAsync returns at once; playback starts in mPreparedListener if
                        // the state is still preparing.
                        mMediaPlayer.prepareAsync();
                    } catch (Exception e) {
                        // Any setup failure tears the player down and reports completion, so the
                        // caller is not left waiting, and leaves the state stopped.
                        releasePlayer();
                        if (null != mCompleteListener) {
                            mCompleteListener.completeCallBack();
                        }
                        setState(STATE_STOPED);

                        e.printStackTrace();
                    } finally {
                        try {
                            // The descriptor is closed whether setup succeeded or failed.
                            afd.close();
                        } catch (IOException ignored) {
                        }
                    }
                    break;
                case STATE_PLAYING_FADING:
                case STATE_PAUSE_FADING:
                case STATE_PAUSED:
                    // Resuming from a paused or fading state reuses the existing MediaPlayer. If
                    // that player is null or refuses the call, the exception path releases it and
                    // reports completion.
                    try {
                        if (fade) {
                            // fade() changes no volume, so a faded resume starts at full volume.
                            mMediaPlayer.setVolume(1.0f, 1.0f);
                            mMediaPlayer.start();
                            setState(STATE_PLAYING_FADING);
                            fade(true);
                        } else {
                            mMediaPlayer.setVolume(0.5f, 0.5f);
                            setState(STATE_PLAYING);
                            mMediaPlayer.start();
                        }
                        break;
                    } catch (Exception e) {
                        LogUtils.ELog(TAG, e.getLocalizedMessage());
                        releasePlayer();
                        if (null != mCompleteListener) {
                            mCompleteListener.completeCallBack();
                        }
                        setState(STATE_STOPED);
                    }
            }
        }

        public synchronized void pause(boolean fade) {
            mFade = fade;
            // Only a playing player can be paused; the call is ignored in every other state.
            switch (mState) {
                case STATE_PLAYING_FADING:
                case STATE_PLAYING:
                    // Only the branch without fade calls MediaPlayer.pause. The fade branch
                    // changes only the state, because fade does nothing.
                    if (fade) {
                        setState(STATE_PAUSE_FADING);
                        fade(false);
                    } else {
                        setState(STATE_PAUSED);
                        mMediaPlayer.pause();
                    }
                    break;
                case STATE_PREPARING:
                case STATE_PAUSE_FADING:
                case STATE_PAUSED:
                case STATE_STOPED:
                    // do nothing
                    break;
            }
        }
    }

}
