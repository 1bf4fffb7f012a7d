/*
 * Part of the stand-in servers (see StandIns): the state that the cloud account server stand-in
 * and the box stand-in keep, seeded from stubs/standin-data.json: the accounts, the boxes with
 * their users, the friends and the circles, and the sessions handed out since the start. The
 * handlers read and change it under its lock (StandInServer runs each handler synchronized on it).
 * Field names are the data file's.
 */
package com.wellelia.cloud.standin;

import com.google.gson.Gson;
import com.wellelia.cloud.util.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInData {

    /** The data file, relative to the project's root (the working directory of the tests). */
    public static final String DATA_FILE = "stubs/standin-data.json";

    /** A cloud account. password is the plain one; the app sends its MD5. */
    public static class Account {
        public String id;
        public String username;
        public String password;
        public String nickname;
        public String sex;
        public String email;
        public String avatar;
        public String reg_time;
        public String remarks;
        /** The account's chat (customer service) login. */
        public String my_username;
        public String my_usersession;
        /** The id of the account's default box. */
        public String default_storage_id;
        /** Whether a login from a phone not in verified_phones needs the SMS code first (error 1). */
        public boolean phone_check;
        public List<String> verified_phones = new ArrayList<>();
        /** The SMS code that the account's phone "receives". */
        public String sms_code;
        /** The MD5 of a password the app changed (mod_passwd); null while password holds. */
        public String passwd_md5;

        /** The MD5 of the account's password, as the app sends it. */
        public String passwordMd5() {
            return passwd_md5 != null ? passwd_md5 : Md5Util.md5(password);
        }
        /** Set by user_lock: no sign-in until user_unlock. */
        public boolean locked;
    }

    /** A box (PCS): its record in the cloud, its keys and addresses, its users and its set-up state. */
    public static class Box {
        public String id;
        public String hardware_id;
        public String alias;
        public String domain;
        public String ip;
        public String port;
        public String inip;
        public String loip;
        public String loport;
        public String sysinfo;
        public String processor;
        public String dev_type;
        public String mac;
        public String hardware_version;
        public String ocloud_version;
        public String pubkey;
        public String prikey;
        public String key_version;
        public String reg_time;
        public String up_time;
        /** The uid of the box's owner. */
        public String device_owner;
        /** The box's DDNS name and port, given to the phone at the box login. */
        public String ddns;
        public int ddns_port;
        /** Set-up state: 0 ready, 1 new box, 2 set-up running (mode "0" LVM, "1" RAID1), 3 LVM broken. */
        public int init_code;
        public double init_progress;
        public String init_mode;
        public String init_time;
        /** Installed firmware, and the newer one on offer (null for none). */
        public String firmware;
        public String newest_firmware;
        public int newest_upgradetype;
        public String newest_upgrade_content;
        public List<Member> users = new ArrayList<>();
        /** The box's disks by slot; disks and applicants are read by CloudBoxPaths and BoxSettingPaths. */
        public List<Disk> disks = new ArrayList<>();
        /** The uids that applied to join the box and wait for its admin. */
        public List<String> applicants = new ArrayList<>();
        /** Remote diagnosis: "1" on, "0" or unset off. */
        public String remotediag_status;
        /** The box's desktop: its web apps and the app's own entries; each USB disk adds one more. */
        public List<DesktopApp> desktop = new ArrayList<>();
        /** Whether the box's downloader (aria2) runs: 1 on, 0 off. */
        public int aria_status = 1;
    }

    /** A disk in a slot ("1", "2") of a box: its name, its size in bytes, whether it came in new. */
    public static class Disk {
        public String slot;
        public String name;
        public long size;
        public boolean is_new;
    }

    /** The newest release of the app that the upgrade server offers (apps/upgrade.html). */
    public static class AppRelease {
        public String version;
        public int version_code;
        public int min_version_code;
        public String upgrade_content;
        public String url;
        public String package_hash;
        public String sys_hash;
    }

    /** A user of a box: device_name is the name this user gave the box, is_admin "1" for its admin. */
    public static class Member {
        public String uid;
        public String is_admin;
        public String is_forbidden;
        public String device_name;
    }

    /** friend_uid is a friend of uid, who calls it fname. */
    public static class Friend {
        public String uid;
        public String friend_uid;
        public String fname;
        public String group_id;
    }

    /** A friend request from uid to friend_uid, which friend_uid accepts by its sid. */
    public static class FriendRequest {
        public String sid;
        public String uid;
        public String friend_uid;
        public String verify_msg;
    }

    /** A share circle: status of each member 9 owner, 5 manager, 1 member. */
    public static class Circle {
        public int group_id;
        public String name;
        public String icon;
        public List<CircleMember> members = new ArrayList<>();
        /** The type the app gave at its creation, and the uid of its creator. */
        public String type;
        public String creator;
        /** The files and folders shared into the circle (CircleFile, at the end of this class). */
        public List<CircleFile> files = new ArrayList<>();
    }

    public static class CircleMember {
        public String uid;
        public int status;
        /** When the member joined ("2026-12-01 10:00:00"); null for the seeded members. */
        public String add_time;
    }

    /**
     * A sign-in that another device (a TV, a computer) asks for by showing the QR code
     * xhtvdl://<uuid>: its name and id; uid and session once a phone of the account confirmed it.
     */
    public static class QrLogin {
        public String devicename;
        public String devid;
        public String uid;
        public String session;
    }

    public List<Account> accounts = new ArrayList<>();
    public List<Box> boxes = new ArrayList<>();
    public List<Friend> friends = new ArrayList<>();
    public List<Circle> circles = new ArrayList<>();
    public AppRelease app_release;
    /** The phones and other clients signed in to an account (its logged-in devices). */
    public List<Client> clients = new ArrayList<>();

    /** A client signed in to the account uid (LoginDeviceBean's fields). */
    public static class Client {
        public String id;
        public String uid;
        public String device_name;
        public int device_type;
        public String client_ip;
        public String location;
        public String stime;
        public String etime;
        public String hardware_id;
    }
    public List<FriendRequest> requests = new ArrayList<>();

    /** The cloud sessions handed out by mobile_login: session -> uid. */
    public final transient Map<String, String> sessions = new HashMap<>();
    /** The box sessions handed out by the box login: session -> uid. */
    public final transient Map<String, String> boxSessions = new HashMap<>();
    /** The SMS codes sent (send_vcode) since the start: phone -> code, as the phone "receives" it. */
    public final transient Map<String, String> sentCodes = new HashMap<>();
    /** The code of the captcha image given last for each account name. */
    public final transient Map<String, String> captchas = new HashMap<>();
    /** The QR logins that other devices wait on: uuid -> login. */
    public final transient Map<String, QrLogin> qrLogins = new HashMap<>();

    private static final SecureRandom random = new SecureRandom();

    public static StandInData load(File file) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandInServer.UTF8)) {
            return new Gson().fromJson(reader, StandInData.class);
        }
    }

    /** A new session value: 32 hex digits. */
    static String newSession() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public Account accountByUsername(String username) {
        for (Account account : accounts) {
            if (account.username.equals(username)) {
                return account;
            }
        }
        return null;
    }

    public Account accountById(String id) {
        for (Account account : accounts) {
            if (account.id.equals(id)) {
                return account;
            }
        }
        return null;
    }

    /** The account that the cloud session belongs to, or null for an unknown session. */
    public Account accountBySession(String session) {
        String uid = session == null ? null : sessions.get(session);
        return uid == null ? null : accountById(uid);
    }

    public Box boxById(String id) {
        for (Box box : boxes) {
            if (box.id.equals(id)) {
                return box;
            }
        }
        return null;
    }

    public Box boxByHardwareId(String hardwareId) {
        for (Box box : boxes) {
            if (box.hardware_id.equals(hardwareId)) {
                return box;
            }
        }
        return null;
    }

    /** The user of the box, or null when the account is not one of its users. */
    public Member member(Box box, String uid) {
        for (Member member : box.users) {
            if (member.uid.equals(uid)) {
                return member;
            }
        }
        return null;
    }

    /** The boxes that the account is a user of. */
    public List<Box> boxesOf(String uid) {
        List<Box> list = new ArrayList<>();
        for (Box box : boxes) {
            if (member(box, uid) != null) {
                list.add(box);
            }
        }
        return list;
    }

    /** An item of a box's desktop: type "url" (content: the page's path on the box) or "local://...". */
    public static class DesktopApp {
        public String id;
        public String name;
        public String type;
        public String content;
        public String icon;
        /** 1 released, 0 closed by the box's admin. */
        public int is_release = 1;
    }

    /** The share links made since the start (apps/OutShare.html, the box's ownAppUpload). */
    public final transient List<ShareLink> shares = new ArrayList<>();

    /** A share link: what was shared, by whom, to where, and until when. */
    public static class ShareLink {
        public String id;
        public String link;
        public String uid;
        /** The platform's name as the app sent it ("新浪微博", "微信朋友圈"). */
        public String share_to;
        /** The box's hardware id for box files; null for phone files. */
        public String hardware_id;
        /** The shared paths (on the phone, or the app's paths on the box). */
        public List<String> paths = new ArrayList<>();
        /** The last day of the link (box files), as the app sent it; null for phone files. */
        public String deadline;
    }

    /**
     * A file or folder shared into a circle from a member's box, as the app's FileList reads it:
     * its owner (user_id) and the owner's box (hardware_id), its path on that box in the app's
     * terms ("/docs/a.txt", under the owner's home), type 1 for a folder (else the box's
     * category), and status, the permission bits the owner gives the other members: 2 edit
     * (rename, delete), 4 upload, 8 download and share, beside 1.
     */
    public static class CircleFile {
        public int file_id;
        public String user_id;
        public String hardware_id;
        public String path;
        public String file_name;
        public int type;
        public long size;
        public int status;
        public String add_time;
        public String edit_time;
    }

    /** The circle tokens handed out by the circle service's login (user/login): token -> uid. */
    public final transient Map<String, String> circleTokens = new HashMap<>();

    public Circle circleById(int groupId) {
        for (Circle circle : circles) {
            if (circle.group_id == groupId) {
                return circle;
            }
        }
        return null;
    }

    /** The role (9 creator, 5 admin, 1 member) of the uid in the circle; 0 when not a member. */
    public int circleRole(Circle circle, String uid) {
        for (CircleMember member : circle.members) {
            if (member.uid.equals(uid)) {
                return member.status;
            }
        }
        return 0;
    }

    /** The circle file of this id, in whichever circle it is, or null. */
    public CircleFile circleFile(int fileId) {
        for (Circle circle : circles) {
            for (CircleFile file : circle.files) {
                if (file.file_id == fileId) {
                    return file;
                }
            }
        }
        return null;
    }

    /** An id for a new circle file: one more than the greatest so far. */
    public int newCircleFileId() {
        int max = 0;
        for (Circle circle : circles) {
            for (CircleFile file : circle.files) {
                max = Math.max(max, file.file_id);
            }
        }
        return max + 1;
    }

    /** The media backups' records the boxes keep per phone (app/mobile_data.html backup_file_*). */
    public final transient List<BackupRecord> backupRecords = new ArrayList<>();

    /** A folder's last backup time (path set) or a type's backed-up count (path null) for a phone. */
    public static class BackupRecord {
        public String hardware_id;
        public String uid;
        public String phone_name;
        /** pic, music or other. */
        public String type;
        public String path;
        /** The time in ms, or the count, as text. */
        public String value;
    }
}
