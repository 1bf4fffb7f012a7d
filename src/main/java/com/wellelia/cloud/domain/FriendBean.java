/*
 * Models the friend-list reply in two layers: the FriendBean wrapper holds FriendList, and
 * FriendList holds the code and the FriendData entries. FriendData can also cross Android
 * component boundaries as a Parcelable. Its Parcel constructor and writeToParcel must handle the
 * fifteen strings in the same order. Every field, including the "0"/"1" flags, is text, so flags
 * are compared as strings.
 */
package com.wellelia.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The account's friend list as the cloud returns it: {"Friend": {"code": .., "data": [..]}}.
 */
public class FriendBean {

    /**
     * The field name matches the reply's top-level "Friend" key, so renaming it would leave this
     * null after parsing.
     */
    public FriendList Friend;

    public static class FriendList {
        /**
         * The outcome code of the list request, kept apart from the entries themselves.
         */
        public int code;
        /**
         * Null when the reply carries no "data" key, so check it before iterating; an empty list
         * means no friends.
         */
        public List<FriendData> data;
    }

    /**
     * One friend: id and accout (phone number) of the account, nick_name its own name, fname the
     * name this user gave it, session_user its chat user name, letter the index letter of the
     * list, and "0"/"1" flags.
     */
    public static class FriendData implements Parcelable {
        /**
         * All fields are text, even the id and the flags, so compare them with equals
         * ("1".equals(is_online)) and not as numbers.
         */
        private String id;
        private String accout;
        private String nick_name;
        private String fname;
        private String avatar;
        private String sex;
        private String signature;
        private String remarks;
        private String letter;
        private String group_id;
        private String session_user;
        private String is_online;
        private String is_stealth;
        private String isblacklist;
        private String is_forbidden;

        /**
         * Leaves every field null until the setters or a parser fill it.
         */
        public FriendData() {
        }

        /**
         * Parcel reads are positional: each readString here takes the next value writeToParcel
         * wrote. A field added, removed or moved in one method must change in the other at the
         * same place, or every later field shifts by one.
         */
        protected FriendData(Parcel in) {
            id = in.readString();
            accout = in.readString();
            nick_name = in.readString();
            fname = in.readString();
            avatar = in.readString();
            sex = in.readString();
            signature = in.readString();
            remarks = in.readString();
            letter = in.readString();
            group_id = in.readString();
            session_user = in.readString();
            is_online = in.readString();
            is_stealth = in.readString();
            isblacklist = in.readString();
            is_forbidden = in.readString();
        }

        /**
         * Writes the fields in the same order the Parcel constructor reads them; null strings are
         * written and read back as null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(accout);
            dest.writeString(nick_name);
            dest.writeString(fname);
            dest.writeString(avatar);
            dest.writeString(sex);
            dest.writeString(signature);
            dest.writeString(remarks);
            dest.writeString(letter);
            dest.writeString(group_id);
            dest.writeString(session_user);
            dest.writeString(is_online);
            dest.writeString(is_stealth);
            dest.writeString(isblacklist);
            dest.writeString(is_forbidden);
        }

        /**
         * Zero means the parcel carries no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Android finds this public static final CREATOR by name to rebuild FriendData from a
         * Parcel and to allocate arrays of it; without it, unparcelling fails.
         */
        public static final Creator<FriendData> CREATOR = new Creator<FriendData>() {
            @Override
            public FriendData createFromParcel(Parcel in) {
                return new FriendData(in);
            }

            @Override
            public FriendData[] newArray(int size) {
                return new FriendData[size];
            }
        };

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * The accessor names follow the field names as they stand, accout included.
         */
        public String getAccout() {
            return accout;
        }

        public void setAccout(String accout) {
            this.accout = accout;
        }

        public String getNick_name() {
            return nick_name;
        }

        public void setNick_name(String nick_name) {
            this.nick_name = nick_name;
        }

        public String getFname() {
            return fname;
        }

        public void setFname(String fname) {
            this.fname = fname;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public String getLetter() {
            return letter;
        }

        public void setLetter(String letter) {
            this.letter = letter;
        }

        public String getGroup_id() {
            return group_id;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public String getSession_user() {
            return session_user;
        }

        public void setSession_user(String session_user) {
            this.session_user = session_user;
        }

        public String getIs_online() {
            return is_online;
        }

        public void setIs_online(String is_online) {
            this.is_online = is_online;
        }

        public String getIs_stealth() {
            return is_stealth;
        }

        public void setIs_stealth(String is_stealth) {
            this.is_stealth = is_stealth;
        }

        /**
         * Returns the raw flag text, which is null when the reply had no such field.
         */
        public String getIsblacklist() {
            return isblacklist;
        }

        public void setIsblacklist(String isblacklist) {
            this.isblacklist = isblacklist;
        }

        public String getIs_forbidden() {
            return is_forbidden;
        }

        public void setIs_forbidden(String is_forbidden) {
            this.is_forbidden = is_forbidden;
        }
    }
}
