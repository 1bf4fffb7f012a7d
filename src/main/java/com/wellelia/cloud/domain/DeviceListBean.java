/*
 * Reuses DeviceBean.Device for each box, next to the default box's id held as text.
 */
package com.wellelia.cloud.domain;

import java.util.List;

/**
 * The cloud's list of the boxes bound to the account, with the id of its default box.
 */
public class DeviceListBean {
    public List<DeviceBean.Device> deviceList;
    public String default_storage_id;
}
