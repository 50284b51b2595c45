// Stand-in for org.webrtc.voiceengine.WebRtcAudioRecord (see org/webrtc/VideoSink.java): the
// microphone. There is no sound card: while a local AudioTrack is enabled and sent by a
// PeerConnection, a record thread reads 16-bit little-endian mono PCM from the file named by the
// System property poc.webrtc.audio.file (sample rate from poc.webrtc.audio.rate, default 16000),
// from its start and over again at its end, in 10 ms buffers at real-time pace, and hands each
// buffer to the callback set with setOnAudioSamplesReady. The callback hears
// onWebRtcAudioRecordSamplesStart before the first buffer and onWebRtcAudioRecordSamplesStop after
// the last. Without the property no buffers come, but start and stop still do.
package org.webrtc.voiceengine;

import android.media.AudioFormat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

import org.webrtc.AudioTrack;
import org.webrtc.Logging;

public class WebRtcAudioRecord {
    private static final String TAG = "WebRtcAudioRecord";
    public static final String AUDIO_FILE_PROPERTY = "poc.webrtc.audio.file";
    public static final String SAMPLE_RATE_PROPERTY = "poc.webrtc.audio.rate";
    private static final int BUFFERS_PER_SECOND = 100;

    /** Recorded PCM: format (android.media.AudioFormat), channels, rate and the bytes. */
    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        private AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getData() {
            return data;
        }
    }

    public interface WebRtcAudioRecordSamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);

        void onWebRtcAudioRecordSamplesStart();

        void onWebRtcAudioRecordSamplesStop();
    }

    private static volatile WebRtcAudioRecordSamplesReadyCallback audioSamplesReadyCallback;
    private static final Set<AudioTrack> recordingTracks = new HashSet<>();
    private static AudioRecordThread audioThread;

    public static void setOnAudioSamplesReady(WebRtcAudioRecordSamplesReadyCallback callback) {
        audioSamplesReadyCallback = callback;
    }

    /**
     * Called by the stand-in AudioTrack when a local track starts or stops needing the microphone.
     * The microphone runs while any such track does; stopping waits for the record thread's stop.
     */
    public static void trackRecording(AudioTrack track, boolean record) {
        AudioRecordThread stopped = null;
        synchronized (recordingTracks) {
            if (record) {
                recordingTracks.add(track);
                if (audioThread == null) {
                    audioThread = new AudioRecordThread();
                    audioThread.start();
                }
            } else {
                recordingTracks.remove(track);
                if (recordingTracks.isEmpty() && audioThread != null) {
                    stopped = audioThread;
                    audioThread = null;
                    stopped.stopThread();
                }
            }
        }
        if (stopped != null && stopped != Thread.currentThread()) {
            try {
                stopped.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static class AudioRecordThread extends Thread {
        private volatile boolean keepAlive = true;

        AudioRecordThread() {
            super("AudioRecordJavaThread");
        }

        void stopThread() {
            keepAlive = false;
            interrupt();
        }

        @Override
        public void run() {
            WebRtcAudioRecordSamplesReadyCallback callback = audioSamplesReadyCallback;
            if (callback != null) {
                callback.onWebRtcAudioRecordSamplesStart();
            }
            String path = System.getProperty(AUDIO_FILE_PROPERTY);
            int sampleRate = Integer.parseInt(System.getProperty(SAMPLE_RATE_PROPERTY, "16000"));
            byte[] buffer = new byte[sampleRate / BUFFERS_PER_SECOND * 2];
            long startNs = System.nanoTime();
            long buffers = 0;
            try (RandomAccessFile file = path == null ? null : new RandomAccessFile(path, "r")) {
                boolean samples = file != null && file.length() >= buffer.length;
                while (keepAlive) {
                    callback = audioSamplesReadyCallback;
                    if (samples && callback != null) {
                        if (file.length() - file.getFilePointer() < buffer.length) {
                            file.seek(0);
                        }
                        file.readFully(buffer);
                        callback.onWebRtcAudioRecordSamplesReady(new AudioSamples(
                                AudioFormat.ENCODING_PCM_16BIT, 1, sampleRate, buffer.clone()));
                    }
                    buffers++;
                    long waitMs = (startNs + buffers * 1_000_000_000L / BUFFERS_PER_SECOND
                            - System.nanoTime()) / 1_000_000L;
                    if (waitMs > 0) {
                        Thread.sleep(waitMs);
                    }
                }
            } catch (InterruptedException e) {
                // stopThread
            } catch (IOException e) {
                Logging.e(TAG, "cannot read audio file " + path + ": " + e);
            }
            callback = audioSamplesReadyCallback;
            if (callback != null) {
                callback.onWebRtcAudioRecordSamplesStop();
            }
        }
    }
}
