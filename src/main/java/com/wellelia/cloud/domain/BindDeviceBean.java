/*
 * Pairs one DeviceBean.Device with admin and agreement flags kept as strings.
 */
package com.wellelia.cloud.domain;

public class BindDeviceBean {

    public String is_admin;
    public DeviceBean.Device device_info;
    public String is_agreed;
}
