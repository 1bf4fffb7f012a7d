/*
 * Has three levels: the login answer holds one User and a list of Device records. Device can also
 * travel between Android components as a Parcelable, while User has no parcel support. Every
 * value, flags and numbers included, is held as a String.
 */
package com.wellelia.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The cloud's answer to an account login (mobile_login): the account (userinfo), its session
 * (user_session) and the boxes bound to it (devicelist). Field names are the JSON's.
 */
public class DeviceBean {

    public User userinfo;
    public String user_session;
    public List<Device> devicelist;

    /**
     * One box (PCS) of the account: its ids and keys, its addresses (ip/port on the internet,
     * inip the box's own LAN address, loip/loport where the phone reaches it locally) and this
     * user's place on it (user_device_name the user's remark, user_is_admin "1" for its admin).
     */
    public static class Device implements Parcelable {
        /**
         * Held as a String, like every field of this class.
         */
        public String id;
        public String hardware_id;
        public String alias;
        public String domain;
        public String device_owner;
        public String device_grantee;
        /**
         * ip and port form the internet address pair; loip and loport below form a separate pair,
         * while inip has no port of its own.
         */
        public String ip;
        public String port;
        public String inip;
        public String loip;
        public String loport;
        public String sysinfo;
        public String processor;
        public String dev_type;
        public String is_forbidden;
        public String mac;
        public String hardware_version;
        public String ocloud_version;
        /**
         * The key fields are plain strings and are written into parcels like every other field, so
         * they go wherever a Device is parcelled.
         */
        public String pubkey;
        public String prikey;
        public String key_version;
        public String reg_time;
        public String up_time;
        public String user_device_name;
        public String user_name;
        /**
         * A text flag rather than a boolean, so compare it as a string.
         */
        public String user_is_admin;
        public String user_is_forbidden;

        /**
         * Leaves every field null, for code that fills the fields one by one.
         */
        public Device() {
        }

        /**
         * Takes all 27 fields in declaration order. Every parameter is a String, so two swapped
         * arguments still compile; keep each call's order in step with this list.
         */
        public Device(String id, String hardware_id, String alias, String domain,
                String device_owner, String device_grantee, String ip, String port, String inip,
                String loip, String loport, String sysinfo, String processor, String dev_type,
                String is_forbidden, String mac, String hardware_version, String ocloud_version,
                String pubkey, String prikey, String key_version, String reg_time, String up_time,
                String user_device_name, String user_name, String user_is_admin,
                String user_is_forbidden) {
            this.id = id;
            this.hardware_id = hardware_id;
            this.alias = alias;
            this.domain = domain;
            this.device_owner = device_owner;
            this.device_grantee = device_grantee;
            this.ip = ip;
            this.port = port;
            this.inip = inip;
            this.loip = loip;
            this.loport = loport;
            this.sysinfo = sysinfo;
            this.processor = processor;
            this.dev_type = dev_type;
            this.is_forbidden = is_forbidden;
            this.mac = mac;
            this.hardware_version = hardware_version;
            this.ocloud_version = ocloud_version;
            this.pubkey = pubkey;
            this.prikey = prikey;
            this.key_version = key_version;
            this.reg_time = reg_time;
            this.up_time = up_time;
            this.user_device_name = user_device_name;
            this.user_name = user_name;
            this.user_is_admin = user_is_admin;
            this.user_is_forbidden = user_is_forbidden;
        }

        /**
         * Reads the 27 strings in exactly the order writeToParcel writes them. A Parcel has no
         * field names, so adding, removing or moving a field needs the same change in both
         * methods, or every later value lands in the wrong field.
         */
        protected Device(Parcel in) {
            id = in.readString();
            hardware_id = in.readString();
            alias = in.readString();
            domain = in.readString();
            device_owner = in.readString();
            device_grantee = in.readString();
            ip = in.readString();
            port = in.readString();
            inip = in.readString();
            loip = in.readString();
            loport = in.readString();
            sysinfo = in.readString();
            processor = in.readString();
            dev_type = in.readString();
            is_forbidden = in.readString();
            mac = in.readString();
            hardware_version = in.readString();
            ocloud_version = in.readString();
            pubkey = in.readString();
            prikey = in.readString();
            key_version = in.readString();
            reg_time = in.readString();
            up_time = in.readString();
            user_device_name = in.readString();
            user_name = in.readString();
            user_is_admin = in.readString();
            user_is_forbidden = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order is the contract with Device(Parcel): one writeString per field, from id
            // down to user_is_forbidden.
            dest.writeString(id);
            dest.writeString(hardware_id);
            dest.writeString(alias);
            dest.writeString(domain);
            dest.writeString(device_owner);
            dest.writeString(device_grantee);
            dest.writeString(ip);
            dest.writeString(port);
            dest.writeString(inip);
            dest.writeString(loip);
            dest.writeString(loport);
            dest.writeString(sysinfo);
            dest.writeString(processor);
            dest.writeString(dev_type);
            dest.writeString(is_forbidden);
            dest.writeString(mac);
            dest.writeString(hardware_version);
            dest.writeString(ocloud_version);
            dest.writeString(pubkey);
            dest.writeString(prikey);
            dest.writeString(key_version);
            dest.writeString(reg_time);
            dest.writeString(up_time);
            dest.writeString(user_device_name);
            dest.writeString(user_name);
            dest.writeString(user_is_admin);
            dest.writeString(user_is_forbidden);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no special contents are reported.
            return 0;
        }

        public static final Creator<Device> CREATOR = new Creator<Device>() {
            @Override
            public Device createFromParcel(Parcel in) {
                // Delegates to the Parcel constructor, which reads exactly 27 strings.
                return new Device(in);
            }

            @Override
            public Device[] newArray(int size) {
                // An array of nulls of the requested size, as Parcelable.Creator expects.
                return new Device[size];
            }
        };
    }

    /**
     * The account: id is its uid, username its phone number, my_username/my_usersession its chat
     * (customer service) login, default_storage_id the id of its default box.
     */
    public static class User {
        public String avatar;
        public String default_storage_id;
        public String id;
        public String my_username;
        public String my_usersession;
        public String nickname;
        public String reg_time;
        public String sex;
        public String username;
        public String email;
        public String remarks;

        /**
         * Leaves every field null.
         */
        public User() {
        }

        /**
         * Sets only nine fields; email and remarks stay null and must be assigned directly.
         */
        public User(String avatar, String default_storage_id, String id, String my_username,
                String my_usersession, String nickname, String reg_time, String sex,
                String username) {
            this.avatar = avatar;
            this.default_storage_id = default_storage_id;
            this.id = id;
            this.my_username = my_username;
            this.my_usersession = my_usersession;
            this.nickname = nickname;
            this.reg_time = reg_time;
            this.sex = sex;
            this.username = username;
        }
    }
}
