/*
 * Maps one entry of the box's task list. cmd tells which operation runs, uuid identifies the task,
 * and data gives how many files it handles.
 */
package com.wellelia.cloud.domain.netdisk;

/**
 * One file operation running on the box: cmd CP (copy), MV (move) or RM (delete), its uuid, code 0
 * when it could be read, and data.total the files it handles.
 */
public class TaskList {

    /**
     * Read the other fields only when this is 0.
     */
    private int code;
    private String cmd;
    /**
     * The key that identifies this task among the others the box reports.
     */
    private String uuid;
    /**
     * Null when the entry has no data part, so getData().getTotal() needs a null check.
     */
    private DataBean data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        /**
         * A long, so large batches fit; it stays 0 when absent.
         */
        private long total;

        public long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }
    }
}
