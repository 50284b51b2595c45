/*
 * Checks that the POCUiKitProxyImpl singleton routes each call to the callbacks registered for it,
 * and gives defaults once they are removed. Room events go to room callbacks, server requests to
 * the request callback, getters to the user cache and member info callbacks, and log messages to
 * the log callback. Each callback records its call in calls as text, in order. The instance is
 * shared across tests, so tearDown removes the room and request callbacks and clears the log
 * callback, and the getter test removes its own callbacks in a finally block.
 */
package com.ralvalor.poc.sdk.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvalor.poc.common.callback.ILogCallBack;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.db.entity.User;
import com.ralvalor.poc.sdk.event.POCSelfLeaveEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class POCUiKitProxyImplTest {

    /**
     * A shared instance: callbacks added here stay registered until removed.
     */
    private final POCUiKitProxyImpl proxy = POCUiKitProxyImpl.getInstance();
    private final List<String> calls = new ArrayList<>();

    /**
     * Extending the abstract callback lets the test override only the self-leave event.
     */
    private final IPOCRoomEventCallBack room = new IPOCAbstractRoomEventCallBack() {
        @Override
        public void onSelfLeaveRoomCallBack(POCSelfLeaveEvent event) {
            calls.add("leave|" + event.getRoomId());
        }
    };
    private final IPOCRequestCallBack request = new IPOCRequestCallBack() {
        @Override
        public void onDoDeleteServerRoom(String roomId) {
            calls.add("delete|" + roomId);
        }

        @Override
        public void onDoRemoveMembersFromRoom(String roomId, String removeId) {
            calls.add("remove|" + roomId + "|" + removeId);
        }
    };

    @After
    public void tearDown() {
        proxy.removeRoomEventCallBack(room);
        proxy.removeRequestCallBack(request);
        proxy.setLogCallBack(null);
    }

    @Test
    public void eachCallReachesOnlyItsOwnKindUntilRemoved() {
        proxy.addRoomEventCallBack(room);
        // Added twice, yet the expected list has one leave entry, so a duplicate add must not
        // double delivery.
        proxy.addRoomEventCallBack(room);
        proxy.setRequestCallBack(request);

        proxy.notifySelfLeave(new POCSelfLeaveEvent("r1"));
        proxy.doDeleteServerRoom("r2");
        proxy.doRemoveMembersFromRoom("r3", "u1,u2");
        assertEquals(List.of("leave|r1", "delete|r2", "remove|r3|u1,u2"), calls);

        calls.clear();
        proxy.removeRequestCallBack(request);
        // With the request callback removed, the delete adds nothing, while the room callback
        // still gets the leave event.
        proxy.doDeleteServerRoom("r2");
        proxy.notifySelfLeave(new POCSelfLeaveEvent("r4"));
        assertEquals(List.of("leave|r4"), calls);
    }

    @Test
    public void gettersAreAnsweredByTheInjectedCallbacks() {
        final User user = new User();
        final Map<String, POCMemberInfo> cache = Collections.singletonMap("a", new POCMemberInfo());
        IPOCUserCacheCallBack userCache = new IPOCUserCacheCallBack() {
            public Map<String, POCMemberInfo> getUserInfosCache() {
                return cache;
            }

            public User getUserInfo() {
                return user;
            }

            public boolean isCanTalk() {
                return true;
            }
        };
        // Returns one member per id, in the order given, so index 1 must be m2.
        IPOCMemberInfoCallBack memberInfo = members -> {
            List<POCMemberInfo> list = new ArrayList<>();
            for (String id : members) {
                POCMemberInfo info = new POCMemberInfo();
                info.setId(id);
                list.add(info);
            }
            return list;
        };
        proxy.setUserCacheCallBack(userCache);
        proxy.setMemberInfoCallBack(memberInfo);
        try {
            assertSame(user, proxy.getUserInfo());
            assertSame(cache, proxy.getUserInfosCache());
            assertTrue(proxy.isCanTalk());
            assertEquals("m2", proxy.getPOCGroupUserInfos(new String[]{"m1", "m2"}).get(1).getId());
        } finally {
            proxy.removeUserCacheCallBack(userCache);
            proxy.removeMemberInfoCallBack(memberInfo);
        }
        // With the callbacks removed, the getters give null, false and an empty list.
        assertNull(proxy.getUserInfo());
        assertFalse(proxy.isCanTalk());
        assertTrue(proxy.getPOCGroupUserInfos(new String[]{"m1"}).isEmpty());
    }

    @Test
    public void onLogMessageReachesTheLogCallBack() {
        proxy.setLogCallBack((type, tag, msg) -> calls.add(type + "|" + tag + "|" + msg));
        // The expected entry shows LOG_TYPE_A passed on as the text Assert, with tag and message
        // unchanged.
        proxy.onLogMessage(ILogCallBack.LOG_TYPE_A, "T2", "a");
        assertEquals(List.of("Assert|T2|a"), calls);
    }
}
