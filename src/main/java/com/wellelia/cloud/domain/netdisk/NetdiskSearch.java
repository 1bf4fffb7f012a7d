/*
 * Maps one page of a search reply. The entries use the same file type as the plain file list, so
 * one adapter can show both.
 */
package com.wellelia.cloud.domain.netdisk;

import java.util.List;

/**
 * A page of search results: list the files, records the matches in all, page the page number (from
 * 1) of page_size files.
 */
public class NetdiskSearch {

    private int page;
    private int page_size;
    /**
     * The total across all pages, not the size of list: with records 45 and page_size 20 there are
     * 3 pages, and the last holds 5.
     */
    private int records;
    /**
     * Null or empty when nothing matched on this page.
     */
    private List<GetFileList.CloudFileBean> list;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public int getRecords() {
        return records;
    }

    public void setRecords(int records) {
        this.records = records;
    }

    public List<GetFileList.CloudFileBean> getList() {
        return list;
    }

    public void setList(List<GetFileList.CloudFileBean> list) {
        this.list = list;
    }
}
