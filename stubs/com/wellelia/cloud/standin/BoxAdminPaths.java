/*
 * Part of the box stand-in (BoxServer): the box's administration as the Mine tab reaches it through
 * the pipe, /app/CloudSetting.html, over the box's folder and its users in StandInData.
 *
 * Methods: GetHardDiskMode (the disk under the box's folder: its size, the folder's used space in
 * KB), UnBind (a user leaves the box, or the admin removes one; the admin himself gets -99999),
 * CheckBindAdminApp (the apps bound to the admin: none are kept here), ChangeAdmin (the admin hands
 * the role to another user), ReSet and GetReSetProgress (a factory reset: the folder is emptied
 * and the users dropped when the progress, counted over RESET_MILLIS, reaches 1).
 */
package com.wellelia.cloud.standin;

import com.wellelia.cloud.domain.BindAppBean;
import com.wellelia.cloud.domain.HardDiskStatusBean;
import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.domain.mine.ResetPcsProgress;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class BoxAdminPaths {

    static final String CLOUD_SETTING = "/app/CloudSetting.html";

    /** The admin may not leave his box: he hands the role over first. */
    static final int ERR_ADMIN_CANNOT_UNBIND = -99999;
    /** How long a factory reset takes. */
    static final long RESET_MILLIS = 3000;

    private final BoxServer box;
    private final StandInData data;
    /** The resets running: hardware id -> start time. */
    private final Map<String, Long> resets = new HashMap<>();

    private BoxAdminPaths(BoxServer box) {
        this.box = box;
        this.data = box.data;
    }

    static void register(BoxServer box) {
        new BoxAdminPaths(box).registerAll();
    }

    /** A request of a user of the box named by dveid, with the box session the call carries. */
    private abstract class MemberHandler implements StandInServer.Handler {
        @Override
        public StandInServer.Reply handle(StandInServer.Call call) {
            StandInData.Box device = data.boxByHardwareId(call.query("dveid"));
            if (device == null) {
                return StandInServer.Reply.error(BoxServer.ERR_NO_DEVICE, "设备不存在");
            }
            StandInData.Member member = box.sessionMember(device, call);
            if (member == null) {
                return StandInServer.Reply.error(BoxServer.ERR_SESSION, "登录超时，请重新登录");
            }
            return handle(call, device, member);
        }

        abstract StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device,
                StandInData.Member member);
    }

    private void registerAll() {
        box.handle(CLOUD_SETTING, "GetHardDiskMode", new MemberHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                return StandInServer.Reply.ok(diskStatus());
            }
        });
        box.handle(CLOUD_SETTING, "UnBind", new MemberHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                String uid = call.param("unbind_uid");
                boolean self = member.uid.equals(uid);
                if (self && "1".equals(member.is_admin)) {
                    return StandInServer.Reply.error(ERR_ADMIN_CANNOT_UNBIND, "管理员无法解绑");
                }
                if (!self && !"1".equals(member.is_admin)) {
                    return StandInServer.Reply.error(BoxServer.ERR_NOT_ADMIN, "只有管理员可以移除用户");
                }
                StandInData.Member leaving = data.member(device, uid);
                if (leaving == null) {
                    return StandInServer.Reply.error(BoxServer.ERR_NOT_A_USER, "该用户不是设备的用户");
                }
                device.users.remove(leaving);
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        box.handle(CLOUD_SETTING, "CheckBindAdminApp", new MemberHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                BindAppBean bean = new BindAppBean();
                bean.bindApp = new ArrayList<>();
                return StandInServer.Reply.ok(bean);
            }
        });
        box.handle(CLOUD_SETTING, "ChangeAdmin", new MemberHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                if (!"1".equals(member.is_admin)) {
                    return StandInServer.Reply.error(BoxServer.ERR_NOT_ADMIN, "只有管理员可以转让管理员");
                }
                StandInData.Member next = data.member(device, call.param("to_uid"));
                if (next == null || next == member) {
                    return StandInServer.Reply.error(BoxServer.ERR_NOT_A_USER, "该用户不是设备的用户");
                }
                member.is_admin = "0";
                next.is_admin = "1";
                device.device_owner = next.uid;
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        box.handle(CLOUD_SETTING, "ReSet", new MemberHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                if (!"1".equals(member.is_admin)) {
                    return StandInServer.Reply.error(BoxServer.ERR_NOT_ADMIN, "只有管理员可以重置设备");
                }
                if (!resets.containsKey(device.hardware_id)) {
                    resets.put(device.hardware_id, System.currentTimeMillis());
                }
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        box.handle(CLOUD_SETTING, "GetReSetProgress", new MemberHandler() {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                Long start = resets.get(device.hardware_id);
                if (start == null) {
                    return StandInServer.Reply.error(5, "设备没有在重置");
                }
                float progress = Math.min(1f, (System.currentTimeMillis() - start) / (float) RESET_MILLIS);
                if (progress >= 1f) {
                    resets.remove(device.hardware_id);
                    reset(device);
                    return StandInServer.Reply.ok(new ResetPcsProgress(1, 1));
                }
                return StandInServer.Reply.ok(new ResetPcsProgress(1, progress));
            }
        });
    }

    /** The box as new: its folder empty, no users, no sessions, waiting to be set up. */
    private void reset(StandInData.Box device) {
        File[] files = box.folder.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
        for (StandInData.Member member : device.users) {
            data.boxSessions.values().removeIf(uid -> uid.equals(member.uid));
        }
        device.users.clear();
        device.applicants.clear();
        device.init_code = 1;
        device.init_progress = 0;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** One disk, the one the box's folder lies on; the used space is the folder's. */
    private HardDiskStatusBean diskStatus() {
        long total = box.folder.getTotalSpace();
        long used = size(box.folder);
        HardDiskStatusBean.DiskBean disk = new HardDiskStatusBean.DiskBean();
        disk.slot = "1";
        disk.name = "sda";
        disk.size = String.valueOf(total);
        HardDiskStatusBean.DiskStatusBean status = new HardDiskStatusBean.DiskStatusBean();
        status.data = new ArrayList<>();
        status.data.add(disk);
        HardDiskStatusBean.SpaceBean space = new HardDiskStatusBean.SpaceBean();
        space.use_space = String.valueOf(used / 1024);
        space.total_space = String.valueOf(total / 1024);
        space.percent_space = (total == 0 ? 0 : used * 100 / total) + "%";
        HardDiskStatusBean.DiskSpaceBean diskSpace = new HardDiskStatusBean.DiskSpaceBean();
        diskSpace.data = space;
        HardDiskStatusBean bean = new HardDiskStatusBean();
        bean.DiskStatus = status;
        bean.DiskSpace = diskSpace;
        return bean;
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long sum = 0;
        for (File child : children) {
            sum += size(child);
        }
        return sum;
    }
}
