/*
 * Maps the backup-time reply: one ListBean per folder, pairing the folder path with its last time.
 */
package com.wellelia.cloud.domain.backup;

import java.util.List;

/**
 * The last backup times the box keeps for this phone, one per asked folder; time in ms as text.
 */
public class BackupFileTime {

    /**
     * Null when the reply has no list; entries are matched to folders by path.
     */
    private List<ListBean> list;

    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    public static class ListBean {
        private String path;
        /**
         * Milliseconds as text, so Long.parseLong is needed before building a date or comparing
         * times.
         */
        private String time;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }
}
