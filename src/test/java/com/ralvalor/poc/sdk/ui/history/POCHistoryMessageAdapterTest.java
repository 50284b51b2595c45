/*
 * Checks that POCHistoryMessageAdapter lays out history rows, and plays a voice message when its
 * bubble is tapped. The test serves one small file from a local FileStoreServer and gives
 * ShadowMediaPlayer a 2500 ms duration for every source. It registers a user cache whose current
 * account is "me" and a click callback on the shared proxy, then builds four messages from JSON
 * and binds them in a RecyclerView. It checks own and other layouts, durations, bubble widths,
 * time separators, the unsupported row for an empty owner and the avatar click. It then checks
 * download and play, stopping on a second tap, and the failure toast for a missing file. tearDown
 * releases the shared player, resets its message and removes both callbacks before stopping the
 * store.
 */
package com.ralvalor.poc.sdk.ui.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralvalor.poc.common.utils.GlobalContext;
import com.ralvalor.poc.sdk.R;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.config.Constants;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;
import com.ralvalor.poc.sdk.db.entity.User;
import com.ralvalor.poc.sdk.proxy.IPOCUserCacheCallBack;
import com.ralvalor.poc.sdk.proxy.IPOCUserClickCallBack;
import com.ralvalor.poc.sdk.proxy.POCUiKitProxyImpl;
import com.ralvalor.poc.sdk.utils.IPHost;
import com.ralvalor.poc.stubs.fdfs.FileStoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class POCHistoryMessageAdapterTest {
    private FileStoreServer store;
    private IPOCUserCacheCallBack cache;
    private final List<POCMemberInfo> clicked = new ArrayList<>();
    private FragmentActivity clickedActivity;
    /**
     * Keeps the member and activity passed on an avatar click, for the checks after the click.
     */
    private final IPOCUserClickCallBack clicks = new IPOCUserClickCallBack() {
        public void onClickUserDetails(FragmentActivity activity, POCMemberInfo entity) { clickedActivity = activity; clicked.add(entity); }
        public void onClickConversionViewMenuClick(DBGroupEntity entity, String clientNum) { }
        public void onClickChannelInfoResult(boolean result) { }
        public void onClickConversionAddMembers(DBGroupEntity entity) { }
    };

    @After
    public void tearDown() {
        HistoryVoicePlayer.getInstance().releasePlay();
        HistoryVoicePlayer.getInstance().resetMessage();
        POCUiKitProxyImpl.getInstance().removeUserCacheCallBack(cache);
        POCUiKitProxyImpl.getInstance().removeUserClickCallBack(clicks);
        store.stop();
    }

    /**
     * Polls every 20 ms for up to 10 s, idling the main looper each time so results posted there
     * can run; an assertTrue fails once the time is up.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static POCMemberInfo member(String account, String name, String icon) {
        POCMemberInfo m = new POCMemberInfo();
        m.setAccount(account);
        m.setName(name);
        m.setIcon(icon);
        return m;
    }

    @Test
    public void rowsShowMessagesAndTapPlaysTheVoice() throws Exception {
        File dir = Files.createTempDirectory("store").toFile();
        // A name unique to this run, so the downloaded copy checked later can only come from this
        // run.
        String voice = "voice" + System.nanoTime() + ".mp3";
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(new File(dir, voice).toPath(), bytes);
        store = new FileStoreServer("app", "secret", dir);
        store.start(0);
        String base = "http://127.0.0.1:" + store.getPort() + "/";
        // Every source reports a 2500 ms duration and no preparation delay, so playback can start
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));

        // The app's manifest gives its activity a Theme.AppCompat theme.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup() creates it.
        controller.get().setTheme(R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        GlobalContext.setContext(activity);
        final User me = new User();
        me.setAccount("me");
        cache = new IPOCUserCacheCallBack() {
            public Map<String, POCMemberInfo> getUserInfosCache() { return new HashMap<>(); }
            public User getUserInfo() { return me; }
            public boolean isCanTalk() { return true; }
        };
        POCUiKitProxyImpl.getInstance().setUserCacheCallBack(cache);
        POCUiKitProxyImpl.getInstance().addUserClickCallBack(clicks);
        // Gson's fromJson on a string reads leniently, which lets this JSON use single quotes. The
        // second row has an unserved file; the last row has an empty owner.
        String json = "[{'owner':'me','fileUrl':'" + base + voice + "','fileSize':'2500','createTime':'2020-01-02 10:00:00'},"
                + "{'owner':'bob','fileUrl':'" + base + "missing.mp3','fileSize':'70000','createTime':'2020-01-02 10:01:00'},"
                + "{'owner':'bob','fileUrl':'" + base + "x.mp3','fileSize':'1000','createTime':'2020-01-02 10:05:00'},"
                + "{'owner':'','fileUrl':'" + base + "y.mp3','fileSize':'1000','createTime':'2020-01-02 10:06:00'}]";
        List<POCHistoryMessage> messages = new Gson().fromJson(json, new TypeToken<List<POCHistoryMessage>>() {}.getType());
        POCHistoryMessageAdapter adapter = new POCHistoryMessageAdapter(activity, activity,
                Arrays.asList(member("me", "Me", null), member("bob", "Bob", "/avatar/bob.png")));
        adapter.addAll(messages);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        View mine = list.findViewHolderForAdapterPosition(0).itemView;
        View other = list.findViewHolderForAdapterPosition(1).itemView;
        View later = list.findViewHolderForAdapterPosition(2).itemView;
        View old = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals(View.VISIBLE, mine.findViewById(R.id.rl_mine).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.rl_other).getVisibility());
        assertEquals("Me", text(mine, R.id.tv_mine_name));
        // The expected texts show the duration taken from fileSize: 2500 gives 3 and 70000 gives
        // 60.
        assertEquals(activity.getString(R.string.poc_history_record_format_time, "3"), text(mine, R.id.tv_mine_message_time));
        // The first row shows a time separator. The second row, one minute later, hides it, and
        // the third, four minutes after the second, shows it.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.iv_interval_time).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.rl_other).getVisibility());
        assertEquals("Bob", text(other, R.id.tv_other_name));
        assertEquals(activity.getString(R.string.poc_history_record_format_time, "60"), text(other, R.id.tv_other_message_time));
        // The longer message gets the wider bubble.
        assertTrue(other.findViewById(R.id.rl_other_voice_bg).getLayoutParams().width
                > mine.findViewById(R.id.rl_mine_voice_bg).getLayoutParams().width);
        assertEquals(View.GONE, other.findViewById(R.id.iv_interval_time).getVisibility());
        assertEquals(View.VISIBLE, later.findViewById(R.id.iv_interval_time).getVisibility());
        assertTrue(text(later, R.id.iv_interval_time).endsWith("10:05"));
        // An empty owner gives the not-supported row, with both message layouts hidden.
        assertEquals(View.VISIBLE, old.findViewById(R.id.tv_not_support).getVisibility());
        assertEquals("暂不支持该消息", text(old, R.id.tv_not_support));
        assertEquals(View.GONE, old.findViewById(R.id.rl_mine).getVisibility());
        assertEquals(View.GONE, old.findViewById(R.id.rl_other).getVisibility());
        // The avatar's relative path is made absolute on the MIS server.
        other.findViewById(R.id.iv_other_message_icon).performClick();
        // The icon's leading slash is dropped when it is joined to the MIS server address.
        assertEquals(IPHost.getMisServer() + "avatar/bob.png", clicked.get(0).getIcon());
        assertSame(activity, clickedActivity);

        HistoryVoicePlayer player = HistoryVoicePlayer.getInstance();
        ImageView mineVoice = mine.findViewById(R.id.iv_mine_voice);
        mine.findViewById(R.id.rl_mine_voice_bg).performClick();
        // The tap downloads the file before playing it; await idles the looper until the player
        // reports playing.
        await(player::isPlaying);
        // The downloaded copy must match the served bytes exactly.
        assertArrayEquals(bytes, Files.readAllBytes(new File(Constants.HISTORY_RECORD_DOWNLOAD_PATH, voice).toPath()));
        assertTrue(((AnimationDrawable) mineVoice.getBackground()).isRunning());

        // A second tap on the playing row stops playback, clears the current message and replaces
        // the animation background.
        mine.findViewById(R.id.rl_mine_voice_bg).performClick();
        assertFalse(player.isPlaying());
        assertNull(player.getMessage());
        assertFalse(mineVoice.getBackground() instanceof AnimationDrawable);

        // This row's file is not on the store, so the tap ends in the failure toast, with
        // downloading ended and no current message.
        other.findViewById(R.id.rl_other_voice_bg).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("播放失败", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isDownloading());
        assertNull(player.getMessage());
    }

    /**
     * Reads the text of a TextView in the given row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
