/*
 * Generic envelope holding a string code, a free-form ext object and a payload typed by T, so one
 * wrapper can carry any payload class; it only stores and returns these values.
 */
package com.wellelia.cloud.domain.mqtt;

public class BaseMqttMessage<T>
{

    private String code;
    private Object ext;
    private T payload;


    public String getCode()
    {
        return code;
    }

    public Object getExt()
    {
        return ext;
    }

    public T getPayload()
    {
        return payload;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setExt(Object ext)
    {
        this.ext = ext;
    }

    public void setPayload(T payload)
    {
        this.payload = payload;
    }
}
