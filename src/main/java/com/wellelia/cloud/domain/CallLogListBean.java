/*
 * Holds one page of call log entries together with paging figures: the max and min ids, the page
 * total and the overall total. Each entry is a nested ListBean of plain fields with getters and
 * setters, and no accessor checks or converts values. The list stays null until setList runs, so
 * callers must check it before iterating.
 */
package com.wellelia.cloud.domain;

import java.util.List;

public class CallLogListBean {

    /**
     * All four paging figures are ints that read as 0 when unset, which cannot be told apart from
     * a real 0.
     */
    private int max_id;
    private int min_id;
    private int page_total;
    private int total;
    private List<ListBean> list;

    public int getMax_id() {
        return max_id;
    }

    public void setMax_id(int max_id) {
        this.max_id = max_id;
    }

    public int getMin_id() {
        return min_id;
    }

    public void setMin_id(int min_id) {
        this.min_id = min_id;
    }

    public int getPage_total() {
        return page_total;
    }

    public void setPage_total(int page_total) {
        this.page_total = page_total;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Returns the stored list itself, so changes made through it affect this object.
     */
    public List<ListBean> getList() {
        return list;
    }

    public void setList(List<ListBean> list) {
        this.list = list;
    }

    /**
     * Entry ids are strings, type and duration are ints and time is a long; none of them is
     * checked or converted here.
     */
    public static class ListBean {

        private String id;
        private int type;
        private String name;
        private String phone_name;
        private String phone_type;
        private String address;
        private int duration;
        /**
         * Stored as a long, so values wider than the int range fit without overflow.
         */
        private long time;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPhone_name() {
            return phone_name;
        }

        public void setPhone_name(String phone_name) {
            this.phone_name = phone_name;
        }

        public String getPhone_type() {
            return phone_type;
        }

        public void setPhone_type(String phone_type) {
            this.phone_type = phone_type;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }
}
