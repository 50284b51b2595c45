/*
 * Binds one group entity to a list row: the audio on/off icon, PTT label visibility, group name, a
 * coloured status badge, and an HTML-styled online/total member count. The total comes from
 * parsing the member id string through POCClient, and the online count comes from the entity.
 * Before display, a zero online count forces the hang-up status, and that status is written back
 * to the entity. Clicks on the audio switch go to the listener with the view id and adapter
 * position.
 */
package com.ralvalor.poc.sdk.ui.main.holder;

import android.support.annotation.IdRes;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jude.easyrecyclerview.adapter.BaseViewHolder;
import com.ralvalor.poc.common.utils.StringUtils;
import com.ralvalor.poc.sdk.POCClient;
import com.ralvalor.poc.sdk.R;
import com.ralvalor.poc.sdk.bean.POCMemberInfo;
import com.ralvalor.poc.sdk.config.GroupConfig;
import com.ralvalor.poc.sdk.db.entity.DBGroupEntity;

import java.util.List;

/**
 * 组列表recyclerview的ViewHolder
 */
public class PocGroupListHolder extends BaseViewHolder<DBGroupEntity> {

    /**
     * Receives audio-switch clicks. It is set once in the constructor and used for every row this
     * holder binds.
     */
    private onViewClickListener mListener;
    //视图-群组名称
    private TextView tvGroupName;
    //视图-群成员状态
    private TextView tvMemberStatus;
    //视图-群组开关图标
    private ImageView ivAudioSwitch;
    //视图-成员人数
    private TextView tvMemberCount;
    //视图-群组头像
    private ImageView ivGroupAvatar;

    private TextView tvPttView;

    private LinearLayout itemRootView;


    //视图-群组开关按钮
    private RelativeLayout rlAudioSwitch;

    /**
     * Inflates the row layout through the base holder and caches the views by id with $.
     */
    public PocGroupListHolder(ViewGroup itemView, onViewClickListener listener) {
        super(itemView, R.layout.poc_fragment_group_list_item);
        mListener = listener;

        //初始化视图
        tvGroupName = $(R.id.tv_group_name);
        tvMemberStatus = $(R.id.tv_member_status);
        ivAudioSwitch = $(R.id.iv_audio_switch);
        tvMemberCount = $(R.id.tv_member_count);
        ivGroupAvatar = $(R.id.iv_group_avatar);
        rlAudioSwitch = $(R.id.rl_audio_switch);
        tvPttView = $(R.id.iv_ptt_view);
        itemRootView = $(R.id.rl_item_root);
    }

    @Override
    public void setData(DBGroupEntity data) {
        super.setData(data);
        // Each branch sets both alternatives, because a recycled row keeps whatever its previous
        // binding set.
        if (data.getIsSilence()) {
            ivAudioSwitch.setBackgroundResource(R.mipmap.poc_audio_off);
        } else {
            ivAudioSwitch.setBackgroundResource(R.mipmap.poc_audio_on);
        }
        if (data.getIsPttKey()){
            tvPttView.setVisibility(View.VISIBLE);
        }else{
            tvPttView.setVisibility(View.GONE);
        }

        ivGroupAvatar.setBackgroundResource(R.mipmap.poc_iv_temp_group_avatar);

        // Concatenating an empty string turns a null name into the text "null" instead of failing.
        tvGroupName.setText(StringUtils.generateContent(data.getRoomName()+""));

        //根据临时组状态，来更新视图
        //需要初始化一个对象来保存成员状态

        String memberStatus = "";
        int[] memberOnLineCount = new int[2];//0：组在线人数    1：组总人数

        String memeberIds = data.getMemeberIds();
        // A null parse result counts as zero members.
        List<POCMemberInfo> allCountList = POCClient.getInstance().generateStringToList(memeberIds);
        memberOnLineCount[0] = data.getOnLineCount();
        memberOnLineCount[1] = allCountList == null?0 : allCountList.size();

        String memberOnLineCountStatus = getContext().getResources().getString(R.string.poc_member_online_count_status);
        //如果在线人数不大于0，或者群组状态是关闭的，就将在线人数给置为0，状态置为关闭
        if (memberOnLineCount[0] <= 0 || data.getStatus() == GroupConfig.GROUP_HANGUP){
            memberOnLineCount[0] = 0;
            // Writes the hang-up status into the entity itself, so the change outlives this
            // binding.
            data.setStatus(GroupConfig.GROUP_HANGUP);
        }
        if (data.getStatus() == GroupConfig.GROUP_HANGUP) {
            tvMemberStatus.setText(R.string.poc_channel_hanup);
            itemRootView.setBackground(getContext().getDrawable(R.drawable.poc_list_select_off_bg));
            tvMemberStatus.setBackgroundResource(R.drawable.common_drawable_bg_red);
            tvMemberStatus.setTextColor(getContext().getResources().getColor(R.color.common_poc_red));
        } else if (data.getStatus() == GroupConfig.GROUP_FREE || data.getStatus() == 1005 || data.getStatus() == 1006 || data.getStatus() == GroupConfig.GROUP_FREE) {
            itemRootView.setBackground(getContext().getDrawable(R.drawable.poc_list_select_on_bg));
            tvMemberStatus.setText(R.string.poc_channel_free);
            tvMemberStatus.setBackgroundResource(R.drawable.common_drawable_bg_green);
            tvMemberStatus.setTextColor(getContext().getResources().getColor(R.color.common_poc_green));

        } else if (data.getStatus() == GroupConfig.GROUP_BUSY) {
            itemRootView.setBackground(getContext().getDrawable(R.drawable.poc_list_select_on_bg));
            if (!TextUtils.isEmpty(data.getSpeakerUserName())) {
                // A speaker name containing this marker is shown as the user talking on another
                // device. Other names go through StringUtils.splitDisplayName with 3 before the
                // "talking" suffix is added.
                if (data.getSpeakerUserName().contains("其他设备")) {
                    tvMemberStatus.setText("您正在其他设备讲话");
                } else {
                    tvMemberStatus.setText(StringUtils.splitDisplayName(3, data.getSpeakerUserName()) + "  正在讲话");
                }
            } else {
                // No speaker's name: a recycled row must not keep the last group's text.
                tvMemberStatus.setText("");
            }
            tvMemberStatus.setBackgroundResource(R.drawable.common_drawable_bg_green);
            tvMemberStatus.setTextColor(getContext().getResources().getColor(R.color.common_poc_green));
        }

        // The online count is capped at the total; for example, 5 online with 3 parsed members
        // shows 3 / 3.
        if(memberOnLineCount[0] > memberOnLineCount[1]){
            memberOnLineCount[0] = memberOnLineCount[1];
        }
        // With 2 online and 5 in total, the row shows the grey label, a bold green 2, and then a
        // grey "/ 5".
        memberStatus = "<font color='#808080'>" + memberOnLineCountStatus + "</font> <font color='#7eb606'><strong>" + memberOnLineCount[0] + "</strong></font> / <font color='#808080'>" + memberOnLineCount[1] + "</font>";

        tvMemberCount.setText(Html.fromHtml(memberStatus));

        // A new listener is set on every bind. getAdapterPosition is read at click time, so it
        // reflects the row's current position.
        rlAudioSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(v.getId(),getAdapterPosition());
            }
        });

    }

    /**
     * 监听接口
     */
    public interface onViewClickListener {
        /**
         * position is the holder's adapter position, which is -1 (RecyclerView.NO_POSITION) while
         * the row is being removed.
         */
        void onClick(@IdRes int viewId,int position);
    }
}
