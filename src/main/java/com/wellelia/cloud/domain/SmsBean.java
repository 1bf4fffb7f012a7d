/*
 * Plain record of one SMS with time, address, message text and type, all held as strings, whose
 * identity rests on time and address only.
 */
package com.wellelia.cloud.domain;

public class SmsBean {
    private String time;
    private String address;
    private String sms;
    private String type;

    public SmsBean() {

    }

    public SmsBean(String time, String address, String sms, String type) {
        this.time = time;
        this.address = address;
        this.sms = sms;
        this.type = type;
    }

    /**
     * Compares only time and address, so two messages with the same time and address are equal
     * even when sms or type differ; time and address must be non-null on this bean, since they are
     * dereferenced directly.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof SmsBean))
            return false;
        SmsBean info = (SmsBean) obj;
        if (!this.time.equals(info.time))
            return false;
        if (!this.address.equals(info.address))
            return false;
        return true;
    }

    public String getAddress() {
        return address;
    }

    public String getSms() {
        return sms;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    /**
     * Combines the same two fields that equals uses, so equal beans hash alike; time and address
     * must be set before hashing.
     */
    @Override
    public int hashCode() {
        return 31 * time.hashCode() + address.hashCode();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }
}
