/*
 * A plain bean with getters and setters for the upgrade progress code and message. errcode is an
 * int, so it is 0 until set.
 */
package com.wellelia.cloud.domain;

/**
 * The progress of a box firmware upgrade: errcode 1 while it still runs.
 */
public class DeviceUpgradeStatus {

    private int errcode;
    private String errmsg;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }
}
