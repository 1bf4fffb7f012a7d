/*
 * Maps one page of a circle's member list: paging counters plus one DataBean per member with id,
 * name, icon, role status and join time.
 */
package com.wellelia.cloud.domain.sharecircle;

import java.util.List;

/**
 * A page of a family circle's members.
 */
public class GetGroupUser {

    /**
     * The members across all pages, not the size of data.
     */
    private int total;
    private int current_page;
    /**
     * More pages remain while current_page is below this.
     */
    private int last_page;
    /**
     * Null or empty when the page has no members.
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
     * One member: status 9 for the circle's owner, 5 for a manager, 1 for a member; add_time when
     * the member joined.
     */
    public static class DataBean {
        /**
         * A number here, though FileList.DataBean holds user_id as text, so a comparison across
         * the two needs a conversion such as String.valueOf.
         */
        private int user_id;
        private String name;
        private String icon;
        /**
         * An unset int is 0, which matches none of the listed roles.
         */
        private int status;
        /**
         * Text in the reply's format and not parsed here.
         */
        private String add_time;

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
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

        public String getAdd_time() {
            return add_time;
        }

        public void setAdd_time(String add_time) {
            this.add_time = add_time;
        }
    }
}
