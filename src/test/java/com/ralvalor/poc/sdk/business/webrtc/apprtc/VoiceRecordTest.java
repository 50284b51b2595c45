/*
 * Checks end to end that audio fed to the local WebRTC microphone track is saved as an MP3 file
 * and that its measured volume matches the input. The test writes one second of 16 kHz, 16-bit
 * little-endian sine tone to a file and points the audio property at it. It registers a save
 * callback that keeps the output path and releases a latch when saving ends. It then enables the
 * local track, waits, disables it, and awaits the end of the save. Finally it checks the reported
 * volume and the file's folder, and decodes the MP3 frame by frame to compare its RMS with the
 * tone's.
 */
package com.ralvalor.poc.sdk.business.webrtc.apprtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ralvalor.poc.sdk.config.Constants;

import de.sciss.jump3r.lowlevel.LameDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/** What the microphone hears while the user talks becomes an MP3 file, and its volume is measured. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {
    /**
     * Peak value of the tone, well under the 16-bit limit of 32767; both volume checks expect its
     * RMS, 8000/√2 ≈ 5657.
     */
    private static final double AMPLITUDE = 8000;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The property and the static callback outlive the test, so they are cleared here, which
        // also runs when an assertion fails.
        System.clearProperty("poc.webrtc.audio.file");
        PeerConnectionClient.setOnSaveRecordCallBack(null);
    }

    @Test
    public void toneBecomesMp3AtItsVolume() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pcm = folder.newFile("tone.pcm");
        // 16000 samples of 2 bytes each make 32000 bytes, which is one second at 16 kHz.
        ByteBuffer tone = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 16000; i++) {
            // A 440 Hz tone: sample i is 8000·sin(2π·440·i/16000). For example, i = 0 gives 0, and
            // the cast to short truncates toward zero.
            tone.putShort((short) (AMPLITUDE * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
        }
        try (FileOutputStream out = new FileOutputStream(pcm)) {
            out.write(tone.array());
        }
        // Set before the client is created and the track enabled, so the recording reads this file
        // as its input.
        System.setProperty("poc.webrtc.audio.file", pcm.getPath());
        // A thread-safe list and a latch of one, since the callback may be called off the test
        // thread.
        List<String> files = new CopyOnWriteArrayList<>();
        CountDownLatch saved = new CountDownLatch(1);
        PeerConnectionClient.setOnSaveRecordCallBack(new RecordedAudioToFileController.OnSaveRecordCallBack() {
            @Override
            public void onStartSave(String filePath) {
                files.add(filePath);
            }

            @Override
            public void onEndSave() {
                saved.countDown();
            }
        });

        // The media context registers the recorder with the microphone; talking = the local track enabled.
        PeerConnectionClient client = new PeerConnectionClient(RuntimeEnvironment.getApplication(), null);
        MediaStream stream = client.createLocalAudioStream();
        // The peer connection needs an observer; NoObserver ignores every event.
        client.createPeerConnection(new NoObserver()).addStream(stream);
        AudioTrack microphone = stream.audioTracks.getFirst();
        microphone.setEnabled(true);
        // Polls at most 100 × 20 ms = 2 s until the reported volume reaches 1, so the one-second
        // wait below starts only once audio is reaching the recorder.
        for (int i = 0; i < 100 && RecordedAudioToFileController.getAudioVolumn() < 1; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(1000); // about 27 MP3 frames of the tone; the check below needs 13
        microphone.setEnabled(false);
        // await returns false after 5 s without onEndSave, which fails the test with this message.
        assertTrue("record not completed", saved.await(5, TimeUnit.SECONDS));

        // 10*log10 of the mean square of a sine: 20*log10(8000/sqrt(2)) = 75.05 dB.
        assertEquals(75.05, RecordedAudioToFileController.getAudioVolumn(), 0.5);
        assertEquals(1, files.size());
        File mp3 = new File(files.get(0));
        // The saved file must sit directly in the history record folder.
        assertEquals(new File(Constants.HISTORY_RECORD_FILE_PATH), mp3.getParentFile());
        LameDecoder decoder = new LameDecoder(mp3.getPath());
        // 4608 bytes hold 2304 16-bit samples, more than the 576 read from each frame.
        ByteBuffer frame = ByteBuffer.allocate(4608).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        int samples = 0;
        // 100 decode calls are more than the roughly 27 tone frames; any call that writes no
        // samples leaves the zeroed buffer and is skipped.
        for (int f = 0; f < 100; f++) {
            // Zeroing first means a short or empty decode counts as zeros, not as the previous
            // frame's samples.
            Arrays.fill(frame.array(), (byte) 0);
            decoder.decode(frame, true);
            // Whole frames of the tone (MPEG-2 at 16 kHz: 576 samples); ramps and silence are skipped.
            double frameSum = 0;
            int nonZero = 0;
            for (int i = 0; i < 576; i++) {
                short s = frame.getShort(2 * i);
                frameSum += (double) s * s;
                nonZero += s != 0 ? 1 : 0;
            }
            // A sine crosses zero only a few times per frame, so a full tone frame has nearly all
            // of its 576 samples non-zero (over 540, about 94%); f > 2 also drops the first three
            // frames.
            if (nonZero > 540 && f > 2) {
                sum += frameSum;
                samples += 576;
            }
        }
        decoder.close();
        // At least 10 whole frames (5760 samples) must qualify, so that the RMS does not rest on a
        // few frames.
        assertTrue("decoded only " + samples + " samples", samples >= 576 * 10);
        // The RMS, sqrt(sum / samples), must lie within 10% (800) of 5657, which leaves room for
        // MP3 loss.
        assertEquals(AMPLITUDE / Math.sqrt(2), Math.sqrt(sum / samples), AMPLITUDE * 0.1);
    }

    private static class NoObserver implements PeerConnection.Observer {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }
    }
}
