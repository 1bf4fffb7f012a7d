package com.wellelia.cloud.domain.disk;

/**
 * 是否发现新硬盘，以及硬盘的数量
 */
public class HardDiskNewBean {
    /**
     * 1即有一块硬盘
     */
    public short disk;
}
