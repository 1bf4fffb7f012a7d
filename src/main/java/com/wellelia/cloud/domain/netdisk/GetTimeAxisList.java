/*
 * Holds one page of files for a timeline view: a category, paging and batch counters, and a list
 * of the same CloudFileBean entries the file listing uses. Those entries therefore keep their
 * path-based equality. Values are only stored and returned.
 */
package com.wellelia.cloud.domain.netdisk;

import java.util.List;

public class GetTimeAxisList {

    private int records;

    public int getRecords() {
        return records;
    }

    public int getCategory() {
        return category;
    }

    public int getBatch_size() {
        return batch_size;
    }

    public int getPage() {
        return page;
    }

    public int getPage_size() {
        return page_size;
    }

    public int getBatch() {
        return batch;
    }

    public List<GetFileList.CloudFileBean> getList() {
        return list;
    }

    public void setRecords(int records) {
        this.records = records;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setBatch_size(int batch_size) {
        this.batch_size = batch_size;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public void setList(List<GetFileList.CloudFileBean> list) {
        this.list = list;
    }

    /**
     * These fields are declared after the accessors; field order has no effect on behaviour.
     */
    private int category;
    private int batch_size;
    private int page;
    private int page_size;
    private int batch;
    private List<GetFileList.CloudFileBean> list;


}
