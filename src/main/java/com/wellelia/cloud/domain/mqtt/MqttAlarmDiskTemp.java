/*
 * Holds a temperature alarm as a list of entries, each pairing an int id with an int temp, plus an
 * ext value of the empty nested Objcet type.
 */
package com.wellelia.cloud.domain.mqtt;

import java.util.List;

/**
 * 温度异常警告
 */

public class MqttAlarmDiskTemp
{

    private Objcet ext;
    private List<DataBean> data;

    public List<DataBean> getData()
    {
        return data;
    }

    public Objcet getExt()
    {
        return ext;
    }

    public void setData(List<DataBean> data)
    {
        this.data = data;
    }

    public void setExt(Objcet ext)
    {
        this.ext = ext;
    }

    /**
     * Has no fields, so ext can only say whether it is present or null.
     */
    public static class Objcet
    {
    }

    public static class DataBean
    {

        private int id;

        private int temp;

        public int getId()
        {
            return id;
        }

        public int getTemp()
        {
            return temp;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        public void setTemp(int temp)
        {
            this.temp = temp;
        }
    }
}
