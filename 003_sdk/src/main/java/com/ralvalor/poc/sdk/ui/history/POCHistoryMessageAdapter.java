/*
 * Lists recorded voice messages in a RecyclerView. Each row is drawn as the signed-in user's
 * bubble or as another member's bubble, depending on whether the message owner matches the cached
 * account, and as an unsupported notice when either account is empty. Binding a row wires click
 * listeners that hand the item to the shared HistoryVoicePlayer and drive the row icon's frame
 * animation through the player's callbacks. Adapter-wide state links the calls: upSelectIndex
 * remembers the last tapped row so it can be redrawn, drawAnim holds the animation now running,
 * and upMessageTime carries the previous item's timestamp from setData into
 * computeMessageTimeInterval, so it must be set first.
 */
package com.ralvalor.poc.sdk.ui.history;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.ralvalor.poc.common.utils.DisplayUtil;
import com.ralvalor.poc.common.utils.StringUtils;
import com.ralvalor.poc.common.utils.ToastUtils;
import com.ralvalor.poc.sdk.R;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.db.entity.User;
import com.ralvalor.poc.sdk.proxy.POCUiKitProxyImpl;
import com.ralvalor.poc.sdk.utils.GlideUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class POCHistoryMessageAdapter extends RecyclerArrayAdapter<POCHistoryMessage> {
    /**
     * Two minutes in milliseconds (120,000); a gap up to and including this keeps a row's time
     * label hidden.
     */
    private static final int MAX_MESSAGE_TIME_INTERVAL = 2*60*1000;

    private Map<String,POCMemberInfo> mCacheUserinfoMap = null;
    private User  mCacheUserinfo = null;

    /**
     * Adapter position of the last row whose voice was tapped, -1 until the first tap.
     */
    private int                 upSelectIndex 	= -1;
    /**
     * Animation of the row now playing; only one reference is kept, so starting another play
     * replaces it.
     */
    private AnimationDrawable   drawAnim;
    /**
     * Creation time of the item before the one being bound, written by setData and read by
     * computeMessageTimeInterval.
     */
    private String upMessageTime;


    public POCHistoryMessageAdapter(Context context) {
        super(context);
        //获取缓存信息
        mCacheUserinfoMap = POCUiKitProxyImpl.getInstance().getUserInfosCache();
        // A null user yields an empty account in setData, which sends every row to the unsupported
        // notice.
        mCacheUserinfo = POCUiKitProxyImpl.getInstance().getUserInfo();

    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(parent);
    }

    @Override
    public void OnBindViewHolder(BaseViewHolder holder, int position) {
        // Super binds the data through setData first; the listeners below capture this position,
        // so a tap plays the item that was here at bind time.
        super.OnBindViewHolder(holder, position);
        if(holder instanceof MessageViewHolder){
            ((MessageViewHolder) holder).mMineVoiceLayout.setOnClickListener(v -> {
                // Stops the previous animation and resets the previous row before the new play
                // begins.
                restoreVoice(position);
                // The player reports back through three callbacks; each one changes the icon of
                // the holder captured when the listener was set.
                HistoryVoicePlayer.getInstance().startPlay(getAllData().get(position), new HistoryVoicePlayer.PlayVoiceCallBack() {
                    @Override
                    public void onPlayFailed() {
                        ToastUtils.showToast("播放失败");
                        stopAnim();
                        ((MessageViewHolder) holder).mMineVoice.setBackground(getContext().getDrawable(R.drawable.poc_anim_history_record_voice_white));
                    }

                    @Override
                    public void onPlayStart() {
                        // The icon's background must be an AnimationDrawable; it is kept in
                        // drawAnim so stopAnim or a later tap can halt it.
                        drawAnim = (AnimationDrawable) ((MessageViewHolder) holder).mMineVoice.getBackground();
                        drawAnim.start();
                    }

                    @Override
                    public void onPlayStop() {
                        // Stopping and then assigning the drawable again gives the icon a fresh
                        // animation resting on its first frame.
                        stopAnim();
                        ((MessageViewHolder) holder).mMineVoice.setBackground(getContext().getDrawable(R.drawable.poc_anim_history_record_voice_white));
                    }
                });
            });
            ((MessageViewHolder) holder).mOtherVoiceLayout.setOnClickListener(v -> {
                // Same flow as the own-message bubble, but restoring the blue drawable instead of
                // the white one.
                restoreVoice(position);
                HistoryVoicePlayer.getInstance().startPlay(getAllData().get(position), new HistoryVoicePlayer.PlayVoiceCallBack() {
                    @Override
                    public void onPlayFailed() {
                        stopAnim();
                        ToastUtils.showToast("播放异常");
                        ((MessageViewHolder) holder).mOtherVoice.setBackground(getContext().getDrawable(R.drawable.poc_anim_history_record_voice_blue));
                    }

                    @Override
                    public void onPlayStart() {
                        drawAnim = (AnimationDrawable) ((MessageViewHolder) holder).mOtherVoice.getBackground();
                        drawAnim.start();
                    }

                    @Override
                    public void onPlayStop() {
                        stopAnim();
                        ((MessageViewHolder) holder).mOtherVoice.setBackground(getContext().getDrawable(R.drawable.poc_anim_history_record_voice_blue));

                    }
                });
            });
        }
    }

    private void restoreVoice(int position) {
        // While a download is in progress the tap leaves all state as it is, so upSelectIndex
        // keeps pointing at the earlier row.
        if(!HistoryVoicePlayer.getInstance().isDownloading()){
            stopAnim();
            // The last selected row (none while -1) is redrawn, so its voice icon resets.
            if(position != upSelectIndex && upSelectIndex >= 0){
                notifyItemChanged(upSelectIndex);
            }
            upSelectIndex = position;
        }
    }

    /**
     * Binds one row: the single layout holds own, other and unsupported sections, and setData
     * shows exactly one of them and hides the rest.
     */
    public class MessageViewHolder extends BaseViewHolder<POCHistoryMessage>
    {

        RelativeLayout mMineLayout = $(R.id.rl_mine);
        ImageView mMineIcon = $(R.id.iv_mine_message_icon);
        TextView mMineTime = $(R.id.tv_mine_message_time);
        TextView mMineName = $(R.id.tv_mine_name);
        RelativeLayout mMineVoiceLayout = $(R.id.rl_mine_voice_bg);
        ImageView mMineVoice = $(R.id.iv_mine_voice);

        ImageView mOtherIcon = $(R.id.iv_other_message_icon);
        RelativeLayout mOtherLayout = $(R.id.rl_other);
        TextView mOtherTime = $(R.id.tv_other_message_time);
        TextView mOtherName = $(R.id.tv_other_name);
        RelativeLayout mOtherVoiceLayout = $(R.id.rl_other_voice_bg);
        ImageView mOtherVoice = $(R.id.iv_other_voice);
        TextView mNotSupportLayout = $(R.id.tv_not_support);
        TextView mTime = $(R.id.iv_interval_time);

        public MessageViewHolder(ViewGroup parent) {
            super(parent, R.layout.poc_item_history_message);
        }

        @Override
        public void setData(POCHistoryMessage historyMessage) {

            //获取当前item的上一条数据
            POCHistoryMessage upData = getItem(getDataPosition() > 0 ? getDataPosition()-1 : getDataPosition());

            // The first row compares with itself, giving a zero gap; its label is still forced
            // visible by the position check below.
            upMessageTime = upData.getCreateTime();

            String userNumber = mCacheUserinfo != null ? mCacheUserinfo.getAccount() : "";
            String messageNumber = historyMessage.owner;

            //账号信息缺失时显示不支持提示
            if(StringUtils.isEmpty(messageNumber) || StringUtils.isEmpty(userNumber)){
                mNotSupportLayout.setVisibility(View.VISIBLE);
                mOtherLayout.setVisibility(View.GONE);
                mMineLayout.setVisibility(View.GONE);
                // A recycled row's time label would otherwise stay above the unsupported text.
                mTime.setVisibility(View.GONE);
            }else{
                //处理时间
                mTime.setText(formatTime(historyMessage.createTime));
                // Shown when the gap to the previous message exceeds two minutes or this is the
                // first row; after 10:00:00, a message at 10:01:30 hides the label and one at
                // 10:03:00 shows it.
                mTime.setVisibility(computeMessageTimeInterval(historyMessage.createTime) || getDataPosition() == 0 ? View.VISIBLE : View.GONE);

                //处理自己
                if(userNumber.equals(messageNumber)){
                    mOtherLayout.setVisibility(View.GONE);
                    mNotSupportLayout.setVisibility(View.GONE);
                    mMineLayout.setVisibility(View.VISIBLE);

                    // Falls back to the raw account when the member cache has no entry for it.
                    mMineName.setText(transation(messageNumber) == null ? messageNumber:transation(messageNumber).getName());

                    int voiceTime = computeVoiceTime(historyMessage);

                    mMineTime.setText(String.format(getContext().getString(R.string.poc_history_record_format_time),voiceTime+""));

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mMineVoiceLayout.getLayoutParams();
                    // Own bubbles get this exact width, while other members' bubbles only get it
                    // as a minimum width.
                    layoutParams.width = computeLayoutWidth(voiceTime);
                    mMineVoiceLayout.setLayoutParams(layoutParams);

                    // An empty URL is passed when the member is not cached.
                    GlideUtils.setImageUseNetWithCircle(getContext(), transation(messageNumber) == null ? "":transation(messageNumber).getIcon(),mMineIcon);

                }else{//处理他人

                    mMineLayout.setVisibility(View.GONE);
                    mNotSupportLayout.setVisibility(View.GONE);
                    mOtherLayout.setVisibility(View.VISIBLE);

                    mOtherName.setText(transation(messageNumber) == null ? messageNumber:transation(messageNumber).getName());

                    int voiceTime = computeVoiceTime(historyMessage);

                    mOtherTime.setText(String.format(getContext().getString(R.string.poc_history_record_format_time),voiceTime+""));

                    mOtherVoiceLayout.setMinimumWidth(computeLayoutWidth(voiceTime));

                    GlideUtils.setImageUseNetWithCircle(getContext(),transation(messageNumber) == null ? "":transation(messageNumber).getIcon(),mOtherIcon);

                }
            }
        }
    }

    /**
     * Treats the file size string as a duration in milliseconds and adds one second after integer
     * division: "3500" gives 3 + 1 = 4, and "3000" also gives 4. A non-numeric value throws
     * NumberFormatException.
     */
    private int computeVoiceTime(POCHistoryMessage historyMessage) {
        return Integer.valueOf(historyMessage.getFileSize()) / 1000 + 1;
    }

    /**
     * Base width is 64 dp plus a per-second amount whose rate drops for longer clips, then
     * converted to pixels: 4 s gives 64 + 12 = 76 dp, 15 s gives 64 + 30 = 94 dp, and 30 s gives
     * 64 + 15 = 79 dp.
     */
    private int computeLayoutWidth(int voiceTime){
        int voiceLayoutWidth = 64;
        if(voiceTime < 10){
            voiceLayoutWidth += voiceTime * 3;
        }else if (voiceTime < 20){
            voiceLayoutWidth += voiceTime * 2;
        }else{
            voiceLayoutWidth += voiceTime / 2;
        }
        return DisplayUtil.dip2px(getContext(), voiceLayoutWidth);
    }

    /**
     * 比较当前消息与上一条消息的时间差是否大于两分钟
     */
    private boolean computeMessageTimeInterval(String messageTime) {

        SimpleDateFormat sourceSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        boolean interval = false;

        try {
            // If either string fails to parse, the exception is logged and the result stays false,
            // hiding the label.
            Date currDate = sourceSdf.parse(messageTime);
            Date upDate = sourceSdf.parse(upMessageTime);
            long diffTime = currDate.getTime() - upDate.getTime();
            // A gap equal to the limit counts as within it, so messages exactly 120,000 ms apart
            // give false.
            if(diffTime <= MAX_MESSAGE_TIME_INTERVAL){
                interval = false;
            }else{
                interval = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return interval;
    }

    /**
     * Resolves an account to its cached member info, or null when there is no cache or no entry;
     * setData calls it once for the null check and again to read the field.
     */
    private POCMemberInfo transation(String number){
        if(mCacheUserinfoMap == null) return null;
        return mCacheUserinfoMap.get(number);
    }

    /**
     *
     * @param sourceTime  yyyy-MM-dd HH:mm:ss
     * @return        HH:mm|昨天 HH:mm|yyyy年MM月dd日 HH:mm
     */
    private String formatTime(String sourceTime) {
        SimpleDateFormat sourceSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat resultSdf = new SimpleDateFormat("HH:mm");

        String result = "";
        try {
            // The result is the day prefix plus HH:mm, so a message from today at 09:05 gives
            // "09:05"; an unparsable string is returned unchanged.
            Date messageDate = sourceSdf.parse(sourceTime);
            String appendTime = getAppendTime(messageDate);
            String format = resultSdf.format(messageDate);
            result = appendTime + format;
        } catch (ParseException e) {
            e.printStackTrace();
            result = sourceTime;
        }
        return result;
    }

    private String getAppendTime(Date messageDate) throws ParseException {

        String appendTime = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String format = dateFormat.format(messageDate);

        // Formatting to a date-only string and parsing it back drops the time of day, leaving
        // midnight of each day so the two can be compared as whole days.
        Date messageResult = dateFormat.parse(format);

        Date phoneDate = new Date();

        String phoneDateStr = dateFormat.format(phoneDate);

        Date phoneResultDate = dateFormat.parse(phoneDateStr);

        // A zero difference means the same day and adds no prefix. A message from the previous
        // calendar day lies 86,400,000 ms earlier at midnight and gets "昨天 "; older ones get the
        // full year-month-day prefix.
        if((phoneResultDate.getTime() - messageResult.getTime()) == 0){
            appendTime = "";
        }else if(phoneResultDate.getTime() - messageResult.getTime() <= 24 * 60 * 60 * 1000){
            appendTime = "昨天 ";
        }else{
            SimpleDateFormat resultSdf = new SimpleDateFormat("yyyy年MM月dd日");
            appendTime = resultSdf.format(messageResult) + " ";
        }

        return appendTime;
    }
    /**
     * Called by restoreVoice and the player callbacks; clearing drawAnim makes a later call do
     * nothing until onPlayStart sets it again.
     */
    public void stopAnim() {
        if (drawAnim != null && drawAnim.isRunning()) {
            drawAnim.stop();
        }
        drawAnim = null;
    }
}
