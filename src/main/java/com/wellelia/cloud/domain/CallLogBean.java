/*
 * An immutable holder for one call-log entry: the constructor sets all five values, which are only
 * read afterwards. toString lists them on one line.
 */
package com.wellelia.cloud.domain;

/**
 * One call of the phone's call log as backed up: the number (address), the cached name, the
 * time in ms, the type (CallLog.Calls.TYPE) and the duration in seconds.
 */
public class CallLogBean {
    private String address;
    private String name;
    private long time;
    /**
     * Held as text rather than as the integer value of the call type.
     */
    private String type;
    /**
     * In whole seconds, while time beside it is in milliseconds.
     */
    private int duration;

    public CallLogBean(String address, String name, long time, String type, int duration) {
        this.address = address;
        this.name = name;
        this.time = time;
        this.type = type;
        this.duration = duration;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "CallLogBean{address=" + address + ", name=" + name + ", time=" + time
                + ", type=" + type + ", duration=" + duration + "}";
    }
}
