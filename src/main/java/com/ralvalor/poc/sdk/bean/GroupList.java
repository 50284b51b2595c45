/*
 * Holds a server's group list as plain data objects with getters and setters. The outer object
 * wraps a list of group records, and each record carries its members as a list of member records.
 * The one piece of logic maps the server's group-type text onto the SDK's numeric group types.
 * Every field is a reference that starts null and no setter checks its value, so readers must
 * allow any field to be unset.
 */
package com.ralvalor.poc.sdk.bean;

import android.support.annotation.Keep;

import com.ralvalor.poc.sdk.config.GroupConfig;

import java.util.List;

/**
 * A server's list of talk groups. POCGroupProxy.generateDBGroupEntity turns one GroupData record
 * into a DBGroupEntity.
 */
@Keep
public class GroupList {
    /**
     * Null until set; an empty list and a missing list are different states that callers must
     * handle separately.
     */
    private List<GroupData> data;

    public List<GroupData> getData() {
        return data;
    }

    public void setData(List<GroupData> data) {
        this.data = data;
    }

    @Keep
    public static class GroupData {
        /**
         * Every field is text as received, including the invite limit and the password flag;
         * nothing here parses them into numbers or booleans.
         */
        private String groupUri;
        private String displayName;
        private String owner;
        private String groupType;
        private String maxInviteMembersCount;
        private String isPassword;
        private String password;
        /**
         * Member records of the group, or null when none were given.
         */
        private List<GroupMember> talkGroupMembers;

        /**
         * The server numbers group types 1 (fixed), 2 (common) and 3 (temporary); the SDK stores
         * GroupConfig's 0, 1 and 2. A missing or unknown type is a fixed group, the entity's
         * default.
         */
        public int transGroupType(String groupType) {
            // Reads only its argument, not this record's groupType field. The literal is the
            // receiver, so a null argument is safe. For example "2" gives GROUP_TYPE_COMMON, "3"
            // gives GROUP_TYPE_TEMP, and "1", null, "" or "4" all fall through to
            // GROUP_TYPE_FIXED.
            if ("2".equals(groupType)) {
                return GroupConfig.GROUP_TYPE_COMMON;
            }
            if ("3".equals(groupType)) {
                return GroupConfig.GROUP_TYPE_TEMP;
            }
            return GroupConfig.GROUP_TYPE_FIXED;
        }

        public String getGroupUri() {
            return groupUri;
        }

        public void setGroupUri(String groupUri) {
            this.groupUri = groupUri;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getOwner() {
            return owner;
        }

        public void setOwner(String owner) {
            this.owner = owner;
        }

        public String getGroupType() {
            return groupType;
        }

        public void setGroupType(String groupType) {
            this.groupType = groupType;
        }

        public String getMaxInviteMembersCount() {
            return maxInviteMembersCount;
        }

        public void setMaxInviteMembersCount(String maxInviteMembersCount) {
            this.maxInviteMembersCount = maxInviteMembersCount;
        }

        public String getIsPassword() {
            return isPassword;
        }

        public void setIsPassword(String isPassword) {
            this.isPassword = isPassword;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public List<GroupMember> getTalkGroupMembers() {
            return talkGroupMembers;
        }

        public void setTalkGroupMembers(List<GroupMember> talkGroupMembers) {
            this.talkGroupMembers = talkGroupMembers;
        }
    }

    @Keep
    public static class GroupMember {
        /**
         * Four strings with no checks; any of them may be null if the server omits it.
         */
        private String member;
        private String account;
        private String name;
        private String icon;

        public String getMember() {
            return member;
        }

        public void setMember(String member) {
            this.member = member;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }
}
