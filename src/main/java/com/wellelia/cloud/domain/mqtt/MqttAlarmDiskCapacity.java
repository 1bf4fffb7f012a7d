/*
 * Holds a disk capacity alarm: free and total sizes as longs, a store mode number and an ext
 * value.
 */
package com.wellelia.cloud.domain.mqtt;

/**
 * 磁盘容量警告
 */

public class MqttAlarmDiskCapacity
{

    private long freesize;
    private Object ext;
    private int store_mode;
    private long totalsize;

    public Object getExt()
    {
        return ext;
    }

    public long getFreesize()
    {
        return freesize;
    }

    public int getStore_mode()
    {
        return store_mode;
    }

    public long getTotalsize()
    {
        return totalsize;
    }

    public void setExt(Object ext)
    {
        this.ext = ext;
    }

    public void setFreesize(long freesize)
    {
        this.freesize = freesize;
    }

    public void setStore_mode(int store_mode)
    {
        this.store_mode = store_mode;
    }

    public void setTotalsize(long totalsize)
    {
        this.totalsize = totalsize;
    }

    /**
     * This empty nested Object shadows java.lang.Object inside this class, so the ext field, its
     * getter and its setter all use this type rather than the root type.
     */
    public static class Object
    {
    }

}
