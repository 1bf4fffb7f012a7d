/*
 * Part of the box stand-in (BoxServer): the media backups' records of app/mobile_data.html, which
 * the box keeps for each phone (params uid and phone_name) of its users. The backed-up files
 * themselves come through the pipe (BoxServer's pipe/upload); these records only tell the phone
 * what it sent before. Each request carries the box session of one of its users (param session)
 * and its list under "backup".
 *
 * Methods:
 *   backup_file_time_get   the time kept for each asked folder ({type, path}): {path, time}, none
 *                          for a folder without one;
 *   backup_file_time_set   keeps the time of each folder ({type, path, time});
 *   backup_file_cnt_get    the count kept for each asked type ({type}: pic, music, other): {type,
 *                          cnt}, 0 when none was kept;
 *   backup_file_cnt_set    keeps the count of each type ({type, cnt}).
 *
 * The app sends the same requests through the cloud too (RetrofitClient.getDefault); the cloud
 * hands them on to the box (BoxFilePaths.relay).
 */
package com.wellelia.cloud.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wellelia.cloud.domain.OperationBean;
import com.wellelia.cloud.domain.backup.BackupFileCount;
import com.wellelia.cloud.domain.backup.BackupFileTime;

import java.util.ArrayList;
import java.util.List;

class BoxBackupPaths {

    static final String MOBILE_DATA = BoxMobileDataPaths.MOBILE_DATA;

    /** Answers one method for a user of the box (its session checked). */
    private abstract static class BackupHandler implements StandInServer.Handler {
        final BoxServer box;

        BackupHandler(BoxServer box) {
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
            List<JsonObject> entries = new ArrayList<>();
            JsonElement list = call.params.get("backup");
            if (list != null && list.isJsonArray()) {
                for (JsonElement entry : list.getAsJsonArray()) {
                    entries.add(entry.getAsJsonObject());
                }
            }
            return handle(device.hardware_id, member.uid, call.param("phone_name"), entries);
        }

        abstract StandInServer.Reply handle(String hardwareId, String uid, String phone, List<JsonObject> entries);
    }

    static void register(final BoxServer box) {
        box.handle(MOBILE_DATA, "backup_file_time_get", new BackupHandler(box) {
            @Override
            StandInServer.Reply handle(String hardwareId, String uid, String phone, List<JsonObject> entries) {
                List<BackupFileTime.ListBean> times = new ArrayList<>();
                for (JsonObject entry : entries) {
                    StandInData.BackupRecord record = find(box.data, hardwareId, uid, phone,
                            text(entry, "type"), text(entry, "path"));
                    if (record != null) {
                        BackupFileTime.ListBean bean = new BackupFileTime.ListBean();
                        bean.setPath(record.path);
                        bean.setTime(record.value);
                        times.add(bean);
                    }
                }
                BackupFileTime reply = new BackupFileTime();
                reply.setList(times);
                return StandInServer.Reply.ok(reply);
            }
        });
        box.handle(MOBILE_DATA, "backup_file_time_set", new BackupHandler(box) {
            @Override
            StandInServer.Reply handle(String hardwareId, String uid, String phone, List<JsonObject> entries) {
                for (JsonObject entry : entries) {
                    keep(box.data, hardwareId, uid, phone, text(entry, "type"), text(entry, "path"), text(entry, "time"));
                }
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
        box.handle(MOBILE_DATA, "backup_file_cnt_get", new BackupHandler(box) {
            @Override
            StandInServer.Reply handle(String hardwareId, String uid, String phone, List<JsonObject> entries) {
                List<BackupFileCount.ListBean> counts = new ArrayList<>();
                for (JsonObject entry : entries) {
                    BackupFileCount.ListBean bean = new BackupFileCount.ListBean();
                    bean.setType(text(entry, "type"));
                    StandInData.BackupRecord record = find(box.data, hardwareId, uid, phone, bean.getType(), null);
                    bean.setCnt(record == null ? 0 : Integer.parseInt(record.value));
                    counts.add(bean);
                }
                BackupFileCount reply = new BackupFileCount();
                reply.setList(counts);
                return StandInServer.Reply.ok(reply);
            }
        });
        box.handle(MOBILE_DATA, "backup_file_cnt_set", new BackupHandler(box) {
            @Override
            StandInServer.Reply handle(String hardwareId, String uid, String phone, List<JsonObject> entries) {
                for (JsonObject entry : entries) {
                    keep(box.data, hardwareId, uid, phone, text(entry, "type"), null, text(entry, "cnt"));
                }
                return StandInServer.Reply.ok(new OperationBean());
            }
        });
    }

    private static String text(JsonObject entry, String name) {
        JsonElement value = entry.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The record of this phone's folder (a time) or, with path null, of its type (a count). */
    private static StandInData.BackupRecord find(StandInData data, String hardwareId, String uid, String phone,
                                                 String type, String path) {
        for (StandInData.BackupRecord record : data.backupRecords) {
            if (record.hardware_id.equals(hardwareId) && record.uid.equals(uid) && equal(record.phone_name, phone)
                    && equal(record.type, type) && equal(record.path, path)) {
                return record;
            }
        }
        return null;
    }

    private static void keep(StandInData data, String hardwareId, String uid, String phone, String type,
                             String path, String value) {
        StandInData.BackupRecord record = find(data, hardwareId, uid, phone, type, path);
        if (record == null) {
            record = new StandInData.BackupRecord();
            record.hardware_id = hardwareId;
            record.uid = uid;
            record.phone_name = phone;
            record.type = type;
            record.path = path;
            data.backupRecords.add(record);
        }
        record.value = value;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
