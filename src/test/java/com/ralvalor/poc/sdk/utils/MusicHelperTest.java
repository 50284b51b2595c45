/*
 * Drives MusicHelper against Robolectric's ShadowMediaPlayer and records each created player
 * through a create listener. The first test plays the ready-go tone, pauses it, resumes it and
 * expects one completion. It then disables the end-go tone and expects neither a new player nor a
 * completion. The second test installs a shadow whose stop throws in the error state and fires an
 * error on the first player. It expects that player to be released, so that the next play creates
 * a second player that does play.
 */
package com.ralvalor.poc.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The ready-go tone plays, pauses, resumes and reports completion; a disabled tone plays nothing. */
@RunWith(RobolectricTestRunner.class)
public class MusicHelperTest {

    /**
     * Moves the main looper's clock forward by ms, which runs the shadow player's scheduled events
     * such as preparation and completion.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tonesPlayPauseCompleteAndDisable() {
        // Every source reports a length of 400 ms with no preparation delay, so idling for 1000 ms
        // is more than enough for a play to finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        int[] completed = new int[2];
        MusicHelper helper = new MusicHelper(RuntimeEnvironment.getApplication());

        helper.playMusic(MusicHelper.TYPE_READY_GO, false).setCompleteListener(() -> completed[0]++);
        idle(100);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());

        helper.pauseMusic(MusicHelper.TYPE_READY_GO, false);
        // A paused player does not move forward, so the 400 ms tone still has not completed after
        // 1000 ms.
        idle(1000);
        assertFalse(players.get(0).isPlaying());
        assertEquals(0, completed[0]);

        // Playing the same type again resumes the existing player; the later check that there is
        // still one player confirms that no new player was created.
        helper.playMusic(MusicHelper.TYPE_READY_GO, false);
        idle(1000);
        assertEquals(1, completed[0]);

        // Once END_GO is disabled, playMusic still returns an object that accepts a listener, but
        // no player is created and the listener never fires.
        helper.disableMusic(MusicHelper.TYPE_END_GO);
        helper.playMusic(MusicHelper.TYPE_END_GO, false).setCompleteListener(() -> completed[1]++);
        idle(1000);
        assertEquals(1, players.size());
        assertEquals(0, completed[1]);
    }

    /** As on a device, stop() in the error state throws IllegalStateException. */
    @Implements(MediaPlayer.class)
    public static class StopThrowingInErrorShadow extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void _stop() {
            // Only the ERROR state throws here; every other state falls through to
            // ShadowMediaPlayer's normal stop.
            if (getState() == State.ERROR) {
                throw new IllegalStateException("stop() in ERROR");
            }
            super._stop();
        }
    }

    @Test
    @Config(shadows = StopThrowingInErrorShadow.class)
    public void anErrorWhilePreparingReleasesThePlayerSoTheTonePlaysAgain() {
        // The 50 ms preparation delay keeps the first player still preparing when the error is
        // fired at it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 50));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MusicHelper helper = new MusicHelper(RuntimeEnvironment.getApplication());

        helper.playMusic(MusicHelper.TYPE_READY_GO, false);
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // END means release() was called on the player that hit the error.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // After the error, a new play must create a fresh player, which is playing once 100 ms
        // have passed, beyond its 50 ms preparation.
        helper.playMusic(MusicHelper.TYPE_READY_GO, false);
        idle(100);
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());
    }
}
