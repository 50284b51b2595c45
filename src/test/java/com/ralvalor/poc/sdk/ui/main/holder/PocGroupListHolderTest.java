/*
 * Checks how PocGroupListHolder draws channel rows and reports clicks. A helper builds
 * DBGroupEntity rows, each with three members. A RecyclerArrayAdapter hands them to holders inside
 * a RecyclerView in a Robolectric activity. Once the main looper is idled, the bound rows are read
 * back for name, status text and colour, member count, PTT icon visibility and audio icon. A click
 * on one row's audio switch must reach the listener with that row's position.
 */
package com.ralvalor.poc.sdk.ui.main.holder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.ralvalor.poc.sdk.POCClient;
import com.ralvalor.poc.sdk.R;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PocGroupListHolderTest {

    /**
     * Builds a channel from the given name, status, online count, silence flag and PTT flag. The
     * member list always holds the three accounts a, b and c, which POCClient encodes into the
     * member-id string, so every row's total is 3.
     */
    private static DBGroupEntity group(String name, int status, int online, int silence, int ptt) {
        List<POCMemberInfo> members = new ArrayList<>();
        for (String account : new String[]{"a", "b", "c"}) {
            POCMemberInfo m = new POCMemberInfo();
            m.setAccount(account);
            members.add(m);
        }
        DBGroupEntity e = new DBGroupEntity();
        e.setRoomName(name);
        e.setStatus(status);
        e.setOnLineCount(online);
        e.setIsSilence(silence);
        e.setIsPttKey(ptt);
        e.setMemeberIds(POCClient.getInstance().generateListString(members));
        return e;
    }

    @Test
    public void rowsShowChannelStateAndReportClicks() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Holds the last view id and adapter position that the listener reported; it is an array
        // so the lambda can write to it.
        final int[] clicked = {0, -1};
        final PocGroupListHolder.onViewClickListener listener = (viewId, position) -> {
            clicked[0] = viewId;
            clicked[1] = position;
        };
        RecyclerArrayAdapter<DBGroupEntity> adapter = new RecyclerArrayAdapter<DBGroupEntity>(activity) {
            @Override
            public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
                return new PocGroupListHolder(parent, listener);
            }
        };
        // Status 2 with a speaker name is the talking row. The other two rows share status 1 and
        // differ only in online count, silence flag and PTT flag.
        DBGroupEntity speaking = group("Talk", 2, 2, 0, 0);
        speaking.setSpeakerUserName("Zhang San");
        adapter.addAll(Arrays.asList(group("Free", 1, 5, 0, 1), group("Gone", 1, 0, 1, 0), speaking));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView lay out and bind all three rows, so
        // findViewHolderForAdapterPosition finds their holders.
        shadowOf(Looper.getMainLooper()).idle();

        View free = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Free", text(free, R.id.tv_group_name));
        assertEquals(activity.getString(R.string.poc_channel_free), text(free, R.id.tv_member_status));
        assertEquals(activity.getColor(R.color.common_poc_green), ((TextView) free.findViewById(R.id.tv_member_status)).getCurrentTextColor());
        // Online count 5 with three members is expected to show 3 / 3, so the shown online figure
        // never goes above the member total.
        assertTrue(text(free, R.id.tv_member_count).endsWith(" 3 / 3"));
        assertEquals(View.VISIBLE, free.findViewById(R.id.iv_ptt_view).getVisibility());
        assertEquals(R.mipmap.poc_audio_on, shadowOf(free.findViewById(R.id.iv_audio_switch).getBackground()).getCreatedFromResId());

        View gone = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(activity.getString(R.string.poc_channel_hanup), text(gone, R.id.tv_member_status));
        assertEquals(activity.getColor(R.color.common_poc_red), ((TextView) gone.findViewById(R.id.tv_member_status)).getCurrentTextColor());
        // Online count 0 shows 0 / 3. Silence 1 gives the audio-off icon, and PTT 0 hides the PTT
        // view.
        assertTrue(text(gone, R.id.tv_member_count).endsWith(" 0 / 3"));
        assertEquals(View.GONE, gone.findViewById(R.id.iv_ptt_view).getVisibility());
        assertEquals(R.mipmap.poc_audio_off, shadowOf(gone.findViewById(R.id.iv_audio_switch).getBackground()).getCreatedFromResId());

        View talk = list.findViewHolderForAdapterPosition(2).itemView;
        // The speaker name "Zhang San" is cut to its first three characters plus "...", followed
        // by two spaces and the fixed speaking text.
        assertEquals("Zha...  正在讲话", text(talk, R.id.tv_member_status));
        assertTrue(text(talk, R.id.tv_member_count).endsWith(" 2 / 3"));

        // Clicking the audio switch on the second row must report that view's id and adapter
        // position 1.
        gone.findViewById(R.id.rl_audio_switch).performClick();
        assertEquals(R.id.rl_audio_switch, clicked[0]);
        assertEquals(1, clicked[1]);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
