/*
 * Checks RingPlayer, obtained through getInstance for the application, against Robolectric's
 * shadow audio manager, vibrator and media players. setUp gives every media source a 1000 ms
 * duration and records each MediaPlayer created, so ringing means the newest player is in the
 * STARTED state. The incoming ring is followed through ringer-mode changes sent by broadcast, and
 * busy and error prompts are checked through toasts. tearDown releases the player after each test.
 */
package com.ralvalor.poc.sdk.business.ringplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingPlayerTest {
    /**
     * Every MediaPlayer created, in creation order; counting them shows whether a ring made a new
     * one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private AudioManager audio;
    private Vibrator vibrator;
    private RingPlayer ring;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GlobalContext.setContext(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        ring = RingPlayer.getInstance(app);
    }

    @After
    public void tearDown() {
        ring.release();
    }

    private boolean ringing() {
        // Ringing means at least one player exists and the newest one is STARTED; older players
        // are ignored.
        return !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /**
     * Sets the mode, sends the broadcast the ring reacts to, then idles the main looper so the
     * receiver runs before the asserts.
     */
    private void changeRingerMode(int mode) {
        audio.setRingerMode(mode);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingRingFollowsRingerMode() {
        // In normal mode the ring loops its sound and vibrates.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ring.playIncomingRing(false, false);
        assertTrue(ringing());
        assertTrue(players.get(0).isLooping());
        assertTrue(shadowOf(vibrator).isVibrating());

        // Silent stops both, vibrate keeps only the vibration, and going back to normal restarts
        // the sound.
        changeRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(ringing());
        assertFalse(shadowOf(vibrator).isVibrating());

        changeRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertFalse(ringing());
        assertTrue(shadowOf(vibrator).isVibrating());

        changeRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertTrue(ringing());

        ring.stopRing();
        assertFalse(ringing());
        assertFalse(shadowOf(vibrator).isVibrating());
        // Counted so the next two rings can prove that no new player is created.
        int played = players.size();

        // The mode is set without a broadcast, since the ring reads it when it starts: in vibrate
        // mode it only vibrates, and in silent mode it does neither.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ring.playIncomingRing(false, false);
        assertEquals(played, players.size());
        assertTrue(shadowOf(vibrator).isVibrating());
        ring.stopRing();

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ring.playIncomingRing(false, false);
        assertEquals(played, players.size());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void busyAndErrorPrompts() {
        ring.playBusyRing();
        assertEquals(app.getString(R.string.poc_user_is_calling), ShadowToast.getTextOfLatestToast());
        // An empty message shows no toast, so the count stays at the busy prompt's one.
        ring.playErrorRing("");
        assertEquals(1, ShadowToast.shownToastCount());
        ring.playErrorRing("network error");
        assertEquals("network error", ShadowToast.getTextOfLatestToast());
    }
}
