package com.ralvalor.poc.sdk.business.webrtc.apprtc;

import android.content.Context;

import com.ralvalor.poc.common.utils.LogUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.voiceengine.WebRtcAudioRecord;

/**
 * The media context of one gateway connection: the peer connection factory, the microphone's audio
 * source, and the recorder that turns what the microphone hears while the user talks into MP3
 * files (RecordedAudioToFileController, registered with the audio device).
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";

    private static volatile RecordedAudioToFileController.OnSaveRecordCallBack saveRecordCallBack;

    /**
     * Settings of a media context. A talk group sends and receives audio only, with the engine's
     * defaults, so there is nothing to set; the rooms pass null.
     */
    public static class PeerConnectionParameters {
    }

    private final PeerConnectionFactory factory;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final RecordedAudioToFileController recordedAudioToFileController;
    private AudioSource audioSource;
    private int streamCount;

    public PeerConnectionClient(Context context, PeerConnectionParameters parameters) {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(context.getApplicationContext()).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        recordedAudioToFileController = new RecordedAudioToFileController(executor,
                new RecordedAudioToFileController.OnSaveRecordCallBack() {
                    @Override
                    public void onStartSave(String filePath) {
                        RecordedAudioToFileController.OnSaveRecordCallBack callBack = saveRecordCallBack;
                        if (callBack != null) {
                            callBack.onStartSave(filePath);
                        }
                    }

                    @Override
                    public void onEndSave() {
                        RecordedAudioToFileController.OnSaveRecordCallBack callBack = saveRecordCallBack;
                        if (callBack != null) {
                            callBack.onEndSave();
                        }
                    }
                });
        recordedAudioToFileController.start();
        WebRtcAudioRecord.setOnAudioSamplesReady(recordedAudioToFileController);
        LogUtils.DLog(TAG, "media context created");
    }

    /**
     * Where the records of every media context go: onStartSave with the new MP3 file's path when
     * the user starts talking, onEndSave once the file is complete. May be set at any time.
     */
    public static void setOnSaveRecordCallBack(RecordedAudioToFileController.OnSaveRecordCallBack callBack) {
        saveRecordCallBack = callBack;
    }

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        return factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(), observer);
    }

    /**
     * A local stream with a microphone track, disabled until the user takes the floor.
     */
    public synchronized MediaStream createLocalAudioStream() {
        if (audioSource == null) {
            audioSource = factory.createAudioSource(new MediaConstraints());
        }
        MediaStream stream = factory.createLocalMediaStream("ARDAMS" + (streamCount++));
        AudioTrack track = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        track.setEnabled(false);
        stream.addTrack(track);
        return stream;
    }
}
