/*
 * Device id lookup with fallbacks, plus short-lived audio focus. gainAudioFocus and
 * releaseAudioFocus share one listener and do nothing while GlobalContext is unset.
 */
package com.ralvalor.poc.common.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息与音频焦点
 */
public class DeviceUtils {

    /**
     * A single shared instance, because abandonAudioFocus releases only the request made with this
     * same listener.
     */
    private static final AudioManager.OnAudioFocusChangeListener FOCUS_LISTENER =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    LogUtils.DLog("DeviceUtils", "onAudioFocusChange: " + focusChange);
                }
            };

    /**
     * 设备 IMEI；无权限或取不到时用 ANDROID_ID，都没有时为空串
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        String imei = null;
        // Telephony is queried only with READ_PHONE_STATE granted; otherwise imei stays null and
        // ANDROID_ID is used.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                if (tm != null) {
                    // From API 26 getImei is used, and before that the older getDeviceId.
                    imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
                }
            } catch (SecurityException e) {
                LogUtils.WLog("DeviceUtils", "getImei: " + e.getLocalizedMessage());
            }
        }
        if (imei == null || imei.length() == 0) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Never returns null: both sources missing gives an empty string.
        return imei == null ? "" : imei;
    }

    /**
     * 播放提示音前申请短暂音频焦点
     */
    public static void gainAudioFocus() {
        AudioManager am = audioManager();
        if (am != null) {
            // Transient gain on the music stream, meant for short prompt tones.
            am.requestAudioFocus(FOCUS_LISTENER, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public static void releaseAudioFocus() {
        AudioManager am = audioManager();
        if (am != null) {
            am.abandonAudioFocus(FOCUS_LISTENER);
        }
    }

    private static AudioManager audioManager() {
        // Returns null until GlobalContext is set, so the focus calls do nothing before the SDK
        // starts.
        Context context = GlobalContext.getContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
