/*
 * Part of the share-circle service stand-in (CloudCirclePaths, on the cloud server): a circle's
 * settings and members, over the circles of StandInData (a member's status: 9 creator, 5 admin,
 * 1 member). Each op is for a member of the circle of group_id (else CloudCirclePaths'
 * ERR_NO_CIRCLE).
 *
 * Ops: checkGroup (name, icon, member count), getGroupUser {page from 1, page_size} (a page of the
 * members, creator first: user id, nickname, avatar, status, join time), modifyGroup {name, icon}
 * (creator or admin), modIcon (the form fields for posting a cover to CoverUploadHost: its
 * address, a policy naming the key, the policy's signature; creator or admin), inviteGroup
 * {invite_id, a JSON array of user ids} (each one joins as a member; one who is no account or is
 * in already gets its own code), rejectUser {member_id, a JSON array} (the creator removes anyone
 * but himself, an admin removes members), memberStatus {member_id, status 5 or 1} (the creator
 * makes a member admin or an admin member again), transCreater {new_id} (the creator hands the
 * circle to a member and becomes a member), quitGroup (a member leaves; the creator can't) and
 * deleteGroup (the creator dissolves the circle).
 */
package com.wellelia.cloud.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellelia.cloud.util.Md5Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class CloudCircleMemberPaths {

    /** The op is not the user's to do in this circle. */
    static final int ERR_NOT_ALLOWED = 20010;
    /** An invited user who is no account. */
    static final int ERR_NO_USER = 20011;
    /** An invited user who is in the circle already. */
    static final int ERR_MEMBER_ALREADY = 20012;

    /** The storage's secret that a cover upload's policy is signed with. */
    private static final String COVER_SECRET = "standin-cover-secret";

    private final StandInData data;

    private CloudCircleMemberPaths(StandInData data) {
        this.data = data;
    }

    /** The signature of a cover upload's policy, as modIcon hands it out and CoverUploadHost checks it. */
    static String sign(String policy) {
        return Md5Util.md5(COVER_SECRET + policy);
    }

    static void register(CloudServer cloud) {
        final CloudCircleMemberPaths paths = new CloudCircleMemberPaths(cloud.data);
        CloudCirclePaths.op(cloud, "checkGroup", new CloudCirclePaths.Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
                StandInData.Circle circle = CloudCirclePaths.circle(paths.data, form, account);
                JsonObject group = new JsonObject();
                group.addProperty("group_id", circle.group_id);
                group.addProperty("name", circle.name);
                group.addProperty("icon", circle.icon);
                group.addProperty("total", circle.members.size());
                return group;
            }
        });
        CloudCirclePaths.op(cloud, "getGroupUser", new CloudCirclePaths.Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
                return paths.members(CloudCirclePaths.circle(paths.data, form, account),
                        CloudCirclePaths.intValue(form, "page", 1), CloudCirclePaths.intValue(form, "page_size", 300));
            }
        });
        CloudCirclePaths.op(cloud, "modifyGroup", new CloudCirclePaths.Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
                StandInData.Circle circle = paths.managed(form, account);
                if (form.containsKey("name")) {
                    circle.name = form.get("name");
                }
                if (form.containsKey("icon")) {
                    circle.icon = form.get("icon");
                }
                return null;
            }
        });
        CloudCirclePaths.op(cloud, "modIcon", new CloudCirclePaths.Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
                StandInData.Circle circle = paths.managed(form, account);
                String key = "group/" + circle.group_id + "/" + StandInData.newSession() + ".jpg";
                JsonObject policy = new JsonObject();
                policy.addProperty("expiration", "2099-12-31T00:00:00Z");
                policy.addProperty("key", key);
                String encodedPolicy = base64(policy.toString());
                JsonObject callback = new JsonObject();
                callback.addProperty("callbackBody", "group_id=" + circle.group_id + "&key=" + key);
                JsonObject icon = new JsonObject();
                icon.addProperty("host", CoverUploadHost.HOST);
                icon.addProperty("OSSAccessKeyId", "standin");
                icon.addProperty("policy", encodedPolicy);
                icon.addProperty("signature", sign(encodedPolicy));
                icon.addProperty("callback", base64(callback.toString()));
                icon.addProperty("key", key);
                return icon;
            }
        });
        CloudCirclePaths.op(cloud, "inviteGroup", new CloudCirclePaths.Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
                StandInData.Circle circle = CloudCirclePaths.circle(paths.data, form, account);
                List<JsonObject> answers = new ArrayList<>();
                for (String uid : ids(form.get("invite_id"))) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("user_id", uid);
                    if (paths.data.accountById(uid) == null) {
                        answer.addProperty("code", ERR_NO_USER);
                        answer.addProperty("description", "用户不存在");
                    } else if (paths.data.circleRole(circle, uid) != 0) {
                        answer.addProperty("code", ERR_MEMBER_ALREADY);
                        answer.addProperty("description", "已是圈成员");
                    } else {
                        StandInData.CircleMember member = new StandInData.CircleMember();
                        member.uid = uid;
                        member.status = 1;
                        member.add_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
                        circle.members.add(member);
                        answer.addProperty("code", 0);
                        answer.addProperty("description", "已加入共享圈");
                    }
                    answers.add(answer);
                }
                return answers;
            }
        });
        CloudCirclePaths.op(cloud, "rejectUser", new CloudCirclePaths.Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
                StandInData.Circle circle = paths.managed(form, account);
                int role = paths.data.circleRole(circle, account.id);
                List<StandInData.CircleMember> leaving = new ArrayList<>();
                for (String uid : ids(form.get("member_id"))) {
                    StandInData.CircleMember member = member(circle, uid);
                    if (member == null || member.status == 9 || (role == 5 && member.status != 1)) {
                        throw new CloudCirclePaths.Refused(ERR_NOT_ALLOWED, "不能移除该成员");
                    }
                    leaving.add(member);
                }
                circle.members.removeAll(leaving);
                return null;
            }
        });
        CloudCirclePaths.op(cloud, "memberStatus", new CloudCirclePaths.Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
                StandInData.Circle circle = paths.created(form, account);
                StandInData.CircleMember member = member(circle, form.get("member_id"));
                int status = CloudCirclePaths.intValue(form, "status", 0);
                if (member == null || member.status == 9 || (status != 1 && status != 5)) {
                    throw new CloudCirclePaths.Refused(CloudCirclePaths.ERR_PARAM, "设置失败");
                }
                member.status = status;
                return null;
            }
        });
        CloudCirclePaths.op(cloud, "transCreater", new CloudCirclePaths.Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
                StandInData.Circle circle = paths.created(form, account);
                StandInData.CircleMember heir = member(circle, form.get("new_id"));
                if (heir == null || heir.uid.equals(account.id)) {
                    throw new CloudCirclePaths.Refused(CloudCirclePaths.ERR_PARAM, "请选择圈成员");
                }
                member(circle, account.id).status = 1;
                heir.status = 9;
                circle.creator = heir.uid;
                return null;
            }
        });
        CloudCirclePaths.op(cloud, "quitGroup", new CloudCirclePaths.Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
                StandInData.Circle circle = CloudCirclePaths.circle(paths.data, form, account);
                if (paths.data.circleRole(circle, account.id) == 9) {
                    throw new CloudCirclePaths.Refused(ERR_NOT_ALLOWED, "圈主不能退出，请先转让或解散");
                }
                circle.members.remove(member(circle, account.id));
                return null;
            }
        });
        CloudCirclePaths.op(cloud, "deleteGroup", new CloudCirclePaths.Op() {
            @Override
            public Object answer(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
                paths.data.circles.remove(paths.created(form, account));
                return null;
            }
        });
    }

    /** The circle of the form, which the account created. */
    private StandInData.Circle created(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
        StandInData.Circle circle = CloudCirclePaths.circle(data, form, account);
        if (data.circleRole(circle, account.id) != 9) {
            throw new CloudCirclePaths.Refused(ERR_NOT_ALLOWED, "只有圈主可以操作");
        }
        return circle;
    }

    /** The circle of the form, of which the account is the creator or an admin. */
    private StandInData.Circle managed(Map<String, String> form, StandInData.Account account) throws CloudCirclePaths.Refused {
        StandInData.Circle circle = CloudCirclePaths.circle(data, form, account);
        if (data.circleRole(circle, account.id) == 1) {
            throw new CloudCirclePaths.Refused(ERR_NOT_ALLOWED, "没有权限");
        }
        return circle;
    }

    /** A page of the circle's members as GetGroupUser's rows, the creator first, then the admins. */
    private JsonObject members(StandInData.Circle circle, int page, int pageSize) {
        List<StandInData.CircleMember> members = new ArrayList<>(circle.members);
        Collections.sort(members, new Comparator<StandInData.CircleMember>() {
            @Override
            public int compare(StandInData.CircleMember a, StandInData.CircleMember b) {
                return b.status - a.status;
            }
        });
        List<JsonObject> rows = new ArrayList<>();
        for (StandInData.CircleMember member : members) {
            StandInData.Account user = data.accountById(member.uid);
            JsonObject row = new JsonObject();
            row.addProperty("user_id", Integer.parseInt(member.uid));
            row.addProperty("name", user == null ? member.uid : user.nickname);
            row.addProperty("icon", user == null ? "" : user.avatar);
            row.addProperty("status", member.status);
            row.addProperty("add_time", member.add_time);
            rows.add(row);
        }
        return CloudCirclePaths.page(rows, page, pageSize);
    }

    private static StandInData.CircleMember member(StandInData.Circle circle, String uid) {
        for (StandInData.CircleMember member : circle.members) {
            if (member.uid.equals(uid)) {
                return member;
            }
        }
        return null;
    }

    /** The user ids of a JSON array param (["10002","10003"]). */
    private static List<String> ids(String json) {
        List<String> ids = new ArrayList<>();
        if (json != null && !json.isEmpty()) {
            for (JsonElement id : new JsonParser().parse(json).getAsJsonArray()) {
                ids.add(id.getAsString());
            }
        }
        return ids;
    }

    private static String base64(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandInServer.UTF8));
    }
}
