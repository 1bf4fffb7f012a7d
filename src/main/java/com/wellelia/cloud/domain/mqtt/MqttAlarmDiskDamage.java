/*
 * Holds a disk damage alarm as a store mode, an ext value and a list of entries, each carrying
 * only an int id.
 */
package com.wellelia.cloud.domain.mqtt;

import java.util.List;

public class MqttAlarmDiskDamage
{

    private int store_mode;
    private Object ext;
    private List<DataBean> data;

    public List<DataBean> getData()
    {
        return data;
    }

    public Object getExt()
    {
        return ext;
    }

    public int getStore_mode()
    {
        return store_mode;
    }

    public void setData(List<DataBean> data)
    {
        this.data = data;
    }

    public void setExt(Object ext)
    {
        this.ext = ext;
    }

    public void setStore_mode(int store_mode)
    {
        this.store_mode = store_mode;
    }

    public static class DataBean
    {

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        private int id;
    }

    /**
     * As in the capacity alarm, this empty nested Object shadows java.lang.Object here, so ext is
     * typed by it and holds no data.
     */
    public static class Object
    {
    }

}
