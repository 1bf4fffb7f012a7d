package com.wellelia.cloud.domain.disk;

/**
 * 硬盘空间信息的bean
 */
public class HardDiskSpaceBean {
    /**
     * 第一块硬盘空间
     */
    public long hd1;
    /**
     * 第二块硬盘空间
     */
    public long hd2;
}
