/*
 * Models a friend-search result in three nested levels. The outer holder keeps one FriendBean,
 * which pairs an integer code with a list of DataBean entries. Each DataBean describes one user
 * profile as string fields plus an int age. Only DataBean can travel through an Android Parcel;
 * the outer two classes have no parcel support, so passing a result between components means
 * sending the DataBean list itself. Every member is a plain getter or setter with no validation,
 * so any field, including the list, may be null.
 */
package com.wellelia.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SearchFriend {

    private FriendBean Friend;

    public FriendBean getFriend() {
        return Friend;
    }

    public void setFriend(FriendBean Friend) {
        this.Friend = Friend;
    }

    /**
     * Response level: code and data are set independently, so callers must check data for null
     * before iterating, and nothing here ties a given code value to whether data is filled.
     */
    public static class FriendBean {

        private int code;
        private List<DataBean> data;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public List<DataBean> getData() {
            return data;
        }

        public void setData(List<DataBean> data) {
            this.data = data;
        }

        /**
         * One profile entry; its parcel layout is thirteen values, twelve strings and one int, in
         * a fixed order that writeToParcel and the Parcel constructor share.
         */
        public static class DataBean implements Parcelable {

            private String accout;
            private int age;
            private String avatar;
            private String city;
            private String id;
            private String is_online;
            private String is_stealth;
            private String nick_name;
            private String province;
            private String remarks;
            private String session_user;
            private String signature;
            private String sex;

            /**
             * Leaves every string null and age at 0; callers fill the entry through the setters.
             */
            public DataBean() {

            }

            /**
             * Reads values in exactly the order writeToParcel writes them, which differs from
             * field declaration order: session_user and signature come before remarks. Reordering
             * one side without the other shifts each later value into the wrong field, and moving
             * age would make readInt consume string data.
             */
            protected DataBean(Parcel in) {
                accout = in.readString();
                age = in.readInt();
                avatar = in.readString();
                city = in.readString();
                id = in.readString();
                is_online = in.readString();
                is_stealth = in.readString();
                nick_name = in.readString();
                province = in.readString();
                session_user = in.readString();
                signature = in.readString();
                remarks = in.readString();
                sex = in.readString();
            }

            /**
             * Required by the Parcelable contract; the platform looks up this exact name to
             * rebuild entries and to allocate arrays for parcelled lists.
             */
            public static final Creator<DataBean> CREATOR = new Creator<DataBean>() {
                @Override
                public DataBean createFromParcel(Parcel in) {
                    return new DataBean(in);
                }

                @Override
                public DataBean[] newArray(int size) {
                    return new DataBean[size];
                }
            };

            public String getAccout() {
                return accout;
            }

            public void setAccout(String accout) {
                this.accout = accout;
            }

            public int getAge() {
                return age;
            }

            public void setAge(int age) {
                this.age = age;
            }

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public String getCity() {
                return city;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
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

            public String getNick_name() {
                return nick_name;
            }

            public void setNick_name(String nick_name) {
                this.nick_name = nick_name;
            }

            public String getProvince() {
                return province;
            }

            public void setProvince(String province) {
                this.province = province;
            }

            public String getRemarks() {
                return remarks;
            }

            public void setRemarks(String remarks) {
                this.remarks = remarks;
            }

            public String getSession_user() {
                return session_user;
            }

            public void setSession_user(String session_user) {
                this.session_user = session_user;
            }

            public String getSignature() {
                return signature;
            }

            public void setSignature(String signature) {
                this.signature = signature;
            }

            public String getSex() {
                return sex;
            }

            public void setSex(String sex) {
                this.sex = sex;
            }

            /**
             * Returns 0 because no file descriptors are written.
             */
            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * flags is ignored; null strings are written as null markers and are read back as
             * null.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(accout);
                dest.writeInt(age);
                dest.writeString(avatar);
                dest.writeString(city);
                dest.writeString(id);
                dest.writeString(is_online);
                dest.writeString(is_stealth);
                dest.writeString(nick_name);
                dest.writeString(province);
                dest.writeString(session_user);
                dest.writeString(signature);
                dest.writeString(remarks);
                dest.writeString(sex);
            }
        }
    }
}
