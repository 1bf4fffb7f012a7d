/*
 * Part of the cloud account server stand-in (CloudServer, a sign-in and friends service): the
 * friend commands of app.html other than "list", over StandInData's accounts, friends and friend
 * requests, for the account that signed in last. Each answer is the Friend part of the reply
 * ({"code":0,"data":...}); a command that can't be carried out gets an error reply instead.
 *
 * Commands (the "Friend" object of _r): seach {name} (accounts whose phone number is name or whose
 * nickname holds it, the caller left out), add {fid, verify_msg} (a friend request to fid; the
 * cloud would push it to fid as 4001), verify {op:3, sid} (accepts the request sid made to the
 * caller: both become friends, each calling the other by nickname), del {fid} (both stop being
 * friends), mod {fid, fname} (the caller's name for friend fid).
 */
package com.wellelia.cloud.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

class CloudFriendPaths {

    /** No such account, request or friend. */
    static final int ERR_NOT_FOUND = 404;
    /** Already friends, or a request to oneself. */
    static final int ERR_REFUSED = 409;

    static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The answer to one Friend command of the account, or null for a command not handled here. */
    static JsonObject answer(StandInData data, StandInData.Account account, JsonObject friend) throws Refused {
        String type = friend.get("type").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 0);
        switch (type) {
            case "seach":
                answer.add("data", search(data, account, text(friend, "name")));
                return answer;
            case "add":
                add(data, account, text(friend, "fid"), text(friend, "verify_msg"));
                return answer;
            case "verify":
                accept(data, account, text(friend, "sid"));
                return answer;
            case "del":
                delete(data, account, text(friend, "fid"));
                return answer;
            case "mod":
                rename(data, account, text(friend, "fid"), text(friend, "fname"));
                return answer;
            default:
                return null;
        }
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The accounts found, as SearchFriend.FriendBean.DataBean's fields. */
    private static JsonArray search(StandInData data, StandInData.Account account, String name) {
        JsonArray list = new JsonArray();
        if (name == null || name.isEmpty()) {
            return list;
        }
        for (StandInData.Account other : data.accounts) {
            if (other == account || !(other.username.equals(name) || other.nickname.toLowerCase().contains(name.toLowerCase()))) {
                continue;
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", other.id);
            row.addProperty("accout", other.username);
            row.addProperty("nick_name", other.nickname);
            row.addProperty("avatar", other.avatar);
            row.addProperty("sex", other.sex);
            row.addProperty("remarks", other.remarks);
            row.addProperty("session_user", other.my_username);
            row.addProperty("is_online", "0");
            row.addProperty("is_stealth", "0");
            list.add(row);
        }
        return list;
    }

    private static void add(StandInData data, StandInData.Account account, String fid, String verifyMsg) throws Refused {
        if (data.accountById(fid) == null) {
            throw new Refused(ERR_NOT_FOUND, "用户不存在");
        }
        if (fid.equals(account.id) || friend(data, account.id, fid) != null) {
            throw new Refused(ERR_REFUSED, "已经是好友");
        }
        StandInData.FriendRequest request = new StandInData.FriendRequest();
        request.sid = StandInData.newSession();
        request.uid = account.id;
        request.friend_uid = fid;
        request.verify_msg = verifyMsg;
        data.requests.add(request);
    }

    private static void accept(StandInData data, StandInData.Account account, String sid) throws Refused {
        for (Iterator<StandInData.FriendRequest> it = data.requests.iterator(); it.hasNext(); ) {
            StandInData.FriendRequest request = it.next();
            if (request.sid.equals(sid) && request.friend_uid.equals(account.id)) {
                it.remove();
                StandInData.Account from = data.accountById(request.uid);
                if (friend(data, account.id, from.id) == null) {
                    data.friends.add(newFriend(account, from));
                    data.friends.add(newFriend(from, account));
                }
                return;
            }
        }
        throw new Refused(ERR_NOT_FOUND, "好友请求不存在");
    }

    private static StandInData.Friend newFriend(StandInData.Account of, StandInData.Account other) {
        StandInData.Friend friend = new StandInData.Friend();
        friend.uid = of.id;
        friend.friend_uid = other.id;
        friend.fname = other.nickname;
        friend.group_id = "0";
        return friend;
    }

    private static void delete(StandInData data, StandInData.Account account, String fid) throws Refused {
        StandInData.Friend mine = friend(data, account.id, fid);
        if (mine == null) {
            throw new Refused(ERR_NOT_FOUND, "好友不存在");
        }
        data.friends.remove(mine);
        StandInData.Friend theirs = friend(data, fid, account.id);
        if (theirs != null) {
            data.friends.remove(theirs);
        }
    }

    private static void rename(StandInData data, StandInData.Account account, String fid, String fname) throws Refused {
        StandInData.Friend mine = friend(data, account.id, fid);
        if (mine == null) {
            throw new Refused(ERR_NOT_FOUND, "好友不存在");
        }
        mine.fname = fname;
    }

    /** The row saying that friendUid is a friend of uid, or null. */
    static StandInData.Friend friend(StandInData data, String uid, String friendUid) {
        for (StandInData.Friend friend : data.friends) {
            if (friend.uid.equals(uid) && friend.friend_uid.equals(friendUid)) {
                return friend;
            }
        }
        return null;
    }
}
