package com.ralvalor.poc.sdk.ui.history;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.sdk.config.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plays one history voice message at a time: the file is downloaded from the message's URL into
 * Constants.HISTORY_RECORD_DOWNLOAD_PATH unless it is already there, then played with MediaPlayer.
 * Callbacks arrive on the main thread; releasePlay ends the current download or playback silently.
 */
public class HistoryVoicePlayer {
    private static final String TAG = "HistoryVoicePlayer";
    private static volatile HistoryVoicePlayer instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private POCHistoryMessage message;
    private PlayVoiceCallBack callBack;
    private MediaPlayer mediaPlayer;
    private Call downloadCall;

    public interface PlayVoiceCallBack {
        void onPlayFailed();

        void onPlayStart();

        void onPlayStop();
    }

    private HistoryVoicePlayer() {
    }

    public static HistoryVoicePlayer getInstance() {
        if (instance == null) {
            synchronized (HistoryVoicePlayer.class) {
                if (instance == null) {
                    instance = new HistoryVoicePlayer();
                }
            }
        }
        return instance;
    }

    public void startPlay(POCHistoryMessage msg, PlayVoiceCallBack playCallBack) {
        releasePlay();
        message = msg;
        callBack = playCallBack;
        String url = msg.getFileUrl();
        if (TextUtils.isEmpty(url)) {
            failed();
            return;
        }
        String name = Uri.parse(url).getLastPathSegment();
        File file = new File(Constants.HISTORY_RECORD_DOWNLOAD_PATH, TextUtils.isEmpty(name) ? String.valueOf(url.hashCode()) : name);
        if (file.length() > 0) {
            play(file);
        } else {
            download(url, file);
        }
    }

    private void download(String url, final File file) {
        final Call call;
        try {
            call = client.newCall(new Request.Builder().url(url).build());
        } catch (IllegalArgumentException e) {
            LogUtils.ELog(TAG, "bad voice url: " + url);
            failed();
            return;
        }
        downloadCall = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                LogUtils.ELog(TAG, "download failed: " + e);
                downloaded(call, null);
            }

            @Override
            public void onResponse(Call c, Response response) {
                File tmp = new File(file.getPath() + ".part");
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code());
                    }
                    file.getParentFile().mkdirs();
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                    if (!tmp.renameTo(file)) {
                        throw new IOException("cannot write " + file);
                    }
                    downloaded(call, file);
                } catch (IOException e) {
                    LogUtils.ELog(TAG, "download failed: " + e);
                    tmp.delete();
                    downloaded(call, null);
                }
            }
        });
    }

    private void downloaded(final Call call, final File file) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A download that releasePlay or a newer startPlay replaced is dropped.
                if (call != downloadCall) {
                    return;
                }
                downloadCall = null;
                if (file == null) {
                    failed();
                } else {
                    play(file);
                }
            }
        });
    }

    private void play(File file) {
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        try {
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    PlayVoiceCallBack cb = callBack;
                    releasePlay();
                    resetMessage();
                    if (cb != null) {
                        cb.onPlayStop();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtils.ELog(TAG, "play error: " + what + "/" + extra);
                    failed();
                    return true;
                }
            });
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            LogUtils.ELog(TAG, "play failed: " + e);
            failed();
            return;
        }
        if (callBack != null) {
            callBack.onPlayStart();
        }
    }

    private void failed() {
        PlayVoiceCallBack cb = callBack;
        releasePlay();
        resetMessage();
        if (cb != null) {
            cb.onPlayFailed();
        }
    }

    public POCHistoryMessage getMessage() {
        return message;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean isDownloading() {
        return downloadCall != null;
    }

    /**
     * Cancels a running download and stops and frees the player; no callback follows.
     */
    public void releasePlay() {
        callBack = null;
        if (downloadCall != null) {
            downloadCall.cancel();
            downloadCall = null;
        }
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException e) {
                LogUtils.ELog(TAG, "stop: " + e);
            }
            player.release();
        }
    }

    public void resetMessage() {
        message = null;
    }
}
