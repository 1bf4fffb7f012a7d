/*
 * Maps the count reply: one ListBean per file type, each with its type name and number of files.
 */
package com.wellelia.cloud.domain.backup;

import java.util.List;

/**
 * How many files of each type (pic, music, other) the box holds backed up from this phone.
 */
public class BackupFileCount {

    /**
     * Null when the reply has no list, so check it before iterating.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    public static class ListBean {
        private String type;
        /**
         * Stays 0 when the entry carries no count.
         */
        private int cnt;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getCnt() {
            return cnt;
        }

        public void setCnt(int cnt) {
            this.cnt = cnt;
        }
    }
}
