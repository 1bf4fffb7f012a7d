/*
 * One page of a paged answer: total, current_page and last_page describe the paging, and data
 * holds the circles of this page as DataBean entries. All values are stored as set, with getters
 * and setters only and no checks between them.
 */
package com.wellelia.cloud.domain.sharecircle;

import java.util.List;

/**
 * A page of the family circles the user belongs to.
 */
public class UsersGroup {

    private int total;
    /**
     * current_page and last_page are kept as received; nothing here checks that current_page does
     * not exceed last_page, and both read 0 until set.
     */
    private int current_page;
    private int last_page;
    /**
     * getData returns this list itself, not a copy, so changes a caller makes to it show here too;
     * it stays null until setData is called.
     */
    private List<DataBean> data;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCurrent_page() {
        return current_page;
    }

    public void setCurrent_page(int current_page) {
        this.current_page = current_page;
    }

    public int getLast_page() {
        return last_page;
    }

    public void setLast_page(int last_page) {
        this.last_page = last_page;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * One circle: status is the user's role in it (9 owner, 5 manager, 1 member).
     */
    public static class DataBean {
        private int group_id;
        private String name;
        private String icon;
        /**
         * status is stored as the raw int; the role values named in the class comment aren't
         * checked, so any other value passes through.
         */
        private int status;

        public int getGroup_id() {
            return group_id;
        }

        public void setGroup_id(int group_id) {
            this.group_id = group_id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
