/*
 * Checks two static POCGroupProxy helpers. The first turns a server group record into a
 * DBGroupEntity, whose member list is stored as a string that POCClient.generateStringToList must
 * read back. The second builds the create-room request map. The first test also covers a
 * case-sensitive password flag and an empty invite limit. The second shows that a device_imei
 * saved in the default shared preferences becomes the device number.
 */
package com.ralvalor.poc.sdk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.sdk.POCClient;
import com.ralvalor.poc.sdk.bean.GroupList;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.config.GroupConfig;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class POCGroupProxyTest {

    /**
     * The account is "acc-" plus the id, so the round trip can tell the account apart from the id.
     */
    private static GroupList.GroupMember member(String id, String name, String icon) {
        GroupList.GroupMember m = new GroupList.GroupMember();
        m.setMember(id);
        m.setAccount("acc-" + id);
        m.setName(name);
        m.setIcon(icon);
        return m;
    }

    @Test
    public void groupRecordBecomesEntityWithMemberListString() {
        GroupList.GroupData data = new GroupList.GroupData();
        data.setDisplayName("Team");
        data.setOwner("u1");
        data.setGroupType("2");
        // An empty limit must come out as 0 on the entity.
        data.setMaxInviteMembersCount("");
        // "Y" turns password mode on; the lower-case "y" set further down turns it off.
        data.setIsPassword("Y");
        data.setPassword("1234");
        data.setTalkGroupMembers(List.of(member("u1", "Ann", "http://x/a.png"), member("u2", "Bob", null)));

        DBGroupEntity entity = POCGroupProxy.generateDBGroupEntity("r9", "u1", data);

        assertEquals("Team", entity.getRoomName());
        assertTrue(entity.getChannelPwdMode());
        assertEquals("1234", entity.getChannelPwd());
        assertEquals(GroupConfig.GROUP_TYPE_COMMON, entity.getGroupType());
        assertEquals(0, entity.getMaxInviteMembersCount());
        // Reads the stored member string back. Each member gets the entity's room id and starts
        // offline, and a null icon comes back as the empty string.
        List<POCMemberInfo> members = POCClient.getInstance().generateStringToList(entity.getMemeberIds());
        assertEquals(2, members.size());
        POCMemberInfo second = members.get(1);
        assertEquals("u2", second.getId());
        assertEquals("acc-u2", second.getAccount());
        assertEquals("Bob", second.getName());
        assertEquals("r9", second.getRoomId());
        assertEquals("", second.getIcon());
        assertFalse(second.isOnLine());
        assertEquals("http://x/a.png", members.get(0).getIcon());
        // Names are also kept apart as a JSON object keyed by member id, in member order.
        assertEquals("{\"u1\":\"Ann\",\"u2\":\"Bob\"}", entity.getUserNames());

        data.setIsPassword("y");
        assertFalse(POCGroupProxy.generateDBGroupEntity("r9", "u2", data).getChannelPwdMode());
    }

    @Test
    public void createRoomDataPrefersTheStoredDeviceImei() {
        GlobalContext.setContext(RuntimeEnvironment.getApplication());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("device_imei", "imei-7").commit();
        // Group level and invite limit go in as numbers and come back as strings in the map.
        Map<String, String> map = POCGroupProxy.generateCreateRoomData("Team", 2, "u1,u2", 50);
        assertEquals("imei-7", map.get(POCGroupProxy.DEVNO));
        assertEquals("2", map.get(POCGroupProxy.GROUP_LEVEL));
        assertEquals("50", map.get(POCGroupProxy.MAXINVITE_MEMBERSCOUNT));
        // Talk time is not an argument; the map fills in 60 by itself.
        assertEquals("60", map.get(POCGroupProxy.MAX_TALKTIME));
        assertEquals("u1,u2", map.get(POCGroupProxy.MEMBERS));
    }
}
