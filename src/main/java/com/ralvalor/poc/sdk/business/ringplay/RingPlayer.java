/*
 * Plays the ring tone and vibration for a call through one process-wide instance. It routes the
 * tone to the loudspeaker, the voice-call stream or a headset, and undoes that routing when the
 * ring stops. playIncomingRing clears the STOP bit and records the direction and voice flag in
 * currentRingConfig. playRing then picks the stream and audio mode and hands a raw resource to
 * RxAudioPlayer. stopRing sets STOP again, stops vibration and playback, and restores audio mode
 * and focus. While an incoming ring is wanted, a broadcast receiver follows ringer-mode changes;
 * release tears everything down so the next getInstance builds a new player.
 */
package com.ralvalor.poc.sdk.business.ringplay;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;

import com.ralvalor.poc.common.utils.DeviceUtils;
import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.common.utils.ToastUtils;
import com.ralvalor.poc.sdk.R;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class RingPlayer implements IRingPlayer {
    private static final String TAG = RingPlayer.class.getSimpleName();

    /**
     * Alternating off/on times in milliseconds: no delay, 1000 on, 800 off, 1000 on, 800 off.
     * startVibrate repeats from index 1, so the buzzing continues until cancel().
     */
    private static final long[] sVibratePattern = new long[]{
            0, 1000, 800, 1000, 800
    };
    private Context context;
    private AudioManager audioManager;
    private Vibrator vibrator;
    private RxAudioPlayer rxAudioPlayer;
    /**
     * Direction and voice flag of the current ring; playRing reads them for routing and the
     * receiver reads them to decide whether to react.
     */
    private RingConfig currentRingConfig;
    private RingStateReceiver ringStateReceiver;
    private Callback callback;
    /**
     * True from playIncomingRing until stopRing or playFinishRing; the receiver ignores
     * ringer-mode changes while it is false.
     */
    public boolean isNeedPlayRing = false;
    /**
     * Counts onNext items across finish-tone plays; only stopRing resets it to 0.
     */
    private int mLooping = 0;

    /**
     * Holds only the application context taken in init, and release clears it so getInstance
     * creates a fresh player.
     */
    @SuppressLint("StaticFieldLeak")
    private static RingPlayer instance;
    private final static int STOP = 1;
    private final static int CHANGE_AUDIO_MODE = 1 << 1;
    /**
     * Bit set of STOP (1) and CHANGE_AUDIO_MODE (2), read and written only under the class lock.
     * For example, flag 3 after setFlag(false, STOP) becomes 3 & ~1 = 2.
     */
    private int flag;

    private RingPlayer(Context context) {
        init(context);
    }

    /**
     * Lazily creates the singleton with double-checked locking; only the first caller's context is
     * used, and later arguments are ignored.
     */
    public static RingPlayer getInstance(Context context) {
        if (instance == null) {
            synchronized (RingPlayer.class) {
                if (instance == null) {
                    instance = new RingPlayer(context);
                }
            }
        }
        return instance;
    }

    private void init(Context mContext) {
        // Keeps the application context, so the long-lived singleton does not hold on to the
        // caller's activity or service.
        context = mContext.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        rxAudioPlayer = RxAudioPlayer.getInstance();
        currentRingConfig = new RingConfig();
        registerRingStateReceiver();
        // Starts in the stopped state, so stopRing returns at once and playRing does nothing until
        // playIncomingRing clears STOP.
        setFlag(true, STOP);
    }

    private void registerRingStateReceiver() {
        ringStateReceiver = new RingStateReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        context.registerReceiver(ringStateReceiver, mIntentFilter);
    }

    @Override
    public void playIncomingRing(boolean isOutGoing, boolean isVoice) {
        LogUtils.DLog(TAG, "playIncomingRing");
        // STOP is cleared before the ringer-mode check, so a silent or vibrate-only ring still
        // counts as active and a later stopRing cancels its vibration.
        setFlag(false, STOP);
        // Lets RingStateReceiver start the tone if the user switches back to normal ringer mode
        // during this ring.
        isNeedPlayRing = true;
        currentRingConfig.isOutgoing = isOutGoing;
        currentRingConfig.isVoice = isVoice;
        // Only incoming calls honour the ringer mode; an outgoing ring always vibrates and plays.
        if (!isOutGoing) {
            if (checkRingerMode()) {
                LogUtils.DLog(TAG, "playIncomingRing: is silent or vibrate mode");
                return;
            }
        }
        int vibrateRing = Settings.System.getInt(GlobalContext.getContext().getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
        if (currentRingConfig.isOutgoing) {
        } else {
            if (vibrateRing != 0) {
            } else {
            }
        }
        startVibrate();

        // Loops the ring tone until stopRing. A playback error runs stopRing, which also cancels
        // the vibration and restores the audio mode.
        playRing(R.raw.poc_ring, true, new RingObserverAdapter() {
            @Override
            public void onError(Throwable throwable) {
                LogUtils.ELog(TAG, "playIncoming error: " + throwable.toString());
                stopRing();
            }
        });
    }

    /**
     * Returns true when the tone must not play: in silent mode, or in vibrate mode, where it also
     * starts the vibration before returning.
     */
    private boolean checkRingerMode() {
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            LogUtils.DLog(TAG, "checkRingerMode: RINGER_MODE_SILENT");
            return true;
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            LogUtils.DLog(TAG, "checkRingerMode: RINGER_MODE_SILENT");
            startVibrate();
            return true;
        }
        return false;
    }

    @Override
    public void playNoAnswerRing() {
    }

    @Override
    public void playBusyRing() {
        // Busy is signalled with a toast, not a tone.
        ToastUtils.showToast(GlobalContext.getContext().getString(R.string.poc_user_is_calling));
    }

    @Override
    public void playErrorRing(String prompt) {
        // A null or empty prompt shows nothing.
        if (!TextUtils.isEmpty(prompt)) {
          ToastUtils.showToast(prompt);
        }
    }

    /**
     * Plays res once and replays itself from onComplete until mLooping reaches 2 or STOP is set.
     * Every exit, including an error, reaches playFinishComplete.
     */
    private void playFinishRing(final int res) {
        LogUtils.DLog(TAG, "playFinishRing");
        // When already stopped, nothing plays, but the callback still fires so the caller is not
        // left waiting.
        if (isStop()) {
            LogUtils.DLog(TAG, "playFinishRing: RingPlayer already stop");
            playFinishComplete();
            return;
        }
        isNeedPlayRing = false;
        currentRingConfig.isPlayErrorRing = true;
        // Ends any looping ring before the one-shot tone starts.
        rxAudioPlayer.stopPlay();
        playRing(res, false, new RingObserverAdapter() {
            @Override
            public void onError(Throwable throwable) {
                LogUtils.DLog(TAG, "playFinishRing error: " + throwable.toString());
                playFinishComplete();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                mLooping++;
            }

            @Override
            public void onComplete() {
                if (mLooping < 2) {
                    if (!isStop()) {
                        playFinishRing(res);
                        return;
                    }
                }
                playFinishComplete();
            }
        });
    }

    /**
     * 提示音播放完成，通知回调
     */
    private void playFinishComplete() {
        if (callback != null) {
            callback.playErrorRingFinish();
        }
    }

    /**
     * 是否连接了蓝牙耳机或有线耳机
     */
    public boolean isConnectedHeadsetOrBluetooth() {
        // A null adapter, as on a device without Bluetooth, counts as disconnected. A
        // headset-profile device that is still connecting already counts as connected.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        int a2dp = defaultAdapter == null ? BluetoothProfile.STATE_DISCONNECTED
                : defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);// 可操控蓝牙设备，如带麦克风的耳机
        if (a2dp == BluetoothProfile.STATE_CONNECTED || a2dp == BluetoothProfile.STATE_CONNECTING || audioManager.isWiredHeadsetOn()) {
            return true;
        }
        return false;
    }

    /**
     * Only toggles the speakerphone; the null check covers calls made after release.
     */
    public void setAudioMode(boolean isOn) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(isOn);
        }
    }

    /**
     * Does nothing while STOP is set, and the observer is then never called.
     */
    private void playRing(int res, boolean isLooping, Observer<Boolean> observer) {
        if (!isStop()) {
            // Default route: ring stream, normal mode, speakerphone on. Only an outgoing voice
            // ring changes it below.
            DeviceUtils.gainAudioFocus();
            int streamType = AudioManager.STREAM_RING;
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            if (isConnectedHeadsetOrBluetooth()) {
                LogUtils.DLog(TAG, "playRing: from headset");
                if (currentRingConfig.isVoice && currentRingConfig.isOutgoing) {
                    LogUtils.DLog(TAG, "playRing: from headset is voice outgoing");
                    // Records that the route was changed, so resetAudioMode in stopRing puts it
                    // back.
                    setFlag(true, CHANGE_AUDIO_MODE);
                    // With a headset attached, the outgoing tone goes through the voice-call
                    // stream to the headset instead of the loudspeaker.
                    audioManager.setSpeakerphoneOn(false);
                    streamType = AudioManager.STREAM_VOICE_CALL;
                }
            } else {
                if (currentRingConfig.isVoice && currentRingConfig.isOutgoing) {
                    LogUtils.DLog(TAG, "playRing: from headphone");
                    setFlag(true, CHANGE_AUDIO_MODE);
                    // Without a headset, the outgoing tone uses communication mode and the
                    // voice-call stream on the loudspeaker.
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(true);
                    streamType = AudioManager.STREAM_VOICE_CALL;
                }
            }

            // Plays res through an android.resource URI built from the package name and the
            // resource id, on the chosen stream, looping only when asked, with the caller's
            // observer subscribed.
            rxAudioPlayer.play(PlayConfig.uri(GlobalContext.getContext(), Uri.parse("android.resource://" + GlobalContext.getContext().getPackageName() + "/" + res)).streamType(streamType).looping(isLooping).build())
                    .subscribe(observer);
        }
    }

    private void startVibrate() {
        vibrator.vibrate(sVibratePattern, 1);
    }

    private void stopVibrate() {
        if (vibrator.hasVibrator()) {
            vibrator.cancel();
        }

    }

    @Override
    public void stopRing() {
        // Makes stopRing idempotent: a repeated call, or one made before any ring, returns here.
        if (isStop()) {
            LogUtils.ELog(TAG, "stopRing: is not init or already stop");
            return;
        }
        LogUtils.DLog(TAG, "stopRing");
        // STOP is set first, so the playRing guard and the finish-tone replay both see the stopped
        // state.
        setFlag(true, STOP);
        currentRingConfig.isPlayErrorRing = false;
        mLooping = 0;
        isNeedPlayRing = false;
        stopVibrate();
        rxAudioPlayer.stopPlay();
        resetAudioMode();
        DeviceUtils.releaseAudioFocus();
    }

    private void resetAudioMode() {
        // Restores normal mode, with the speaker on only when no wired or Bluetooth headset is
        // connected.
        if (getFlag(CHANGE_AUDIO_MODE)) {
            setFlag(false, CHANGE_AUDIO_MODE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(!isConnectedHeadsetOrBluetooth());
        }
    }

    /**
     * Like resetAudioMode but unconditional, and usable after release because it checks
     * audioManager.
     */
    public void resetAudioModeOn() {
        setFlag(false, CHANGE_AUDIO_MODE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(!isConnectedHeadsetOrBluetooth());
        }
    }

    @Override
    public void release() {
        // Takes the same class lock as the flag methods and the instance creation in getInstance,
        // so those do not interleave with teardown.
        synchronized (RingPlayer.class) {
            rxAudioPlayer.stopPlay();
            stopVibrate();
            // The receiver is unregistered while context is still set, because unregistering needs
            // it.
            unregisterRingStateReceiver();
            resetAudioMode();
            DeviceUtils.releaseAudioFocus();
            context = null;
            audioManager = null;
            vibrator = null;
            rxAudioPlayer = null;
            currentRingConfig = null;
            callback = null;
            flag = 0;
            // From here on this object must not be used, since its fields are null; getInstance
            // builds a new player.
            instance = null;
        }
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void unregisterRingStateReceiver() {
        if (ringStateReceiver != null) {
            context.unregisterReceiver(ringStateReceiver);
            ringStateReceiver = null;
        }
    }


    /**
     * Mutable record shared by playIncomingRing, playRing and the receiver; playFinishRing sets
     * isPlayErrorRing and stopRing clears it.
     */
    public class RingConfig {
        public boolean isOutgoing;
        public boolean isVoice;
        public boolean isPlayErrorRing = false;
    }

    public boolean isStop() {
        return getFlag(STOP);
    }

    /**
     * True when any bit of flagMask is set.
     */
    private boolean getFlag(int flagMask) {
        synchronized (RingPlayer.class) {
            return (flag & flagMask) != 0;
        }
    }

    private void setFlag(boolean result, int flagMask) {
        synchronized (RingPlayer.class) {
            if (result) {
                flag |= flagMask;
            } else {
                flag &= ~flagMask;
            }
        }
    }

    /**
     * No-op observer, so each playback overrides only the callbacks it needs.
     */
    private class RingObserverAdapter implements Observer<Boolean> {

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onNext(Boolean aBoolean) {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    }

    public RingConfig getCurrentRingConfig() {
        return currentRingConfig;
    }

    private class RingStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only while an incoming ring is wanted; outgoing rings and intents without an
            // action are ignored.
            if (!isNeedPlayRing || currentRingConfig.isOutgoing || intent == null || TextUtils.isEmpty(intent.getAction())) {
                LogUtils.DLog(TAG, "RingStateReceiver: ignore event");
                return;
            }
            if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                int ringerMode = audioManager.getRingerMode();
                LogUtils.DLog(TAG, "RingStateReceiver: ringerMode is " + ringerMode);
                switch (ringerMode) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        // On a return to normal ringing, the whole incoming ring is replayed,
                        // restarting the vibration and the looping tone.
                        playIncomingRing(currentRingConfig.isOutgoing, currentRingConfig.isVoice);
                        break;
                    case AudioManager.RINGER_MODE_SILENT:
                        // In silent mode both vibration and tone stop, but STOP stays clear, so a
                        // later stopRing still does the full cleanup.
                        stopVibrate();
                        rxAudioPlayer.stopPlay();
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        // In vibrate mode the tone goes off and the vibration goes on.
                        rxAudioPlayer.stopPlay();
                        startVibrate();
                        break;
                }
            }
        }
    }

}
