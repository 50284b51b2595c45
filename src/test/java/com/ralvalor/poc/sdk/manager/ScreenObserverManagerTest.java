/*
 * Checks that ScreenObserverManager turns screen-off, screen-on and user-present broadcasts into
 * calls on its registered listener. Broadcasts sent through the application reach receivers only
 * when the main looper is idled, so each send is followed by idle(). In the expected list, each
 * register call adds one "on" (the first and fifth entries). The broadcasts add off, on, present
 * and then off, and the screen-on sent after unregister adds nothing.
 */
package com.ralvalor.poc.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenObserverManagerTest {

    @Test
    public void screenBroadcastsReachTheListener() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> seen = new ArrayList<>();
        ScreenObserverManager.OnScreenStateUpdateListener listener = new ScreenObserverManager.OnScreenStateUpdateListener() {
            public void onScreenOn() { seen.add("on"); }
            public void onScreenOff() { seen.add("off"); }
            public void onUserPresent() { seen.add("present"); }
        };
        ScreenObserverManager manager = new ScreenObserverManager(app);
        manager.register(listener);
        for (String action : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
            // Idling after each send delivers the broadcasts one at a time, in the order sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Registering again keeps one receiver: each broadcast arrives once.
        manager.register(listener);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        manager.unregister(listener);
        // Sent after unregister, so it must not show up in seen.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("on", "off", "on", "present", "on", "off"), seen);
    }
}
