/*
 * Turns the 16-bit PCM handed over by WebRTC's audio record callbacks into an MP3 file and a
 * running loudness value. The samples-start callback sets up LAME and a DataEncodeThread that
 * writes to a new file under the history record path. Each samples callback copies the buffer,
 * updates the static audioVolumn, and queues the samples on the executor for that thread. The
 * samples-stop callback sends the thread its stop message, and an optional OnSaveRecordCallBack
 * hears when saving starts and ends.
 */
package com.ralvalor.poc.sdk.business.webrtc.apprtc;

import android.media.AudioFormat;
import android.os.Environment;
import android.util.Log;

import com.czt.mp3recorder.DataEncodeThread;
import com.czt.mp3recorder.util.LameUtil;
import com.czt.mp3recorder.util.RecordFileUtils;
import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.config.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;

import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * Encodes the recorded audio samples into an MP3 file and tracks the current volume.
 */
public class RecordedAudioToFileController
        implements JavaAudioDeviceModule.SamplesReadyCallback,
        WebRtcAudioRecord.WebRtcAudioRecordSamplesReadyCallback {
    private static final String TAG = "RecordedAudioToFile";

    /**
     * Guards creating the encode thread in the start callback and sending its stop message.
     */
    private final Object lock = new Object();
    private final ExecutorService executor;

    /**
     * Replaced on each start callback; it stays null when none has run or the file could not be
     * opened, and samples arriving then are measured but not encoded.
     */
    private DataEncodeThread mEncodeThread;
    // 44100、22050、11025、16000
    private static final int DEFAULT_SAMPLING_RATE = 16000;
    // 0=最好，9=最快，目前设置为7
    private static final int DEFAULT_LAME_MP3_QUALITY = 7;
    // LAME录制单通道
    private static final int DEFAULT_LAME_IN_CHANNEL = 1;
    // 目标文件的比特率
    private static final int DEFAULT_LAME_MP3_BIT_RATE = 16;
    //缓存区大小
    private static final int DEFAULT_BUFFER_ZISE = 10 * 256;

    private OnSaveRecordCallBack saveRecordCallBack;

    /**
     * Static, so it holds the level of the last buffer processed by any instance; read through
     * getAudioVolumn.
     */
    private static double audioVolumn = 0;

    /**
     * Without a callback, the start and end of saving are not reported.
     */
    public RecordedAudioToFileController(ExecutorService executor) {
        LogUtils.DLog(TAG, "ctor");
        this.executor = executor;
    }

    public RecordedAudioToFileController(ExecutorService executor, OnSaveRecordCallBack saveRecordCallBack) {
        LogUtils.DLog(TAG, "ctor");
        this.executor = executor;
        this.saveRecordCallBack = saveRecordCallBack;
    }

    public boolean start() {
        LogUtils.DLog(TAG, "start");
        return true;
    }

    public void stop() {
        LogUtils.DLog(TAG, "stop");
    }

    /** Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Called by the WebRtcAudioRecord based ADM.
     */
    @Override
    public void onWebRtcAudioRecordSamplesReady(WebRtcAudioRecord.AudioSamples samples) {
        // The storage check applies only to this entry point; the JavaAudioDeviceModule callback
        // below goes straight to measuring and encoding.
        if (!isExternalStorageWritable()) {
            LogUtils.ELog(TAG, "Writing to external media is not possible");
            return;
        }

        // Forward call to the  (shared) implementation of the onWebRtcAudioRecordSamplesReady
        // callback which works for both the Java based and built-in ADMs.
        onWebRtcAudioRecordSamplesReady(new JavaAudioDeviceModule.AudioSamples(samples.getAudioFormat(),
                        samples.getChannelCount(),
                        samples.getSampleRate(),
                        samples.getData()));
    }

    /**
     * Call by the (shared) implementation of the JavaAudioDeviceModule.SamplesReadyCallback
     * interface.
     */
    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {

        // The conversions read two little-endian bytes per sample, so buffers in any other
        // encoding are dropped.
        if (samples.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT) {
            LogUtils.ELog(TAG, "Invalid audio format");
            return;
        }

        if (samples.getData() == null) return;


        // The copy gives the executor task its own array, independent of what happens to the
        // samples' buffer after this callback returns.
        final byte[] data = new byte[samples.getData().length];
        System.arraycopy(samples.getData(), 0, data, 0, samples.getData().length);

        short[] bb = bytesToShort_(data);
        if (bb != null && bb.length > 0) {
            try {
                // Mean of the squared samples, in decibels: for samples 100 and -100, v = 20000,
                // mean = 10000, and audioVolumn = 10*log10(10000) = 40.
                long v = 0;
                long r = bb.length;
                for (short a : bb) {
                     // A short squared is at most 32768*32768 = 2^30, so the int product cannot
                     // overflow before widening.
                     v += (long) (a*a);
                }
                double mean = v / (double) r;
               // An all-zero buffer gives a mean of 0, and log10 returns negative infinity instead
               // of throwing, so audioVolumn becomes -Infinity.
               audioVolumn = 10*(Math.log10(mean));

                Log.d(TAG,"分贝值:"+audioVolumn+"  mean: "+mean +" r: "+r+ "  v: "+v+" length= "+bb.length);
            }catch (Exception e){
                LogUtils.ELog(TAG,"e: "+e.getLocalizedMessage());
            }
        }
        // Encoding runs on the executor, off the audio callback thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (mEncodeThread != null) {
                    // The sample count is data.length / 2; with an odd byte count, the last byte
                    // is left out.
                    mEncodeThread.addTask(
                            bytesToShort(data), data.length / 2);
                    mEncodeThread.processData();
                }


            }
        });
    }

    @Override
    public void onWebRtcAudioRecordSamplesStart() {
        Log.e(TAG, "onWebRtcAudioRecordSamplesStart: ");
        if (!isExternalStorageWritable()) {
            LogUtils.ELog(TAG, "Writing to external media is not possible");
            return;
        }
        try {
            synchronized (lock) {
                // Passes DEFAULT_SAMPLING_RATE for both rate arguments, with mono input, bit rate
                // 16 and quality 7.
                LameUtil.init(DEFAULT_SAMPLING_RATE, DEFAULT_LAME_IN_CHANNEL, DEFAULT_SAMPLING_RATE,
                        DEFAULT_LAME_MP3_BIT_RATE, DEFAULT_LAME_MP3_QUALITY);

                // The directory is created on first use, and the file name comes from
                // RecordFileUtils.
                RecordFileUtils fileUtils = new RecordFileUtils();
                File path = new File(Constants.HISTORY_RECORD_FILE_PATH);
                if (!path.exists()) {
                    path.mkdirs();
                }
                String mp3FileName = fileUtils.getRecordFileName();
                File mp3File = new File(path, mp3FileName);
                // Through this callback, saveRecordCallBack receives the file's absolute path when
                // encoding starts and a notice when it finishes.
                mEncodeThread = new DataEncodeThread(mp3File, DEFAULT_BUFFER_ZISE, new DataEncodeThread.DataEncodeCallBack() {
                    @Override
                    public void onEncodeStart() {
                        if (saveRecordCallBack != null) {
                            saveRecordCallBack.onStartSave(mp3File.getAbsolutePath());
                            Log.d(TAG, "onEncodeStart: " + mp3File.getAbsolutePath());
                        }
                    }

                    @Override
                    public void onEncodeFinish() {
                        if (saveRecordCallBack != null) {
                            saveRecordCallBack.onEndSave();
                        }
                    }
                });
                // Started here, before the samples callback queues any data to it.
                mEncodeThread.start();
            }
        } catch (FileNotFoundException e) {
            // No file, no encoder: the samples of this talk are not kept, and the failure reaches
            // the exception listeners.
            mEncodeThread = null;
            LogUtils.ELog(e);
        }
    }

    @Override
    public void onWebRtcAudioRecordSamplesStop() {
        Log.e(TAG, "onWebRtcAudioRecordSamplesStop: ");
        if (!isExternalStorageWritable()) {
            LogUtils.ELog(TAG, "Writing to external media is not possible");
            return;
        }
        // With no encoder there is nothing to stop; the reference stays set after stopping until
        // the next start replaces it.
        if (mEncodeThread != null) {
            synchronized (lock) {
                mEncodeThread.sendStopMessage();

            }
        }
    }

    /**
     * Converts little-endian byte pairs to shorts: bytes 1 and 2 give 2*256 + 1 = 513, and a
     * trailing odd byte is ignored.
     */
    private short[] bytesToShort(byte[] data) {
        int len = data.length;
        int shortLen = len / 2;

        // 存放16位数据
        short[] wvData = new short[shortLen];
        ByteBuffer buf = ByteBuffer.wrap(data, 0, len);
        // 大小端问题
        ShortBuffer sBuf = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        sBuf.get(wvData, 0, shortLen);
        return wvData;
    }

    public static double getAudioVolumn() {
        return audioVolumn;
    }
    /**
     * Same little-endian conversion as bytesToShort, but returns null for null input; it feeds the
     * volume measurement.
     */
    public  short[] bytesToShort_(byte[] in) {
        if (in == null) {
            return null;
        } else {
            short[] out = new short[in.length / 2];
            ByteBuffer byteBuffer = ByteBuffer.wrap(in);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
            return out;
        }
    }

    /**
     * Receives the absolute MP3 path when encoding starts and a notice once it ends.
     */
    public interface OnSaveRecordCallBack {
        void onStartSave(String filePath);

        void onEndSave();
    }
}
