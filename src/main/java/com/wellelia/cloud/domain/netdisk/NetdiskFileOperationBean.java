/*
 * Reports a running box operation and travels between Android components as a Parcelable. The
 * Parcel constructor and writeToParcel must handle the eleven fields in the same order and with
 * the same types: int, strings, one byte for the boolean, doubles and a long. Mixing types or
 * order shifts every later field. The remaining-work figures (surplus, surplus_size, surplus_time)
 * fall as the job runs, and over marks the final state.
 */
package com.wellelia.cloud.domain.netdisk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a copy, move or delete the box runs: code 0 while it goes well (info tells the error
 * otherwise), over when it has ended, decription the server's text; src/dest the file being copied,
 * percent and rate (bytes/s) its progress, surplus the files left, surplus_size the bytes left and
 * surplus_time the seconds left.
 */
public class NetdiskFileOperationBean implements Parcelable {

    /**
     * Check code before reading the progress fields; when it is nonzero, info carries the error
     * text.
     */
    private int code;
    private String info;
    private String decription;
    /**
     * False until the job ends; a reader keeps polling while it is false.
     */
    private boolean over;
    private String src;
    private String dest;
    private double percent;
    private double rate;
    /**
     * A file count, hence a long, while surplus_size and surplus_time are doubles.
     */
    private long surplus;
    private double surplus_size;
    private double surplus_time;

    public NetdiskFileOperationBean() {
    }

    /**
     * Reads positionally, in writeToParcel's order and with the matching types.
     */
    protected NetdiskFileOperationBean(Parcel in) {
        code = in.readInt();
        info = in.readString();
        decription = in.readString();
        // The boolean travels as one byte; any nonzero byte reads back as true.
        over = in.readByte() != 0;
        src = in.readString();
        dest = in.readString();
        percent = in.readDouble();
        rate = in.readDouble();
        surplus = in.readLong();
        surplus_size = in.readDouble();
        surplus_time = in.readDouble();
    }

    /**
     * Each write must keep the type of the matching read: writeLong for surplus, not writeDouble.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(code);
        out.writeString(info);
        out.writeString(decription);
        // Writes true as 1 and false as 0, the form the constructor turns back into a boolean.
        out.writeByte((byte) (over ? 1 : 0));
        out.writeString(src);
        out.writeString(dest);
        out.writeDouble(percent);
        out.writeDouble(rate);
        out.writeLong(surplus);
        out.writeDouble(surplus_size);
        out.writeDouble(surplus_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this CREATOR up by name to rebuild the object and its arrays.
     */
    public static final Creator<NetdiskFileOperationBean> CREATOR = new Creator<NetdiskFileOperationBean>() {
        @Override
        public NetdiskFileOperationBean createFromParcel(Parcel in) {
            return new NetdiskFileOperationBean(in);
        }

        @Override
        public NetdiskFileOperationBean[] newArray(int size) {
            return new NetdiskFileOperationBean[size];
        }
    };

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getDecription() {
        return decription;
    }

    public void setDecription(String decription) {
        this.decription = decription;
    }

    public boolean isOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getDest() {
        return dest;
    }

    public void setDest(String dest) {
        this.dest = dest;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public long getSurplus() {
        return surplus;
    }

    public void setSurplus(long surplus) {
        this.surplus = surplus;
    }

    public double getSurplus_size() {
        return surplus_size;
    }

    public void setSurplus_size(double surplus_size) {
        this.surplus_size = surplus_size;
    }

    public double getSurplus_time() {
        return surplus_time;
    }

    public void setSurplus_time(double surplus_time) {
        this.surplus_time = surplus_time;
    }
}
