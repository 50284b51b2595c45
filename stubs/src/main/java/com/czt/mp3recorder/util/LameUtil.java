// Stand-in for com.czt.mp3recorder.util.LameUtil, the MP3 recorder library's JNI binding to LAME.
// The encoding is handed on to de.sciss:jump3r (a Java port of LAME). As with the library, there is
// one encoder for the process: init sets it up, encode/flush feed and drain it, close frees it.
package com.czt.mp3recorder.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

public class LameUtil {
    private static LameEncoder encoder;

    /**
     * @param inSamplerate  input PCM rate (16-bit signed)
     * @param inChannel     input channels
     * @param outSamplerate MP3 rate; jump3r chooses the output rate itself (the input rate for
     *                      the rates and bit rates the SDK uses), so this is not passed on
     * @param outBitrate    MP3 bit rate in kbit/s (constant)
     * @param quality       LAME quality, 0 best to 9 fastest
     */
    public static synchronized void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        close();
        AudioFormat source = new AudioFormat(inSamplerate, 16, inChannel, true, false);
        encoder = new LameEncoder(source, outBitrate,
                inChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
    }

    /**
     * Encodes {@code samples} samples per channel (bufferRight is read only for stereo) into mp3buf
     * and returns the number of MP3 bytes written, or -1 before init.
     */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (encoder == null) {
            return -1;
        }
        int channels = encoder.getSourceFormat().getChannels();
        ByteBuffer pcm = ByteBuffer.allocate(samples * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            pcm.putShort(bufferLeft[i]);
            if (channels == 2) {
                pcm.putShort(bufferRight[i]);
            }
        }
        return encoder.encodeBuffer(pcm.array(), 0, pcm.capacity(), mp3buf);
    }

    /** Writes the encoder's last frames into mp3buf; returns their length, or -1 before init. */
    public static synchronized int flush(byte[] mp3buf) {
        return encoder == null ? -1 : encoder.encodeFinish(mp3buf);
    }

    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
