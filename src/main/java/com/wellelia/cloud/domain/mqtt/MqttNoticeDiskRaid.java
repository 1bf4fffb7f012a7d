/*
 * Holds a RAID notice as an int status and an ExtBean with three strings: volumn, title and
 * description. The outer class only stores and returns these values.
 */
package com.wellelia.cloud.domain.mqtt;

public class MqttNoticeDiskRaid
{

    private int status;
    private ExtBean ext;

    public ExtBean getExt()
    {
        return ext;
    }

    public int getStatus()
    {
        return status;
    }

    public void setExt(ExtBean ext)
    {
        this.ext = ext;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    /**
     * Unlike the empty ext types in the alarm classes, this one has fields, so any text sent with
     * the notice is kept here.
     */
    public static class ExtBean
    {

        private String volumn;
        private String title;
        private String description;

        public String getDescription()
        {
            return description;
        }

        public String getTitle()
        {
            return title;
        }

        public String getVolumn()
        {
            return volumn;
        }

        public void setDescription(String description)
        {
            this.description = description;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public void setVolumn(String volumn)
        {
            this.volumn = volumn;
        }
    }
}
