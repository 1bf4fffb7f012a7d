/*
 * Defines integer codes for MQTT topics, plus a table from codes to topic path strings, and wraps
 * a parsed message with its code. findCode turns an incoming topic string into a code, and
 * MqttMessageParser uses that code to choose a payload type. The constants cover only part of the
 * table, so codes such as 2001 or 3001 exist only as table keys. The table is a public static
 * SparseArray, filled once when the class loads and still mutable afterwards.
 */
package com.wellelia.cloud.playback.mqtt;

import android.util.SparseArray;

import com.wellelia.cloud.domain.mqtt.BaseMqttMessage;

/**
 * Description:
 * 1xxx: 报警 (alarm)
 */

public class MqttTopic {

    /**
     * Alarm codes use the 1xxx range and notice codes the 2xxx range, matching the keys put into
     * TOPICS below.
     */
    public static final int ALARM_SYS_HALT = 1001;
    public static final int ALARM_DISK_DAMAGE = 1002;
    public static final int ALARM_DISK_TEMP = 1003;
    public static final int ALARM_DISK_CAPACITY = 1004;
    public static final int ALARM_CPU_TEMP = 1005;

    public static final int NOTICE_SYS_REBOOT = 2002;
    public static final int NOTICE_SYS_REPAIR = 2003;
    public static final int NOTICE_NET_IP_CHANGED = 2004;
    public static final int NOTICE_USB_HOTPLUG = 2005;
    public static final int NOTICE_DISK_HOTPLUG = 2006;
    public static final int NOTICE_DISK_MOUNT = 2007;
    public static final int NOTICE_DISK_RAID = 2008;
    public static final int NOTICE_SYNC_DISK_IP_CHANGED = 2009;
    public static final int NOTICE_VERSION_NEW = 2013;
    public static final int NOTICE_CLIENT_NET_LAN_IP_CHANGED = 2014;

    /**
     * Map Topic<int, String>
     * <p>
     * Topic: int
     * Message: Json
     */
    public static final SparseArray<String> TOPICS = new SparseArray<>();
    static {
        // SparseArray keeps its keys sorted, so the order of these puts does not matter. For
        // example, 2015 is still iterated after 2014 in findCode.
        TOPICS.put(1001, "/alarm/sys/halt");                    // 系统停止工作
        TOPICS.put(1002, "/alarm/disk/damage");                 // 磁盘损坏
        TOPICS.put(1003, "/alarm/disk/temp");                   // 磁盘温度过高
        TOPICS.put(1004, "/alarm/disk/capacity");               // 磁盘容量不足
        TOPICS.put(1005, "/alarm/cpu/temp");                    // CPU温度过高

        TOPICS.put(2001, "/notice/sys/boot");                   // 开机完成
        TOPICS.put(2002, "/notice/sys/reboot");                 // 重启完成
        TOPICS.put(2003, "/notice/sys/repair");                 // 修复完成
        TOPICS.put(2015, "/notice/sys/shutdownflag");           // 关机书签
        TOPICS.put(2004, "/notice/net/ipchanged");              // 网络IP改变
        TOPICS.put(2005, "/notice/usb/hotplug");                // USB状态改变
        TOPICS.put(2006, "/notice/disk/hotplug");               // 硬盘状态改变
        TOPICS.put(2007, "/notice/disk/mount");
        TOPICS.put(2008, "/notice/disk/raid");                  // 硬盘Raid创建进度
        TOPICS.put(2009, "/notice/syncdisk/ipchanged");         // 硬盘同步IP改变
        TOPICS.put(2011, "/notice/upgrade/start");              // 系统升级开始
        TOPICS.put(2012, "/notice/upgrade/end");                // 系统升级结束
        TOPICS.put(2014, "/notice/client/net/lanipchanged");

        TOPICS.put(3001, "/account/bind/apply");                // 绑定请求
        TOPICS.put(3002, "/account/bind/reply");                // 绑定响应
        TOPICS.put(3003, "/account/bind/unbind/admin");         // 管理员解绑终端
        TOPICS.put(3004, "/account/bind/unbind/operator");      // 操作员解绑终端
        TOPICS.put(3005, "/account/manage/transfer/promote");
        TOPICS.put(3006, "/account/manage/transfer/demote");
        TOPICS.put(3007, "/account/manage/remove");
        TOPICS.put(3008, "/account/manage/lock");               // 管理员锁定终端
        TOPICS.put(3009, "/device/reset");                      // 重置

        // Although it is inserted late, 2013 is stored by key order between 2012 and 2014.
        TOPICS.put(2013, "/notice/version/new");                // 可用新版本

        TOPICS.put(4001, "/chat/contact/apply");                // 添加联系人请求
        TOPICS.put(4002, "/chat/contact/reply");                // 添加联系人响应
        TOPICS.put(4003, "/chat/contact/remove");               // 移除联系人

        TOPICS.put(5001, "/experience/bind/reply");             // 体验版访客绑定响应
        TOPICS.put(5002, "/experience/manage/remove");          // 体验版移出账号
    }

    private BaseMqttMessage message;
    private int code;

    /**
     * The code is not checked against TOPICS, so any int is accepted and later returned by
     * getCode.
     */
    public MqttTopic(int code, BaseMqttMessage message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Returns the key of the first entry, in ascending key order, whose path occurs anywhere
     * inside topic. A topic with a prefix still matches: "dev42/notice/disk/raid" gives 2008. The
     * result is 0 when nothing matches. A null topic throws NullPointerException from contains.
     */
    public static int findCode(String topic) {
        for (int i = 0; i < TOPICS.size(); i++) {
            if (topic.contains(TOPICS.valueAt(i))) {
                return TOPICS.keyAt(i);
            }
        }
        return 0;
    }

    public int getCode() {
        return code;
    }

    public BaseMqttMessage getMessage() {
        return message;
    }
}
