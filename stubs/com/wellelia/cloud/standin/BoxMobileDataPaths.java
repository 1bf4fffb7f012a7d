/*
 * Part of the box stand-in (BoxServer): the box's phone backups of app/mobile_data.html for
 * contacts, SMS and call logs, kept on the box's disk: one JSON file per user,
 * <box folder>/.mobile_data/<uid>.json, holding each phone (by phone_name) the user backed up with
 * its records. Each request carries the box session of one of its users (param session) and names
 * the phone it comes from (phone_name).
 *
 *   cnt                      (cntType contacter / sms / call_record) how many records the phone has;
 *   backup_time              (timeType) when the phone last backed up this kind, in ms (0: never);
 *   contacter_up             (address_book, a JSON list of name and number) adds the contacts the
 *                            phone has not backed up yet;
 *   contacter_del_phoneName  removes the phone's contacts;
 *   contacter_list           (listMode allMode: all; else a page of pageSize below min_id) the contacts
 *                            of phone_name;
 *   phone_list               the user's phones that have contacts backed up;
 *   sms_backup               (sms_list, a JSON list of time, address, sms, type) adds the messages not
 *                            backed up yet (the same time and address);
 *   sms_list                 (listMode allMode: all; oneMode: the newest message of each address;
 *                            pageMode: the messages of address; listType "0" every type, else one)
 *                            a page of pageSize below min_id, newest first;
 *   call_record_backup       (call_record, a JSON list of address, name, time, type, duration) adds
 *                            the calls not backed up yet;
 *   call_record_list         (listType "0" every type, else 1 in, 2 out, 3 missed) a page of
 *                            pageSize below min_id, newest first.
 * The cloud hands the same requests on to the box (BoxFilePaths.relay).
 */
package com.wellelia.cloud.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellelia.cloud.domain.backup.BackupCountBean;
import com.wellelia.cloud.domain.backup.BackupTimeBean;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each handler looks up the box by dveid and the member by session. It then reads that member's
 * whole Store from its JSON file, runs its method on the Store and, only for the methods that
 * write, writes the whole Store back. Any read or write failure answers with error 500. Records
 * get ids from their phone's next_id counter, and list replies give them newest first.
 */
class BoxMobileDataPaths {

    static final String MOBILE_DATA = "/app/mobile_data.html";

    static final String CONTACTS = "contacter";
    static final String SMS = "sms";
    static final String CALLS = "call_record";

    /** What the box keeps of one user's phones. */
    static class Store {
        List<Phone> phones = new ArrayList<>();
    }

    /** One phone's backups; id is the time of its first backup (seconds.microseconds). */
    static class Phone {
        String id;
        String phone_name;
        String phone_type;
        int next_id = 1;
        Map<String, Long> times = new HashMap<>();
        List<JsonObject> contacter = new ArrayList<>();
        List<JsonObject> sms = new ArrayList<>();
        List<JsonObject> call_record = new ArrayList<>();

        List<JsonObject> records(String kind) {
            return CONTACTS.equals(kind) ? contacter : SMS.equals(kind) ? sms : CALLS.equals(kind) ? call_record : null;
        }
    }

    /** Answers one method for a user of the box (its session checked), over the user's store. */
    private abstract static class MobileHandler implements StandInServer.Handler {
        final BoxServer box;
        /** The method changes the store, which is written back after it. */
        final boolean writes;

        MobileHandler(BoxServer box, boolean writes) {
            this.box = box;
            this.writes = writes;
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
            File file = new File(box.folder, ".mobile_data/" + member.uid + ".json");
            try {
                Store store = file.exists()
                        ? StandInServer.gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandInServer.UTF8), Store.class)
                        : new Store();
                StandInServer.Reply reply = handle(call, store);
                if (writes) {
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), StandInServer.gson.toJson(store).getBytes(StandInServer.UTF8));
                }
                return reply;
            } catch (IOException e) {
                return StandInServer.Reply.error(500, "备份数据读写失败");
            }
        }

        abstract StandInServer.Reply handle(StandInServer.Call call, Store store);
    }

    static void register(final BoxServer box) {
        box.handle(MOBILE_DATA, "cnt", new MobileHandler(box, false) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, Store store) {
                Phone phone = phone(store, call.param("phone_name"), null);
                List<JsonObject> records = phone == null ? null : phone.records(call.param("cntType"));
                BackupCountBean bean = new BackupCountBean();
                bean.cnt = records == null ? 0 : records.size();
                return StandInServer.Reply.ok(bean);
            }
        });
        box.handle(MOBILE_DATA, "backup_time", new MobileHandler(box, false) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, Store store) {
                Phone phone = phone(store, call.param("phone_name"), null);
                Long time = phone == null ? null : phone.times.get(call.param("timeType"));
                BackupTimeBean bean = new BackupTimeBean();
                bean.time = time == null ? 0L : time;
                return StandInServer.Reply.ok(bean);
            }
        });
        box.handle(MOBILE_DATA, "contacter_up", new MobileHandler(box, true) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, Store store) {
                return add(store, call, CONTACTS, call.param("address_book"), "name", "number");
            }
        });
        box.handle(MOBILE_DATA, "contacter_del_phoneName", new MobileHandler(box, true) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, Store store) {
                Phone phone = phone(store, call.param("phone_name"), null);
                if (phone != null) {
                    phone.contacter.clear();
                }
                return StandInServer.Reply.ok(null);
            }
        });
        box.handle(MOBILE_DATA, "contacter_list", new MobileHandler(box, false) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, Store store) {
                Phone phone = phone(store, call.param("phone_name"), null);
                List<JsonObject> records = phone == null ? new ArrayList<JsonObject>() : phone.contacter;
                return StandInServer.Reply.ok(page(records, call, "allMode".equals(call.param("listMode")), false));
            }
        });
        box.handle(MOBILE_DATA, "phone_list", new MobileHandler(box, false) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, Store store) {
                JsonArray phones = new JsonArray();
                for (Phone phone : store.phones) {
                    if (!phone.contacter.isEmpty()) {
                        JsonObject row = new JsonObject();
                        row.addProperty("id", phone.id);
                        row.addProperty("phone_name", phone.phone_name);
                        phones.add(row);
                    }
                }
                JsonObject bean = new JsonObject();
                bean.addProperty("total_records", phones.size());
                bean.add("phone_list", phones);
                return StandInServer.Reply.ok(bean);
            }
        });
        box.handle(MOBILE_DATA, "sms_backup", new MobileHandler(box, true) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, Store store) {
                return add(store, call, SMS, call.param("sms_list"), "time", "address");
            }
        });
        box.handle(MOBILE_DATA, "sms_list", new MobileHandler(box, false) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, Store store) {
                Phone phone = phone(store, call.param("phone_name"), null);
                List<JsonObject> records = new ArrayList<>();
                String mode = call.param("listMode");
                String address = call.param("address");
                Map<String, JsonObject> newest = new LinkedHashMap<>();
                for (JsonObject sms : phone == null ? new ArrayList<JsonObject>() : phone.sms) {
                    if (!ofType(sms, call.param("listType"))) {
                        continue;
                    }
                    if ("oneMode".equals(mode)) {
                        newest.remove(text(sms, "address"));
                        newest.put(text(sms, "address"), sms);
                    } else if (!"pageMode".equals(mode) || address == null || address.equals(text(sms, "address"))) {
                        records.add(sms);
                    }
                }
                if ("oneMode".equals(mode)) {
                    records.addAll(newest.values());
                }
                return StandInServer.Reply.ok(page(records, call, "allMode".equals(mode), true));
            }
        });
        box.handle(MOBILE_DATA, "call_record_backup", new MobileHandler(box, true) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, Store store) {
                return add(store, call, CALLS, call.param("call_record"), "time", "address");
            }
        });
        box.handle(MOBILE_DATA, "call_record_list", new MobileHandler(box, false) {
            @Override
            StandInServer.Reply handle(StandInServer.Call call, Store store) {
                Phone phone = phone(store, call.param("phone_name"), null);
                List<JsonObject> records = new ArrayList<>();
                for (JsonObject record : phone == null ? new ArrayList<JsonObject>() : phone.call_record) {
                    if (ofType(record, call.param("listType"))) {
                        records.add(record);
                    }
                }
                return StandInServer.Reply.ok(page(records, call, false, false));
            }
        });
    }

    /** The phone of this name in the store; a new one when phoneType is given, else null. */
    private static Phone phone(Store store, String name, String phoneType) {
        for (Phone phone : store.phones) {
            if (phone.phone_name != null && phone.phone_name.equals(name)) {
                return phone;
            }
        }
        if (phoneType == null || name == null) {
            return null;
        }
        Phone phone = new Phone();
        long now = System.currentTimeMillis();
        phone.id = (now / 1000) + "." + String.format("%06d", (now % 1000) * 1000);
        phone.phone_name = name;
        phone.phone_type = phoneType;
        store.phones.add(phone);
        return phone;
    }

    /**
     * Adds the records of the JSON list to the phone's records of this kind, each with an id of its
     * own; a record whose two key fields equal those of one kept already is left out. The phone's
     * backup time of this kind is now.
     */
    private static StandInServer.Reply add(Store store, StandInServer.Call call, String kind, String json, String key1, String key2) {
        JsonElement parsed;
        try {
            parsed = json == null ? null : new JsonParser().parse(json);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonArray()) {
            return StandInServer.Reply.error(10006, "备份数据格式错误");
        }
        Phone phone = phone(store, call.param("phone_name"), call.param("phonetype") == null ? "android" : call.param("phonetype"));
        List<JsonObject> records = phone.records(kind);
        for (JsonElement element : parsed.getAsJsonArray()) {
            JsonObject record = element.getAsJsonObject();
            boolean kept = false;
            for (JsonObject old : records) {
                kept |= same(text(old, key1), text(record, key1)) && same(text(old, key2), text(record, key2));
            }
            if (!kept) {
                record.addProperty("id", phone.next_id++);
                record.addProperty("phone_name", phone.phone_name);
                record.addProperty("phone_type", phone.phone_type);
                records.add(record);
            }
        }
        phone.times.put(kind, System.currentTimeMillis());
        return StandInServer.Reply.ok(null);
    }

    /**
     * The records (oldest first) as a list reply: all of them (newest first) when all is set, else
     * the pageSize newest below min_id (from the newest when min_id is no id). The ids are text in
     * the SMS reply.
     */
    private static JsonObject page(List<JsonObject> records, StandInServer.Call call, boolean all, boolean textIds) {
        int minId = number(call.param("min_id"));
        int size = number(call.param("pageSize"));
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject record : records) {
            if (all || minId <= 0 || record.get("id").getAsInt() < minId) {
                page.add(record);
            }
        }
        Collections.reverse(page);
        if (!all && size > 0 && page.size() > size) {
            page = page.subList(0, size);
        }
        int min = page.isEmpty() ? minId : page.get(page.size() - 1).get("id").getAsInt();
        int max = page.isEmpty() ? minId : page.get(0).get("id").getAsInt();
        JsonObject reply = new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonObject record : page) {
            list.add(record);
        }
        reply.add("list", list);
        reply.addProperty("page_total", page.size());
        if (textIds) {
            reply.addProperty("min_id", String.valueOf(min));
            reply.addProperty("max_id", String.valueOf(max));
            reply.addProperty("record_total", String.valueOf(records.size()));
        } else {
            reply.addProperty("min_id", min);
            reply.addProperty("max_id", max);
            reply.addProperty("total", records.size());
        }
        return reply;
    }

    /** listType "0" (or none) takes every record, another only the records of that type. */
    private static boolean ofType(JsonObject record, String listType) {
        return listType == null || "0".equals(listType) || listType.equals(text(record, "type"));
    }

    private static String text(JsonObject record, String name) {
        JsonElement value = record.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The number the text holds; 0 for none. */
    private static int number(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
