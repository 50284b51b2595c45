// Stand-in for org.webrtc.audio.JavaAudioDeviceModule (see org/webrtc/VideoSink.java): only the
// sample callback types the SDK implements. The microphone of this stand-in is
// org.webrtc.voiceengine.WebRtcAudioRecord.
package org.webrtc.audio;

public class JavaAudioDeviceModule {

    /** Recorded PCM: format (android.media.AudioFormat), channels, rate and the bytes. */
    public static class AudioSamples {
        private final int audioFormat;
        private final int channelCount;
        private final int sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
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

    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }
}
