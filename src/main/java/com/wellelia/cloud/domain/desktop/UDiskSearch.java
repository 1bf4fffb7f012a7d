/*
 * Holds one page of search results as GetFileList.CloudFileBean entries, together with batch and
 * page counters, a total record count and a progress value. It is a plain data holder: every
 * getter and setter only reads or writes its field.
 */
package com.wellelia.cloud.domain.desktop;

import com.wellelia.cloud.domain.netdisk.GetFileList;

import java.util.List;

public class UDiskSearch {

    /**
     * batch : 16
     * page_size : 1
     * percent : 0.005022480150687763
     * records : 169
     * list : [{"size":3739921,"file":"big.mp4","path":"Local Disk (F:) *  2053426\\2\\"}]
     * batch_size : 8
     * page : 21
     */

    private int batch;
    private int page_size;
    /**
     * A double, so fractional values such as the sample's 0.0050 are kept; the class neither
     * scales nor clamps it.
     */
    private double percent;
    private int records;
    private int batch_size;
    private int page;
    /**
     * The entries use the network disk file type, so code that handles GetFileList entries accepts
     * these too.
     */
    private List<GetFileList.CloudFileBean> list;

    public int getBatch() {
        return batch;
    }

    public void setBatch(int batch) {
        this.batch = batch;
    }

    public int getPage_size() {
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public int getRecords() {
        return records;
    }

    public void setRecords(int records) {
        this.records = records;
    }

    public int getBatch_size() {
        return batch_size;
    }

    public void setBatch_size(int batch_size) {
        this.batch_size = batch_size;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public List<GetFileList.CloudFileBean> getList() {
        return list;
    }

    public void setList(List<GetFileList.CloudFileBean> list) {
        this.list = list;
    }
}
