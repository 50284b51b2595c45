/*
 * Plays one sound at a time through a single shared instance. Each subscription to play stops
 * whatever is playing, then prepares and starts a new MediaPlayer for the PlayConfig. Completion,
 * error and stopPlay all go through release, which clears the shared player reference only when it
 * still points at that player.
 */
package com.ralvalor.poc.sdk.business.ringplay;

import android.media.MediaPlayer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Plays one sound at a time with MediaPlayer. play's Observable emits true once playback starts
 * and completes when it ends (never for a looping sound), or fails when the sound cannot be played;
 * stopPlay ends the current sound without a further signal.
 */
public class RxAudioPlayer {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile RxAudioPlayer instance;
    private MediaPlayer mediaPlayer;

    private RxAudioPlayer() {
    }

    public static RxAudioPlayer getInstance() {
        if (instance == null) {
            synchronized (RxAudioPlayer.class) {
                if (instance == null) {
                    instance = new RxAudioPlayer();
                }
            }
        }
        return instance;
    }

    public Observable<Boolean> play(final PlayConfig config) {
        // Cold: nothing plays until a subscription, and every subscription starts a new player.
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                // A new sound always replaces the current one; the replaced subscriber gets no
                // further signal.
                stopPlay();
                final MediaPlayer player = new MediaPlayer();
                mediaPlayer = player;
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // With looping set, playback never reaches completion, so onComplete only
                        // comes after a single play.
                        release(player);
                        emitter.onComplete();
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        release(player);
                        emitter.tryOnError(new IllegalStateException("MediaPlayer error " + what + "/" + extra));
                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });
                try {
                    player.setAudioStreamType(config.streamType);
                    player.setDataSource(config.context, config.uri);
                    player.setLooping(config.looping);
                    // A synchronous prepare, so playback can start immediately; any failure in
                    // these steps releases the player and fails the Observable.
                    player.prepare();
                    player.start();
                } catch (Exception e) {
                    release(player);
                    emitter.tryOnError(e);
                    return;
                }
                // Emitted once, only after start succeeds.
                emitter.onNext(true);
            }
        });
    }

    public synchronized void stopPlay() {
        if (mediaPlayer != null) {
            release(mediaPlayer);
        }
    }

    private synchronized void release(MediaPlayer player) {
        // The check keeps a release of an older player from clearing a newer one stored by a later
        // play.
        if (mediaPlayer == player) {
            mediaPlayer = null;
        }
        try {
            // isPlaying throws IllegalStateException on a player in an error state; it is ignored
            // so release still runs.
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (IllegalStateException ignored) {
        }
        player.release();
    }
}
