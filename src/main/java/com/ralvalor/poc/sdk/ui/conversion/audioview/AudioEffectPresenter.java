/*
 * Drives a VolumeDrawable shown in an ImageView from a room's live audio volume. After start, a
 * Handler polls POCClient every 50 ms, scales the reading down by ten, zeroes readings under a
 * configured minimum and passes the result to setVolume. Stop removes the pending poll and
 * flattens the bars, and release drops the drawable so later polls return early. The
 * Drawable.Callback methods forward scheduling to that same Handler.
 */
package com.ralvalor.poc.sdk.ui.conversion.audioview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.POCClient;
import com.ralvalor.poc.sdk.R;

/**
 * 语音听筒录音特效
 *
 */
public class AudioEffectPresenter implements Drawable.Callback{
    private String TAG = "AudioEffect";
    private String mRoomId;
    private Context mContext;
    private VolumeDrawable volumeDrawable;

    /**
     * Built with the no-argument constructor, so the presenter must be created on a thread that
     * has a Looper; every poll and scheduled drawable tick then runs on that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (volumeDrawable == null) return;

            // Integer truncation after dividing by ten means a reading of 57 becomes 5.
            int value = (int) (POCClient.getAudioVolumn(mRoomId) / 10.0);
            int minValue = mContext.getResources().getInteger(R.integer.poc_audio_volumn_min_value);
            LogUtils.ILog(TAG,"value: " + value + " minValue:" + minValue);
            value = value < minValue ? 0 : value;
            volumeDrawable.setVolume(value);
            handler.sendEmptyMessageDelayed(0, 50);
        }
    };
    public AudioEffectPresenter(Context context, ImageView imageView,String roomId) {
        this.mContext = context;
        this.mRoomId = roomId;
        volumeDrawable = new VolumeDrawable();
        volumeDrawable.setCallback(this);
        volumeDrawable.setLineWidth(GlobalContext.getContext().getResources().getInteger(R.integer
                .poc_audio_effect_line_width));
        volumeDrawable.setMinHeight(3);
        volumeDrawable.setStepWidth(GlobalContext.getContext().getResources().getInteger(R.integer
                .poc_audio_effect_step_width));
        imageView.setImageDrawable(volumeDrawable);
    }
    public void init() {
    }

    public void start() {
        // Clearing any queued poll first keeps a repeated start from running two polling chains
        // side by side.
        handler.removeCallbacks(null);
        handler.removeMessages(0);
        volumeDrawable.start();
        handler.sendEmptyMessageDelayed(0,200);
    }

    public void stop() {
        handler.removeMessages(0);
        handler.removeCallbacks(null);
        volumeDrawable.setVolume(0);
        volumeDrawable.stop();
    }

    public void release(){
        volumeDrawable.release();
        volumeDrawable = null;
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable who) {
        who.invalidateSelf();
    }

    @Override
    public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
        // postAtTime uses the uptime clock, the same base VolumeDrawable.run schedules against.
        handler.postAtTime(what, when);
    }

    @Override
    public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
        handler.removeCallbacks(what);
    }
}
