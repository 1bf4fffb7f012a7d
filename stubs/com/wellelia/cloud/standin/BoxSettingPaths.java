/*
 * Part of the box stand-in (BoxServer): the box's settings page app/CloudSetting.html (its disks,
 * setting it up, its storage) and the firmware upgrade status of app/systeminfo.html, answered
 * from the box's state in StandInData (disks, init_code/init_progress/init_mode, firmware) and its
 * folder. Each request carries the box session of one of its users (param session).
 *
 * app/CloudSetting.html:
 *   GetHardDiskMode               the disks by slot (bytes), and the space used (the folder's) of the
 *                                 total, in KB, with the used share as "75%";
 *   SetHardDiskMode               (admin, store_mode 0 LVM / 1 RAID1) starts setting the box up:
 *                                 formatting runs, init_code 2;
 *   GetInitProgress               the set-up's progress (0..1) and mode ("-1" while none was
 *                                 chosen); each reading finds the formatting half a step further
 *                                 on, and at 1 the box is ready (init_code 0);
 *   GetHardDiskSpace              the sizes of slots 1 and 2 (0 for an empty slot);
 *   GetHardDiskIncreaseCan        0 while a slot is free (a disk can be added), else 1;
 *   GetHardDiskNew                the slot of a newly inserted disk, -1 for none;
 *   GetHardDiskIncreaseProgress   the RAID1 resync: none runs here, so "100.0%" and 0 s left.
 * app/systeminfo.html statusget: errcode 1 while the firmware on offer is not installed yet, else
 *   0 (the upgrade has ended).
 */
package com.wellelia.cloud.standin;

import com.wellelia.cloud.domain.DeviceUpgradeStatus;
import com.wellelia.cloud.domain.HardDiskStatusBean;
import com.wellelia.cloud.domain.InitProgressBean;
import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.domain.disk.HardDiskIncreaseProgressBean;
import com.wellelia.cloud.domain.disk.HardDiskNewBean;
import com.wellelia.cloud.domain.disk.HardDiskSpaceBean;
import com.wellelia.cloud.domain.disk.IncreaseCanBean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class BoxSettingPaths {

    static final String CLOUD_SETTING = "/app/CloudSetting.html";

    /** How far one reading of GetInitProgress finds the formatting gone on, in percent. */
    static final double INIT_STEP = 50;

    /** Answers one method for a user of the box (its session checked). */
    private abstract static class BoxHandler implements StandInServer.Handler {
        final BoxServer box;

        BoxHandler(BoxServer box) {
            this.box = box;
        }

        @Override
        public StandInServer.Reply handle(StandInServer.Call call) {
            StandInData.Box device = box.data.boxByHardwareId(call.query("dveid"));
            if (device == null) {
                return StandInServer.Reply.error(BoxServer.ERR_NO_DEVICE, "设备不存在");
            }
            StandInData.Member member = box.sessionMember(device, call);
            if (member == null) {
                return StandInServer.Reply.error(BoxServer.ERR_SESSION, "登录超时，请重新登录");
            }
            return handle(call, device, member);
        }

        abstract StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member);
    }

    static void register(final BoxServer box) {
        box.handle(CLOUD_SETTING, "GetHardDiskMode", new BoxHandler(box) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                return StandInServer.Reply.ok(diskStatus(device, box.folder));
            }
        });
        box.handle(CLOUD_SETTING, "SetHardDiskMode", new BoxHandler(box) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                if (!"1".equals(member.is_admin)) {
                    return StandInServer.Reply.error(BoxServer.ERR_NOT_ADMIN, "只有管理员可以初始化私有云");
                }
                String mode = call.param("store_mode");
                if (!"0".equals(mode) && !("1".equals(mode) && device.disks.size() >= 2)) {
                    return StandInServer.Reply.error(10006, "硬盘数量不支持该模式");
                }
                device.init_code = PcsInit.RUNNING;
                device.init_mode = mode;
                device.init_progress = 0;
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        box.handle(CLOUD_SETTING, "GetInitProgress", new BoxHandler(box) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                InitProgressBean bean = new InitProgressBean();
                if (device.init_code == PcsInit.NONE) {
                    bean.mode = "-1";
                    bean.progress = 0;
                    return StandInServer.Reply.ok(bean);
                }
                if (device.init_code == PcsInit.RUNNING) {
                    device.init_progress = Math.min(100, device.init_progress + INIT_STEP);
                    if (device.init_progress >= 100) {
                        device.init_code = PcsInit.DONE;
                        device.init_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                    }
                }
                bean.mode = device.init_mode;
                bean.progress = device.init_progress / 100;
                return StandInServer.Reply.ok(bean);
            }
        });
        box.handle(CLOUD_SETTING, "GetHardDiskSpace", new BoxHandler(box) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                HardDiskSpaceBean bean = new HardDiskSpaceBean();
                bean.hd1 = slotSize(device, "1");
                bean.hd2 = slotSize(device, "2");
                return StandInServer.Reply.ok(bean);
            }
        });
        box.handle(CLOUD_SETTING, "GetHardDiskIncreaseCan", new BoxHandler(box) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                IncreaseCanBean bean = new IncreaseCanBean();
                bean.IncreaseCan = (short) (device.disks.size() < 2 ? 0 : 1);
                return StandInServer.Reply.ok(bean);
            }
        });
        box.handle(CLOUD_SETTING, "GetHardDiskNew", new BoxHandler(box) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                HardDiskNewBean bean = new HardDiskNewBean();
                bean.disk = -1;
                for (StandInData.Disk disk : device.disks) {
                    if (disk.is_new) {
                        bean.disk = Short.parseShort(disk.slot);
                    }
                }
                return StandInServer.Reply.ok(bean);
            }
        });
        box.handle(CLOUD_SETTING, "GetHardDiskIncreaseProgress", new BoxHandler(box) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                HardDiskIncreaseProgressBean bean = new HardDiskIncreaseProgressBean();
                bean.progress = "100.0%";
                bean.leftTime = 0;
                return StandInServer.Reply.ok(bean);
            }
        });
        box.handle(BoxServer.SYSTEM_INFO, "statusget", new BoxHandler(box) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, StandInData.Box device, StandInData.Member member) {
                boolean pending = device.newest_firmware != null && !device.newest_firmware.equals(device.firmware);
                return StandInServer.Reply.ok(upgradeStatus(pending ? 1 : 0, pending ? "升级中" : "升级完成"));
            }
        });
    }

    /** The set-up states of a box (init_code), as PcsLoginNavigator reads them. */
    private static class PcsInit {
        static final int DONE = 0;
        static final int NONE = 1;
        static final int RUNNING = 2;
    }

    static long slotSize(StandInData.Box device, String slot) {
        for (StandInData.Disk disk : device.disks) {
            if (slot.equals(disk.slot)) {
                return disk.size;
            }
        }
        return 0;
    }

    static HardDiskStatusBean diskStatus(StandInData.Box device, File folder) {
        HardDiskStatusBean bean = new HardDiskStatusBean();
        bean.DiskStatus = new HardDiskStatusBean.DiskStatusBean();
        bean.DiskStatus.code = 0;
        bean.DiskStatus.description = "success";
        bean.DiskStatus.data = new ArrayList<>();
        long total = 0;
        for (StandInData.Disk disk : device.disks) {
            HardDiskStatusBean.DiskBean row = new HardDiskStatusBean.DiskBean();
            row.slot = disk.slot;
            row.name = disk.name;
            row.size = String.valueOf(disk.size);
            bean.DiskStatus.data.add(row);
            total = "1".equals(device.init_mode) ? Math.max(total, disk.size) : total + disk.size;
        }
        // The disks' sizes are bytes, the space is KB (as the Mine tab reads it).
        long used = used(folder) / 1024;
        total /= 1024;
        bean.DiskSpace = new HardDiskStatusBean.DiskSpaceBean();
        bean.DiskSpace.code = 0;
        bean.DiskSpace.description = "success";
        bean.DiskSpace.data = new HardDiskStatusBean.SpaceBean();
        bean.DiskSpace.data.use_space = String.valueOf(used);
        bean.DiskSpace.data.total_space = String.valueOf(total);
        bean.DiskSpace.data.percent_space = (total == 0 ? 0 : used * 100 / total) + "%";
        return bean;
    }

    private static long used(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long sum = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                sum += used(child);
            }
        }
        return sum;
    }

    private static DeviceUpgradeStatus upgradeStatus(int errcode, String errmsg) {
        return StandInServer.gson.fromJson("{\"errcode\":" + errcode + ",\"errmsg\":" + StandInServer.gson.toJson(errmsg) + "}",
                DeviceUpgradeStatus.class);
    }
}
