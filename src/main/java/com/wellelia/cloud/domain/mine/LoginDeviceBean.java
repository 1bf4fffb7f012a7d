/*
 * Plain public-field holder describing one logged-in device; it has no behaviour.
 */
package com.wellelia.cloud.domain.mine;

public class LoginDeviceBean {
    public String client_ip;
    public String device_name;
    public int device_type;
    public String etime;
    public String hardware_id;
    public String id;
    public String location;
    public String stime;
    public String uid;
}
