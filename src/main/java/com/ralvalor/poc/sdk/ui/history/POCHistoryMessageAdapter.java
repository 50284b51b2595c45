/*
 * Renders a RecyclerView list of recorded voice messages, laying out each row as the local user's
 * bubble, another member's bubble, or an "unsupported" notice when either the message owner or the
 * cached local account is empty. Playback goes through the HistoryVoicePlayer singleton, whose
 * current message is what both the click handlers and setData compare file URLs against.
 * Adapter-wide fields (drawAnim, ivLastSelected, upSelectIndex, isMyself) carry the one playing
 * animation and the last highlighted icon across rows, so a tap on any row first restores the
 * previous row's icon. A row's time label shows on the first row or when more than two minutes
 * separate it from the previous message.
 */
package com.ralvalor.poc.sdk.ui.history;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter;
import com.ralvalor.poc.common.utils.DisplayUtil;
import com.ralvalor.poc.common.utils.LogUtils;
import com.ralvalor.poc.common.utils.PreferenceHelper;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class POCHistoryMessageAdapter extends RecyclerArrayAdapter<POCHistoryMessage> {

    /**
     * Read once in the constructor; when it is null every row takes the unsupported branch because
     * the user account becomes an empty string.
     */
    private User mCacheUserinfo = null; //本地保存的用户信息
    /**
     * 1000 * 60 * 2 = 120000 ms.
     */
    private static final int MAX_MESSAGE_TIME_INTERVAL = 1000 * 60 * 2;//两条消息超过两分钟后存在时间间隔提示
    /**
     * Previous row's createTime, written by setData immediately before computeMessageTimeInterval
     * reads it, so it only means anything during that one setData call.
     */
    private String upMessageTime;
    /**
     * Position of the last tapped bubble; restoreVoice resets the old icon only when the new tap
     * is at a different position.
     */
    private int upSelectIndex = -1;
    /**
     * Icon view animated by the latest onPlayStart, cleared to null on stop or failure so
     * resetVoiceState then does nothing.
     */
    private ImageView ivLastSelected = null;
    /**
     * Side of the playback last started by a tap; set after startPlay returns, so the next tap's
     * restoreVoice uses it to pick the white or blue static icon.
     */
    private boolean isMyself;
    /**
     * Single animation shared by all rows; replacing it without stopping it would leave the old
     * row still animating.
     */
    private AnimationDrawable drawAnim;
    private AppCompatActivity appCompatActivity;
    /**
     * Position whose playback most recently reached onPlayStart.
     */
    private int currentPlayPosition = -1;
    /**
     * Keyed by account; if the list holds one account twice, the later entry overwrites the
     * earlier.
     */
    private Map<String, POCMemberInfo> pocMemberInfoMap = new HashMap<>();

    /**
     * The member list must be non-null, since the for-each loop dereferences it.
     */
    public POCHistoryMessageAdapter(AppCompatActivity activity, Context context, List<POCMemberInfo> pocMemberInfoList) {
        super(context);
        this.appCompatActivity = activity;

        mCacheUserinfo = POCUiKitProxyImpl.getInstance().getUserInfo();

        for (POCMemberInfo pocMemberInfo : pocMemberInfoList) {
            pocMemberInfoMap.put(pocMemberInfo.getAccount(), pocMemberInfo);
        }
    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        // Only one view type exists, so viewType is ignored and every row inflates the same layout
        // holding both sides.
        return new MessageViewHolder(parent);
    }

    @Override
    public void OnBindViewHolder(final BaseViewHolder holder, final int position) {
        // Base binding runs first; the listeners below are then reattached on every bind and
        // capture this bind's position.
        super.OnBindViewHolder(holder, position);
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).mMineVoiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the current animation and restores the previously highlighted icon
                    // before deciding whether to play.
                    restoreVoice(isMyself, position);
                    POCHistoryMessage curMessage = HistoryVoicePlayer.getInstance().getMessage();
                    // Tapping the row whose file the player already holds acts as a toggle:
                    // playback stops and nothing new starts.
                    if (curMessage != null && curMessage.getFileUrl().equals(getAllData().get(position).getFileUrl())) {
                        stopMineAnim((MessageViewHolder) holder, position);
                        return;
                    }
                    // Releases the player and clears its message so startPlay begins from an empty
                    // state.
                    stopAllAnim();

                    HistoryVoicePlayer.getInstance().startPlay(getAllData().get(position), new HistoryVoicePlayer.PlayVoiceCallBack() {
                        @Override
                        public void onPlayFailed() {
                            ToastUtils.showToast("播放失败");
                            stopAnim();
                            ivLastSelected = null;
                        }

                        @Override
                        public void onPlayStart() {
                            currentPlayPosition = position;
                            ((MessageViewHolder) holder).mMineVoice.setBackground(getContext().getDrawable(R.drawable.poc_anim_history_record_voice_white));
                            drawAnim = (AnimationDrawable) ((MessageViewHolder) holder).mMineVoice.getBackground();
                            drawAnim.start();
                            ivLastSelected = ((MessageViewHolder) holder).mMineVoice;
                        }

                        @Override
                        public void onPlayStop() {
                            stopMineAnim((MessageViewHolder) holder, position);
                            ivLastSelected = null;
                        }
                    });
                    // Recorded after starting, so this value is the one the following tap passes
                    // into restoreVoice.
                    isMyself = true;
                }
            });

            ((MessageViewHolder) holder).mOtherVoiceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreVoice(isMyself, position);
                    POCHistoryMessage curMessage = HistoryVoicePlayer.getInstance().getMessage();
                    if (curMessage != null && curMessage.getFileUrl().equals(getAllData().get(position).getFileUrl())) {
                        stopOtherAnim((MessageViewHolder) holder, position);
                        return;
                    }
                    stopAllAnim();

                    HistoryVoicePlayer.getInstance().startPlay(getAllData().get(position), new HistoryVoicePlayer.PlayVoiceCallBack() {
                        @Override
                        public void onPlayFailed() {
                            // Stopping first releases the player and resets the icon; the next
                            // lines then show the toast and set the static blue icon again.
                            stopOtherAnim((MessageViewHolder) holder, position);

                            ToastUtils.showToast("播放失败");
                            ((MessageViewHolder) holder).mOtherVoice.setBackground(getContext().getDrawable(R.drawable.poc_history_record_voice_blue_3));
                            ivLastSelected = null;
                        }

                        @Override
                        public void onPlayStart() {
                            currentPlayPosition = position;
                            ((MessageViewHolder) holder).mOtherVoice.setBackground(getContext().getDrawable(R.drawable.poc_anim_history_record_voice_blue));
                            drawAnim = (AnimationDrawable) ((MessageViewHolder) holder).mOtherVoice.getBackground();
                            drawAnim.start();
                            ivLastSelected = ((MessageViewHolder) holder).mOtherVoice;
                        }

                        @Override
                        public void onPlayStop() {
                            stopOtherAnim((MessageViewHolder) holder, position);
                            ivLastSelected = null;
                        }
                    });
                    isMyself = false;
                }
            });
        }
    }

    /**
     * Despite the name, this stops only the player (release, then clear its message); the running
     * drawable is stopped by stopAnim.
     */
    private void stopAllAnim() {
        HistoryVoicePlayer.getInstance().releasePlay();
        HistoryVoicePlayer.getInstance().resetMessage();
    }

    /**
     * Stops the animation, puts back the static white icon and releases the player, leaving no
     * message loaded.
     */
    private void stopMineAnim(MessageViewHolder holder, int position) {
        stopAnim();
        holder.mMineVoice.setBackground(getContext().getDrawable(R.drawable.poc_history_record_voice_white_3));
        HistoryVoicePlayer.getInstance().releasePlay();
        HistoryVoicePlayer.getInstance().resetMessage();
    }

    private void stopOtherAnim(MessageViewHolder holder, int position) {
        stopAnim();
        holder.mOtherVoice.setBackground(getContext().getDrawable(R.drawable.poc_history_record_voice_blue_3));
        HistoryVoicePlayer.getInstance().releasePlay();
        HistoryVoicePlayer.getInstance().resetMessage();
    }

    /**
     * While the player is downloading, taps change neither the animation nor the selection.
     * Example: tap row 3 then row 5 with nothing downloading; upSelectIndex is 3, so row 3's icon
     * is reset and upSelectIndex becomes 5.
     */
    private void restoreVoice(boolean isMyself, int position) {
        if (!HistoryVoicePlayer.getInstance().isDownloading()) {
            stopAnim();
            if (position != upSelectIndex) {
                resetVoiceState(isMyself, ivLastSelected);
            }
            upSelectIndex = position;
        }
    }

    /**
     * Chooses white for the local user's bubble and blue for others; a null view means nothing is
     * highlighted.
     */
    private void resetVoiceState(boolean isMyself, ImageView iv) {
        if (iv == null) {
            return;
        }
        if (isMyself) {
            iv.setBackground(getContext().getDrawable(R.drawable.poc_history_record_voice_white_3));
        } else {
            iv.setBackground(getContext().getDrawable(R.drawable.poc_history_record_voice_blue_3));
        }
    }

    /**
     * Stops only the animation, not the player, and returns the message still loaded, or null when
     * nothing is playing.
     */
    private POCHistoryMessage stopOtherPlay() {
        if (HistoryVoicePlayer.getInstance().isPlaying()) {
            stopAnim();
            return HistoryVoicePlayer.getInstance().getMessage();
        }
        return null;
    }

    public class MessageViewHolder extends BaseViewHolder<POCHistoryMessage> {
        /**
         * Field initializers run after the BaseViewHolder constructor has inflated the layout, so
         * $ can already find these views.
         */
        ImageView mMineIcon = $(R.id.iv_mine_message_icon);
        TextView mMineTime, mMineName;
        ImageView mMineVoice;
        ImageView mOtherVoice, mOtherIcon;
        RelativeLayout mMineVoiceLayout;
        RelativeLayout mMineLayout = $(R.id.rl_mine);
        RelativeLayout mOtherVoiceLayout;
        RelativeLayout mOtherLayout;
        TextView mOtherName;
        TextView mNotSupportLayout;

        TextView mOtherTime, mTime;

        public MessageViewHolder(ViewGroup group) {
            super(group, R.layout.poc_item_history_message);
            mMineTime = $(R.id.tv_mine_message_time);
            mMineName = $(R.id.tv_mine_name);
            mMineVoiceLayout = $(R.id.rl_mine_voice_bg);
            mMineVoice = $(R.id.iv_mine_voice);
            mOtherIcon = $(R.id.iv_other_message_icon);
            mOtherLayout = $(R.id.rl_other);
            mOtherTime = $(R.id.tv_other_message_time);
            mOtherName = $(R.id.tv_other_name);
            mOtherVoiceLayout = $(R.id.rl_other_voice_bg);
            mOtherVoice = $(R.id.iv_other_voice);
            mNotSupportLayout = $(R.id.tv_not_support);
            mTime = $(R.id.iv_interval_time);
        }

        @Override
        public void setData(POCHistoryMessage message) {
            // Index of the previous row, or the row itself at index 0, where the equal times make
            // the interval false and the position check below shows the label.
            int lastPosition = getDataPosition() > 0 ? getDataPosition() - 1 : getDataPosition();
            upMessageTime = getItem(lastPosition).getCreateTime();
            final String userAccount = mCacheUserinfo != null ? mCacheUserinfo.getAccount() : "";
            final String messageAccount = message.owner;

            // Such rows hide both bubbles and return before any player or member lookup.
            if (StringUtils.isEmpty(messageAccount) || StringUtils.isEmpty(userAccount)) { //老版本消息
                mNotSupportLayout.setVisibility(View.VISIBLE);
                mOtherLayout.setVisibility(View.GONE);
                mMineLayout.setVisibility(View.GONE);
                // A recycled row's time label would otherwise stay above the unsupported text.
                mTime.setVisibility(View.GONE);
                return;
            }

            //时间
            mTime.setText(formatTime(message.createTime));
            // Example: previous 10:00:00, current 10:02:01 gives 121000 ms > 120000, label
            // visible; current 10:02:00 gives exactly 120000, hidden.
            mTime.setVisibility(computeMessageTimeInterval(message.createTime) || getDataPosition() == 0 ? View.VISIBLE : View.GONE);

            if (userAccount.equals(messageAccount)) { //自己消息
                mOtherLayout.setVisibility(View.GONE);
                mNotSupportLayout.setVisibility(View.GONE);
                mMineLayout.setVisibility(View.VISIBLE);

                POCMemberInfo pocMemberInfo = transation(messageAccount);
                mMineName.setText(pocMemberInfo == null ? messageAccount : pocMemberInfo.getName());

                POCHistoryMessage current = HistoryVoicePlayer.getInstance().getMessage();
                // A recycled view loses its animation, so rebinding the row the player holds
                // restarts it here and makes this view's drawable the shared drawAnim.
                if (current != null && current.getFileUrl().equals(message.getFileUrl())) {
                    if (drawAnim != null && drawAnim.isRunning()) {
                        drawAnim.stop();
                    }
                    mMineVoice.setBackground(getContext().getDrawable(R.drawable.poc_anim_history_record_voice_white));
                    drawAnim = (AnimationDrawable) mMineVoice.getBackground();
                    drawAnim.start();
                } else {
                    mMineVoice.setBackground(getContext().getDrawable(R.drawable.poc_history_record_voice_white_3));
                }

                // Label is capped at 60 seconds; the width cap is applied separately inside
                // computeLayoutWidth.
                int timeLength = computeVoiceTime(message);
                mMineTime.setText(String.format(getContext().getString(R.string.poc_history_record_format_time), (timeLength > 60 ? 60 : timeLength) + ""));
                ViewGroup.LayoutParams layoutParams = mMineVoiceLayout.getLayoutParams();
                ((RelativeLayout.LayoutParams) layoutParams).width = computeLayoutWidth(timeLength);
                mMineVoiceLayout.setLayoutParams(layoutParams);

                GlideUtils.setImageUseNetWithCircle(getContext(), (pocMemberInfo == null ? "" : GlideUtils.checkImagePath(pocMemberInfo.getIcon())), mMineIcon);
                mMineIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        POCMemberInfo mineInfo = new POCMemberInfo();
                        // The local user's details come from stored preferences for account and
                        // name, with only the icon taken from the member map.
                        String account = PreferenceHelper.getString("login_account", "");
                        mineInfo.setAccount(account);
                        mineInfo.setIcon(pocMemberInfo == null ? "" : pocMemberInfo.getIcon());
                        mineInfo.setName(PreferenceHelper.getString("pref_key_userinfo_name", ""));
                        POCUiKitProxyImpl.getInstance().notigyUserDetailsClick(appCompatActivity, mineInfo);
                    }
                });
            } else {
                mMineLayout.setVisibility(View.GONE);
                mNotSupportLayout.setVisibility(View.GONE);
                mOtherLayout.setVisibility(View.VISIBLE);
                POCMemberInfo pocMemberInfo = transation(messageAccount);
                mOtherName.setText(pocMemberInfo == null ? messageAccount : pocMemberInfo.getName());

                int timeLength = computeVoiceTime(message);
                mOtherTime.setText(String.format(getContext().getString(R.string.poc_history_record_format_time), (timeLength > 60 ? 60 : timeLength) + ""));
                ViewGroup.LayoutParams layoutParams = mOtherVoiceLayout.getLayoutParams();
                ((RelativeLayout.LayoutParams) layoutParams).width = computeLayoutWidth(timeLength);
                mOtherVoiceLayout.setLayoutParams(layoutParams);

                GlideUtils.setImageUseNetWithCircle(getContext(), pocMemberInfo == null ? "" : GlideUtils.checkImagePath(pocMemberInfo.getIcon()), mOtherIcon);
                mOtherIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        POCMemberInfo memberInfo = new POCMemberInfo();
                        memberInfo.setAccount(messageAccount);
                        // Unlike the local branch, the icon passed on here is already run through
                        // checkImagePath.
                        memberInfo.setIcon(pocMemberInfo == null ? "" : GlideUtils.checkImagePath(pocMemberInfo.getIcon()));
                        memberInfo.setName(pocMemberInfo == null ? messageAccount : pocMemberInfo.getName());
                        POCUiKitProxyImpl.getInstance().notigyUserDetailsClick(appCompatActivity, memberInfo);
                    }
                });
                POCHistoryMessage current = HistoryVoicePlayer.getInstance().getMessage();
                if (current != null && current.getFileUrl().equals(message.getFileUrl())) {
                    if (drawAnim != null && drawAnim.isRunning()) {
                        drawAnim.stop();
                    }

                    mOtherVoice.setBackground(getContext().getDrawable(R.drawable.poc_anim_history_record_voice_blue));
                    drawAnim = (AnimationDrawable) mOtherVoice.getBackground();
                    drawAnim.start();
                    LogUtils.DLog("wwq", " start anim ");
                } else {
                    mOtherVoice.setBackground(getContext().getDrawable(R.drawable.poc_history_record_voice_blue_3));
                }
            }
        }
    }

    /**
     * Parses the getFileSize string as an integer, divides by 1000 and adds 1: "3500" gives 4 and
     * "0" gives 1; a non-numeric string throws NumberFormatException.
     */
    private int computeVoiceTime(POCHistoryMessage message) {
        return Integer.valueOf(message.getFileSize()) / 1000 + 1;
    }

    /**
     * Clamps the duration to at most 60 and turns 0 into 1, then adds 64dp to that share of 40% of
     * the screen width.
     */
    private int computeLayoutWidth(int time) {
        time = time > 60 ? 60 : time;
        if (time == 0) {
            time = 1;
        }

        int screenWidth = (int) (DisplayUtil.getScreenWidth(getContext()) * 0.4f);
        // Example: 1080 px screen and 30 s gives 432 / 60 * 30 = 216 px, plus 64dp in pixels (192
        // px if that is its conversion) for 408 px.
        return (int) (DisplayUtil.dip2px(getContext(), 64) + (screenWidth / 60f) * time);
    }

    /**
     * Nulling the field makes the isRunning checks elsewhere skip until a new animation is
     * assigned.
     */
    public void stopAnim() {
        if (drawAnim != null && drawAnim.isRunning()) {
            drawAnim.stop();
        }
        drawAnim = null;
    }

    /**
     * 计算两条消息时间间隔>2分钟时显示时间
     *
     * @param currMsgTime 当前消息的时间
     * @return true:显示时间 false:不显示时间
     */
    private boolean computeMessageTimeInterval(String currMsgTime) {
        // A parse failure returns false, so the label then depends only on the first-row check.
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

        try {
            Date currMsgDate = sourceFormat.parse(currMsgTime);
            Date upMsgDate = sourceFormat.parse(upMessageTime);

            long diffTime = currMsgDate.getTime() - upMsgDate.getTime();
            if (diffTime <= MAX_MESSAGE_TIME_INTERVAL) {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null for unknown accounts; callers then show the raw account as the name and load an
     * empty icon path.
     */
    private POCMemberInfo transation(String messageAccount) {
        if (pocMemberInfoMap == null) {
            return null;
        }
        return pocMemberInfoMap.get(messageAccount);
    }

    /**
     * Produces the day prefix from getAppendTime followed by HH:mm; if parsing fails the original
     * string is returned unchanged.
     */
    private String formatTime(String sourceTime) {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        SimpleDateFormat destFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        try {
            Date date = sourceFormat.parse(sourceTime);
            String appendTime = getAppendTime(date);
            return appendTime + destFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sourceTime;
    }

    /**
     * Formatting then parsing with yyyy-MM-dd truncates both dates to midnight, so they differ by
     * whole days: 0 means today with no prefix, up to one day gives the yesterday prefix, and
     * anything older gives the full year-month-day prefix.
     */
    private String getAppendTime(Date messageDate) throws ParseException {
        String append = "";
        SimpleDateFormat msgDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String msgDateStr = msgDateFormat.format(messageDate);
        Date msgResultDate = msgDateFormat.parse(msgDateStr);

        //系统时间
        Date phoneDate = new Date();
        String phoneDateStr = msgDateFormat.format(phoneDate);
        Date phoneResultDate = msgDateFormat.parse(phoneDateStr);
        if (phoneResultDate.getTime() - msgResultDate.getTime() == 0) {
        } else if (phoneResultDate.getTime() - msgResultDate.getTime() <= (1000 * 60 * 60 * 24)) {
            append = "昨天 ";
        } else {
            SimpleDateFormat resultFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
            append = resultFormat.format(msgResultDate) + " ";
        }
        return append;
    }
}
