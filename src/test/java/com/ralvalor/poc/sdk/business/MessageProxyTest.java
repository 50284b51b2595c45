/*
 * Checks the Intents that MessageProxy broadcasts on a Robolectric application: each must use the
 * action com.ralvalor.poc.service and be restricted to the app's own package. The test reads the
 * latest one from the shadow application's record of broadcasts. sendUserChanged is driven by a
 * table that maps each result code to the group event type and user behaviour expected in its
 * extras. sendUserIncomeOrLeave and generateGroupEvent are checked for single fields.
 */
package com.ralvalor.poc.sdk.business;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralvalor.poc.sdk.event.GroupEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageProxyTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads only the last recorded broadcast, so each send must be checked before the next; with
     * nothing sent, get(-1) throws.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("com.ralvalor.poc.service", intent.getAction());
        assertEquals(app.getPackageName(), intent.getPackage());
        return intent;
    }

    @Test
    public void sendUserChangedMapsResultCodeToEventTypeAndBehavior() {
        // {server code, group_event_type, room_user_behavior}
        int[][] table = {{9000, 0, 9000}, {9003, 1, 1}, {9005, 1, 0}, {9007, 0, 0}, {9014, 2, 0},
                {9015, 1, 0}, {9100, 0, 9000}, {9102, 0, 9000}, {9200, 0, 9200}, {1234, 0, 0}};
        for (int[] row : table) {
            MessageProxy.sendUserChanged(app, "r1", List.of("u1", "u2"), row[0]);
            Intent intent = lastBroadcast();
            assertEquals(1010, intent.getIntExtra("flag", -1));
            assertEquals("r1", intent.getStringExtra(MessageProxy.ROOM_ID));
            // The member list travels as a JSON array string.
            assertEquals("[\"u1\",\"u2\"]", intent.getStringExtra("member_info"));
            assertEquals("code " + row[0], row[1], intent.getIntExtra(MessageProxy.GROUP_EVENT_TYPE, -1));
            assertEquals("code " + row[0], row[2], intent.getIntExtra("room_user_behavior", -1));
        }
    }

    @Test
    public void userIncomeOrLeaveIsJoinOnlyFor9003() {
        MessageProxy.sendUserIncomeOrLeave(app, "r1", "u1", 9003);
        Intent intent = lastBroadcast();
        assertEquals(1015, intent.getIntExtra("flag", -1));
        assertEquals("u1", intent.getStringExtra("member_info"));
        assertEquals(1, intent.getIntExtra("room_user_behavior", -1));
        // Any code other than 9003, here 9999, gives behaviour 0.
        MessageProxy.sendUserIncomeOrLeave(app, "r1", "u1", 9999);
        assertEquals(0, lastBroadcast().getIntExtra("room_user_behavior", -1));

        // The second argument comes back as the position and 3004 as the event type.
        GroupEvent event = MessageProxy.generateGroupEvent(9000, 2, "r1", 3004, "u1", null);
        assertEquals(2, event.getPosition());
        assertEquals(3004, event.getEventTyep());
    }
}
