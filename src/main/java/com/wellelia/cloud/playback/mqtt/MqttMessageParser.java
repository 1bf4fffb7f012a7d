/*
 * Turns a numeric topic code plus a JSON payload string into an MqttTopic. parse delegates to
 * resolveMessage, which picks a Gson type token for the code. parseMessage then deserializes the
 * payload through JsonUtils into that BaseMqttMessage type. Codes without a dedicated payload
 * class fall back to MqttPayloadSimple. An exception during parsing gives an empty BaseMqttMessage
 * instead of propagating, so the result always carries the original code.
 */
package com.wellelia.cloud.playback.mqtt;

import com.wellelia.cloud.domain.mqtt.BaseMqttMessage;
import com.wellelia.cloud.domain.mqtt.MqttAlarmDiskCapacity;
import com.wellelia.cloud.domain.mqtt.MqttAlarmDiskDamage;
import com.wellelia.cloud.domain.mqtt.MqttAlarmDiskTemp;
import com.wellelia.cloud.domain.mqtt.MqttNoticeDiskRaid;
import com.wellelia.cloud.domain.mqtt.MqttNoticeVersionNew;
import com.wellelia.cloud.domain.mqtt.MqttPayloadSimple;
import com.wellelia.cloud.util.JsonUtils;
import com.wellelia.cloud.util.Logger2;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Description:
 * 不同的Topic 对应不同的实体
 */

public class MqttMessageParser {

    // 解析字符串, 不同的topic, 返回不同的实体
    public static MqttTopic parse(int what, String payload) {
        return resolveMessage(what, payload);
    }

    /**
     * Any exception, whether from JSON parsing or from the cast, is caught and logged together
     * with the raw payload. Returning a new empty message keeps parse from throwing on malformed
     * input.
     */
    private static BaseMqttMessage parseMessage(String payload, Type type) {
        try {
            return (BaseMqttMessage) JsonUtils.fromJson(payload, type);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.d("mqtt json:" + payload);
            Logger2.d("mqtt json 格式不合法");
            return new BaseMqttMessage();
        }
    }

    private static MqttTopic resolveMessage(int what, String payload) {
        // This default type is kept for every code the switch does not reassign. That includes
        // codes with no case at all, such as 3001 or NOTICE_SYS_REPAIR (2003).
        Type type = new TypeToken<BaseMqttMessage<MqttPayloadSimple>>(){}.getType();

        switch (what) {
            case MqttTopic.ALARM_DISK_CAPACITY:
                type = new TypeToken<BaseMqttMessage<MqttAlarmDiskCapacity>>(){}.getType();
                break;

            case MqttTopic.ALARM_DISK_DAMAGE:
                type = new TypeToken<BaseMqttMessage<MqttAlarmDiskDamage>>(){}.getType();
                break;

            case MqttTopic.ALARM_DISK_TEMP:
                type = new TypeToken<BaseMqttMessage<MqttAlarmDiskTemp>>(){}.getType();
                break;

            // These listed cases only break, so they keep the MqttPayloadSimple default exactly as
            // an unlisted code would.
            case MqttTopic.ALARM_SYS_HALT: break;

            case MqttTopic.NOTICE_SYS_REBOOT:
            case MqttTopic.ALARM_CPU_TEMP:
            case MqttTopic.NOTICE_CLIENT_NET_LAN_IP_CHANGED:
            case MqttTopic.NOTICE_DISK_HOTPLUG:
            case MqttTopic.NOTICE_DISK_MOUNT:
            case MqttTopic.NOTICE_NET_IP_CHANGED: break;

            case MqttTopic.NOTICE_DISK_RAID: // 硬盘Raid创建进度
                type = new TypeToken<BaseMqttMessage<MqttNoticeDiskRaid>>(){}.getType();
                break;

            case MqttTopic.NOTICE_SYNC_DISK_IP_CHANGED:
            case MqttTopic.NOTICE_USB_HOTPLUG: break;

            case MqttTopic.NOTICE_VERSION_NEW: // 可用新版本
                type = new TypeToken<BaseMqttMessage<MqttNoticeVersionNew>>(){}.getType();
                break;
        }

        // The code is passed through unchanged, even when the payload fell back to the default
        // type or to an empty message.
        return new MqttTopic(what, parseMessage(payload, type));
    }
}
