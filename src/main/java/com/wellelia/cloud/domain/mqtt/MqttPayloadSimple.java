/*
 * Holds the simplest payload, an int status with an untyped ext; here that is java.lang.Object,
 * because no nested type shadows it.
 */
package com.wellelia.cloud.domain.mqtt;

public class MqttPayloadSimple
{

    private int status;
    private Object ext;

    public Object getExt()
    {
        return ext;
    }

    public int getStatus()
    {
        return status;
    }

    public void setExt(Object ext)
    {
        this.ext = ext;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    /**
     * Prints ext through its own toString, or the text "null" when ext is unset.
     */
    @Override
    public String toString()
    {
        return "MqttPayloadSimple{" +
                "status=" + status +
                ", ext=" + ext +
                '}';
    }
}
